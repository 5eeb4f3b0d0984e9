/*
 * Stand-in for ML Kit image labeling (com.google.mlkit:image-labeling), which no registry here serves.
 * Only the members the app calls. Labels are the names of the colours that cover at least a tenth of the
 * image, computed from its pixels, with their share as the confidence.
 */
package com.google.mlkit.vision.label;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.ArrayList;
import java.util.List;

public class ImageLabeling {
    static final String[] NAMES = {"Black", "White", "Gray", "Red", "Orange", "Yellow", "Green", "Cyan", "Blue", "Purple", "Pink"};

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return image -> Tasks.call(() -> label(image.getBitmapInternal(), options.getConfidenceThreshold()));
    }

    static List<ImageLabel> label(Bitmap bitmap, float threshold) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), step = Math.max(1, Math.max(w, h) / 96);
        int[] count = new int[NAMES.length];
        int total = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                count[colourClass(bitmap.getPixel(x, y))]++;
                total++;
            }
        }
        List<ImageLabel> out = new ArrayList<>();
        for (int k = 0; k < NAMES.length; k++) {
            float share = (float) count[k] / total;
            if (share >= threshold) out.add(new ImageLabel(NAMES[k], share, k));
        }
        out.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return out;
    }

    /** Index into NAMES for one ARGB pixel, by its hue, saturation and brightness. */
    static int colourClass(int argb) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(argb, hsv);
        float hue = hsv[0], s = hsv[1], v = hsv[2];
        if (v < 0.2f) return 0;
        if (s < 0.15f) return v > 0.85f ? 1 : 2;
        if (hue < 15 || hue >= 345) return 3;
        if (hue < 45) return 4;
        if (hue < 70) return 5;
        if (hue < 160) return 6;
        if (hue < 200) return 7;
        if (hue < 260) return 8;
        if (hue < 300) return 9;
        return 10;
    }
}
