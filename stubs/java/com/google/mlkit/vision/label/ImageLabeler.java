/*
 * Stand-in for ML Kit image labeling (com.google.mlkit:image-labeling), which no registry here serves.
 * Only the members the app calls. Labels are the names of the colours that cover at least a tenth of the
 * image, computed from its pixels, with their share as the confidence.
 */
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface ImageLabeler {
    Task<List<ImageLabel>> process(InputImage image);
}
