/*
 * Stand-in for ML Kit object detection (com.google.mlkit:object-detection), which no registry here serves.
 * Only the members the app calls. Objects are the connected regions that differ from the colour of the
 * image's top-left corner, each labelled by its outline: how much of its bounding box it fills, and its aspect.
 */
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

import java.util.List;

public class DetectedObject {
    private final Rect boundingBox;
    private final List<Label> labels;

    public DetectedObject(Rect boundingBox, List<Label> labels) {
        this.boundingBox = boundingBox;
        this.labels = labels;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public static class Label {
        private final String text;
        private final float confidence;

        public Label(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        public float getConfidence() {
            return confidence;
        }
    }
}
