/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), whose OCR is a native library built for
 * Android devices that does not run on the JVM. Only the members the app calls. A small template-matching OCR over
 * the bitmap: ink is what differs from the border's colour, lines come from row projection and glyphs from column
 * projection; each glyph is matched against ASCII letters and digits and the GB2312 level-1 Chinese characters,
 * drawn with the default typeface (shape on a 16x16 grid, size and place against the baseline); the column pieces
 * of a Chinese character are joined by dynamic programming over the line.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);
}
