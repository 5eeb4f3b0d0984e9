/*
 * Stand-in for ML Kit object detection (com.google.mlkit:object-detection), which no registry here serves.
 * Only the members the app calls. Objects are the connected regions that differ from the colour of the
 * image's top-left corner, each labelled by its outline: how much of its bounding box it fills, and its aspect.
 */
package com.google.mlkit.vision.objects;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface ObjectDetector {
    Task<List<DetectedObject>> process(InputImage image);
}
