/*
 * Stand-in for ML Kit image labeling (com.google.mlkit:image-labeling), which no registry here serves.
 * Only the members the app calls. Labels are the names of the colours that cover at least a tenth of the
 * image, computed from its pixels, with their share as the confidence.
 */
package com.google.mlkit.vision.label.defaults;

public class ImageLabelerOptions {
    final float confidenceThreshold;

    ImageLabelerOptions(Builder builder) {
        confidenceThreshold = builder.confidenceThreshold;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public static class Builder {
        float confidenceThreshold = 0.1f;

        public Builder setConfidenceThreshold(float threshold) {
            confidenceThreshold = threshold;
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions(this);
        }
    }
}
