/*
 * Stand-in for ML Kit object detection (com.google.mlkit:object-detection), which no registry here serves.
 * Only the members the app calls. Objects are the connected regions that differ from the colour of the
 * image's top-left corner, each labelled by its outline: how much of its bounding box it fills, and its aspect.
 */
package com.google.mlkit.vision.objects.defaults;

public class ObjectDetectorOptions {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    final int detectorMode;
    final boolean multipleObjects;
    final boolean classification;

    ObjectDetectorOptions(Builder builder) {
        detectorMode = builder.detectorMode;
        multipleObjects = builder.multipleObjects;
        classification = builder.classification;
    }

    public boolean isMultipleObjectsEnabled() {
        return multipleObjects;
    }

    public boolean isClassificationEnabled() {
        return classification;
    }

    public static class Builder {
        int detectorMode = STREAM_MODE;
        boolean multipleObjects;
        boolean classification;

        public Builder setDetectorMode(int mode) {
            detectorMode = mode;
            return this;
        }

        public Builder enableMultipleObjects() {
            multipleObjects = true;
            return this;
        }

        public Builder enableClassification() {
            classification = true;
            return this;
        }

        public ObjectDetectorOptions build() {
            return new ObjectDetectorOptions(this);
        }
    }
}
