/*
 * Stand-in for ML Kit object detection (com.google.mlkit:object-detection), which no registry here serves.
 * Only the members the app calls. Objects are the connected regions that differ from the colour of the
 * image's top-left corner, each labelled by its outline: how much of its bounding box it fills, and its aspect.
 */
package com.google.mlkit.vision.objects;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Objects here are the 4-connected regions of a coarse grid that differ from the top-left pixel by
 * more than 60 summed RGB levels, labelled with shape names; ML Kit finds objects with a trained
 * model and does not name shapes.
 */
public class ObjectDetection {
    public static ObjectDetector getClient(ObjectDetectorOptions options) {
        return image -> Tasks.call(() -> detect(image.getBitmapInternal(), options));
    }

    static List<DetectedObject> detect(Bitmap bitmap, ObjectDetectorOptions options) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), step = Math.max(1, Math.max(w, h) / 96);
        int gw = (w + step - 1) / step, gh = (h + step - 1) / step;
        int bg = bitmap.getPixel(0, 0);
        boolean[] fg = new boolean[gw * gh];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) fg[y * gw + x] = distance(bitmap.getPixel(x * step, y * step), bg) > 60;
        }
        List<DetectedObject> out = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        boolean[] seen = new boolean[fg.length];
        for (int start = 0; start < fg.length; start++) {
            if (!fg[start] || seen[start]) continue;
            // One region: 4-connected foreground cells, with its bounding box in grid cells
            int n = 0, minX = gw, minY = gh, maxX = 0, maxY = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int c = queue.poll(), cx = c % gw, cy = c / gw;
                n++;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                int[] next = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
                for (int m : next) {
                    if (m >= 0 && fg[m] && !seen[m]) {
                        seen[m] = true;
                        queue.add(m);
                    }
                }
            }
            if (n < fg.length / 100 || n < 4) continue;
            int bw = maxX - minX + 1, bh = maxY - minY + 1;
            float fill = (float) n / (bw * bh);
            boolean even = Math.abs(bw - bh) <= Math.max(bw, bh) / 10;
            String shape = fill > 0.9f ? (even ? "Square" : "Rectangle")
                : fill > 0.65f ? (even ? "Circle" : "Ellipse") : fill > 0.4f ? "Triangle" : "Shape";
            Rect box = new Rect(minX * step, minY * step, Math.min(w, (maxX + 1) * step), Math.min(h, (maxY + 1) * step));
            List<DetectedObject.Label> labels = options.isClassificationEnabled()
                ? Collections.singletonList(new DetectedObject.Label(shape, fill)) : Collections.emptyList();
            // Largest first
            int at = 0;
            while (at < sizes.size() && sizes.get(at) >= n) at++;
            sizes.add(at, n);
            out.add(at, new DetectedObject(box, labels));
        }
        // The detector mode is never read, and every region is returned when multiple objects is
        // on; ML Kit tracks objects across frames in stream mode and returns at most five objects.
        return options.isMultipleObjectsEnabled() || out.isEmpty() ? out : out.subList(0, 1);
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
            + Math.abs((a & 255) - (b & 255));
    }
}
