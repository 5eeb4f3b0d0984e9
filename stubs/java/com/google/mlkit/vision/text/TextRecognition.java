/*
 * Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), whose OCR is a native library built for
 * Android devices that does not run on the JVM. Only the members the app calls. A small template-matching OCR over
 * the bitmap: ink is what differs from the border's colour, lines come from row projection and glyphs from column
 * projection; each glyph is matched against ASCII letters and digits and the GB2312 level-1 Chinese characters,
 * drawn with the default typeface (shape on a 16x16 grid, size and place against the baseline); the column pieces
 * of a Chinese character are joined by dynamic programming over the line.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextRecognition {
    private static final int G = 16, SIZE = 48;
    /** A glyph box whose shape differs more, or whose shape and geometry differ more, is left unread (a picture). */
    private static final float SHAPE_REJECT = 0.35f, REJECT = 0.5f;
    private static List<Template> templates;

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.call(() -> new Text(read(image.getBitmapInternal())));
    }

    /** One candidate character: its ink on a G x G grid, its ink box from the pen point and its side bearings, in font sizes. */
    private static final class Template {
        final String ch;
        final float[] grid;
        final float top, bottom, width, left, right;

        Template(String ch, float[] grid, int[] box, float pen, int baseline, float advance) {
            this.ch = ch;
            this.grid = grid;
            top = (box[1] - baseline) / (float) SIZE;
            bottom = (box[3] - baseline) / (float) SIZE;
            width = (box[2] - box[0]) / (float) SIZE;
            left = (box[0] - pen) / SIZE;
            right = (pen + advance - box[2]) / SIZE;
        }
    }

    /** Letters, digits and the GB2312 level-1 characters, drawn once with the default typeface. */
    private static synchronized List<Template> templates() {
        if (templates != null) return templates;
        List<String> chars = new ArrayList<>();
        for (char c = '0'; c <= 'z'; c++) if (Character.isLetterOrDigit(c)) chars.add(String.valueOf(c));
        chars.addAll(Arrays.asList("fi", "fl", "ff", "ffi", "ffl")); // the default typeface draws these as one glyph
        Charset gb = Charset.forName("GB2312");
        for (int hi = 0xB0; hi <= 0xD7; hi++) {
            for (int lo = 0xA1; lo <= 0xFE; lo++) {
                String s = new String(new byte[] {(byte) hi, (byte) lo}, gb);
                if (s.length() == 1 && Character.UnicodeScript.of(s.charAt(0)) == Character.UnicodeScript.HAN) chars.add(s);
            }
        }
        int dim = SIZE * 2, baseline = SIZE * 3 / 2;
        Bitmap bitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(SIZE);
        int[] px = new int[dim * dim];
        boolean[] ink = new boolean[dim * dim];
        List<Template> out = new ArrayList<>();
        for (String ch : chars) {
            bitmap.eraseColor(Color.WHITE);
            canvas.drawText(ch, SIZE / 4f, baseline, paint);
            bitmap.getPixels(px, 0, dim, 0, 0, dim, dim);
            for (int i = 0; i < px.length; i++) ink[i] = (px[i] & 255) < 128;
            int[] box = bounds(ink, dim, 0, 0, dim, dim);
            if (box != null) out.add(new Template(ch, grid(ink, dim, box), box, SIZE / 4f, baseline, paint.measureText(ch)));
        }
        templates = out;
        return out;
    }

    /** The text of the bitmap, lines joined by "\n"; empty when no glyph reads as a character. */
    static String read(Bitmap bitmap) {
        List<Template> table = templates();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        // Background: the commonest colour on the border; ink: pixels at least half the strongest contrast from it.
        Map<Integer, Integer> border = new HashMap<>();
        for (int x = 0; x < w; x++) for (int y : new int[] {0, h - 1}) border.merge(px[y * w + x], 1, Integer::sum);
        for (int y = 0; y < h; y++) for (int x : new int[] {0, w - 1}) border.merge(px[y * w + x], 1, Integer::sum);
        int bg = border.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey(), most = 0;
        for (int p : px) most = Math.max(most, distance(p, bg));
        boolean[] ink = new boolean[w * h];
        for (int i = 0; i < px.length; i++) ink[i] = distance(px[i], bg) > Math.max(60, most / 2);
        // Lines: runs of rows with ink; a run joins its neighbour (an i's dot, the strokes of 三) while the two stay one line high.
        List<int[]> bands = new ArrayList<>();
        for (int y = 0, start = -1; y <= h; y++) {
            boolean any = false;
            for (int x = 0; y < h && x < w && !any; x++) any = ink[y * w + x];
            if (any && start < 0) start = y;
            if (!any && start >= 0) {
                bands.add(new int[] {start, y});
                start = -1;
            }
        }
        int tallest = 0;
        for (int[] b : bands) tallest = Math.max(tallest, b[1] - b[0]);
        for (int i = bands.size() - 1; i > 0; i--) {
            int[] a = bands.get(i - 1), b = bands.get(i);
            if (b[1] - a[0] <= tallest * 1.2f && b[0] - a[1] < 0.4f * Math.max(a[1] - a[0], b[1] - b[0])) {
                a[1] = b[1];
                bands.remove(i);
            }
        }
        StringBuilder out = new StringBuilder();
        for (int[] band : bands) {
            String line = table.isEmpty() ? "" : readLine(ink, w, band[0], band[1], table);
            if (!line.isEmpty()) out.append(out.length() > 0 ? "\n" : "").append(line);
        }
        return out.toString();
    }

    /**
     * One line: glyph segments by column projection, then the segmentation (up to 3 segments joined while the box
     * stays about square) and scale that read with the least distance to the templates.
     */
    private static String readLine(boolean[] ink, int w, int top, int bottom, List<Template> table) {
        List<int[]> segs = new ArrayList<>();
        for (int x = 0, start = -1; x <= w; x++) {
            boolean any = false;
            for (int y = top; x < w && y < bottom && !any; y++) any = ink[y * w + x];
            if (any && start < 0) start = x;
            if (!any && start >= 0) {
                segs.add(bounds(ink, w, start, top, x, bottom));
                start = -1;
            }
        }
        int n = segs.size();
        int[] bottoms = new int[n];
        for (int i = 0; i < n; i++) bottoms[i] = segs.get(i)[3];
        Arrays.sort(bottoms);
        float foot = bottoms[n / 2];
        // Boxes of segments i..j-1, with their shape distance to every template.
        int[][][] boxes = new int[n][4][];
        float[][][] shape = new float[n][4][];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j <= Math.min(n, i + 3); j++) {
                int[] b = segs.get(i).clone();
                for (int k = i + 1; k < j; k++) {
                    b[1] = Math.min(b[1], segs.get(k)[1]);
                    b[2] = segs.get(k)[2];
                    b[3] = Math.max(b[3], segs.get(k)[3]);
                }
                if (j > i + 1 && b[2] - b[0] > 1.2f * (b[3] - b[1])) break;
                boxes[i][j - i] = b;
                float[] g = grid(ink, w, b), d = new float[table.size()];
                for (int t = 0; t < d.length; t++) {
                    float[] tg = table.get(t).grid;
                    float s = 0;
                    for (int c = 0; c < g.length; c++) s += Math.abs(g[c] - tg[c]);
                    d[t] = s / g.length;
                }
                shape[i][j - i] = d;
            }
        }
        // Scale hypotheses: the line's top and median foot are those of an x, an H, a d or a 国.
        String best = "";
        float bestCost = Float.MAX_VALUE;
        for (Template anchor : table) {
            if ("xHd国".indexOf(anchor.ch) < 0) continue;
            float size = (foot - top) / (anchor.bottom - anchor.top), baseline = foot - anchor.bottom * size;
            float[] cost = new float[n + 1];
            int[] from = new int[n + 1];
            Template[] pick = new Template[n + 1];
            Arrays.fill(cost, Float.MAX_VALUE);
            cost[0] = 0;
            for (int i = 0; i < n; i++) {
                for (int len = 1; len <= 3 && boxes[i][len] != null; len++) {
                    int[] b = boxes[i][len];
                    float bt = (b[1] - baseline) / size, bb = (b[3] - baseline) / size, bw = (b[2] - b[0]) / size, aspect = bw / (bb - bt);
                    float c = REJECT;
                    Template p = null;
                    for (int t = 0; t < table.size(); t++) {
                        Template tp = table.get(t);
                        if (shape[i][len][t] > SHAPE_REJECT) continue;
                        float d = shape[i][len][t] + 2 * (Math.abs(bt - tp.top) + Math.abs(bb - tp.bottom)) + Math.abs(bw - tp.width)
                            + 0.2f * Math.abs((float) Math.log(aspect * (tp.bottom - tp.top) / tp.width));
                        if (d < c) {
                            c = d;
                            p = tp;
                        }
                    }
                    if (cost[i] + c * len < cost[i + len]) {
                        cost[i + len] = cost[i] + c * len;
                        from[i + len] = i;
                        pick[i + len] = p;
                    }
                }
            }
            if (cost[n] >= bestCost) continue;
            bestCost = cost[n];
            // Read back; a gap wider than the two glyphs' side bearings by an eighth of the size is a space (an unread box has none).
            StringBuilder line = new StringBuilder();
            float nextLeft = 0;
            int right = -1;
            for (int j = n; j > 0; j = from[j]) {
                int[] b = boxes[from[j]][j - from[j]];
                float bearing = pick[j] == null ? 0 : pick[j].right;
                if (right >= 0 && line.length() > 0 && line.charAt(0) != ' ' && (right - b[2]) / size - bearing - nextLeft > 0.125f) line.insert(0, ' ');
                if (pick[j] != null) line.insert(0, pick[j].ch);
                nextLeft = pick[j] == null ? 0 : pick[j].left;
                right = b[0];
            }
            // Sans-serif l and I differ by a pixel or two: after a small letter it is an l.
            best = line.toString().trim().replaceAll("(?<=[a-z])I", "l");
        }
        return best;
    }

    /** The ink box {left, top, right, bottom} (right and bottom exclusive) within the given area, or null. */
    private static int[] bounds(boolean[] ink, int stride, int x0, int y0, int x1, int y1) {
        int l = x1, t = y1, r = x0 - 1, b = y0 - 1;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (!ink[y * stride + x]) continue;
                l = Math.min(l, x);
                r = Math.max(r, x);
                t = Math.min(t, y);
                b = Math.max(b, y);
            }
        }
        return r < l ? null : new int[] {l, t, r + 1, b + 1};
    }

    /** The share of ink in each cell of a G x G grid over the box, from 4 x 4 samples a cell. */
    private static float[] grid(boolean[] ink, int stride, int[] box) {
        float[] g = new float[G * G];
        int bw = box[2] - box[0], bh = box[3] - box[1];
        for (int cy = 0; cy < G * 4; cy++) {
            for (int cx = 0; cx < G * 4; cx++) {
                int x = box[0] + (int) ((cx + 0.5f) * bw / (G * 4)), y = box[1] + (int) ((cy + 0.5f) * bh / (G * 4));
                if (ink[y * stride + x]) g[cy / 4 * G + cx / 4] += 1 / 16f;
            }
        }
        return g;
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
            + Math.abs((a & 255) - (b & 255));
    }
}
