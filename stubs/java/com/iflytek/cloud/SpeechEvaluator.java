/*
 * Stand-in for iFlytek MSC's SpeechEvaluator. The SDK (a cloud speech evaluator) is not served and can't be rebuilt;
 * this one records and measures without any pronunciation model. startEvaluating records from the microphone through
 * android.media.AudioRecord (16 kHz, mono, 16-bit) until stopEvaluating, cancel or speech_timeout (ms), writes the
 * recording as WAV to ise_audio_path, and answers on the main thread with result XML whose scores (0-5, as the
 * engine's English results) come from the signal alone: voiced length against what the word's vowel groups need
 * (accuracy, integrity), gaps inside the voice (fluency) and loudness (standard); each syllable's score is the voiced
 * share of its part of the voice. Silence, or a microphone that can't be opened, ends in onError.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechEvaluator {
    private static final int RATE = 16000;
    private static final int FRAME = RATE / 50;

    private final Map<String, String> params = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;
    private volatile boolean cancelled;

    /**
     * The init listener is ignored and never called back, unlike MSC, which reports initialisation
     * to it.
     */
    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    /**
     * Every key is stored and true is returned, but only speech_timeout and ise_audio_path are
     * ever read, so settings such as language or category have no effect here, unlike MSC.
     */
    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /**
     * The params argument is ignored. The listener only ever gets onResult or onError:
     * onBeginOfSpeech, onVolumeChanged and onEndOfSpeech are never called, unlike MSC, which
     * reports them while it records.
     */
    public int startEvaluating(String text, String params, EvaluatorListener listener) {
        String[] lines = text.trim().split("\n");
        String word = lines[lines.length - 1].trim();
        new Thread(() -> record(word, listener), "ise-stand-in").start();
        return 0;
    }

    public void stopEvaluating() {
        stopped = true;
    }

    public void cancel() {
        cancelled = true;
        stopped = true;
    }

    private void record(String word, EvaluatorListener listener) {
        long limit = (long) RATE * intParam("speech_timeout", 5000) / 1000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        AudioRecord rec = null;
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME * 2);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("not initialized");
            rec.startRecording();
            byte[] buf = new byte[FRAME * 2];
            while (!stopped && pcm.size() / 2 < limit) {
                int n = rec.read(buf, 0, buf.length);
                if (n < 0) throw new IllegalStateException("read " + n);
                pcm.write(buf, 0, n);
            }
        } catch (RuntimeException e) {
            if (Setting.showLog) Log.w("IseStandIn", "recording failed", e);
            fail(listener, 20006, "录音启动失败，请检查麦克风权限");
            return;
        } finally {
            if (rec != null) {
                if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) rec.stop();
                rec.release();
            }
        }
        if (cancelled) return;
        byte[] data = pcm.toByteArray();
        String path = params.get("ise_audio_path");
        if (path != null && !path.isEmpty()) {
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(wavHeader(data.length));
                out.write(data);
            } catch (IOException e) {
                fail(listener, 20010, "录音保存失败");
                return;
            }
        }
        // Scores come only from the recording's voiced length, gaps and loudness rather than from
        // a pronunciation model as in the cloud engine, so a different word spoken for about the
        // expected length still scores high.
        String xml = score(word, data);
        if (xml == null) {
            fail(listener, 10118, "没有听到声音，请靠近麦克风再读一遍");
            return;
        }
        main.post(() -> {
            if (!cancelled) listener.onResult(new EvaluatorResult(xml), true);
        });
    }

    private void fail(EvaluatorListener listener, int code, String message) {
        main.post(() -> {
            if (!cancelled) listener.onError(new SpeechError(code, message));
        });
    }

    private int intParam(String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] wavHeader(int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
            .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }

    /** The result XML, or null when no voice was heard. */
    static String score(String word, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int frames = data.length / 2 / FRAME;
        double[] rms = new double[frames];
        double peak = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = 0; i < FRAME; i++) {
                double s = in.getShort() / 32768.0;
                sum += s * s;
            }
            rms[f] = Math.sqrt(sum / FRAME);
            peak = Math.max(peak, rms[f]);
        }
        double threshold = Math.max(0.01, peak * 0.1);
        int first = -1, last = -1, voiced = 0;
        double dbSum = 0;
        for (int f = 0; f < frames; f++) {
            if (rms[f] > threshold) {
                if (first < 0) first = f;
                last = f;
                voiced++;
                dbSum += 20 * Math.log10(rms[f]);
            }
        }
        if (voiced < 5) return null;

        List<String> sylls = new ArrayList<>();
        Matcher m = Pattern.compile("[^aeiouy]*[aeiouy]+(?:[^aeiouy]+$)?").matcher(word.toLowerCase(Locale.ROOT));
        while (m.find()) sylls.add(m.group());
        if (sylls.isEmpty()) sylls.add(word);
        double voicedSec = voiced * 0.02, expected = 0.2 + 0.3 * sylls.size();
        double accuracy = 5 * clamp(1 - Math.abs(Math.log(voicedSec / expected)) / Math.log(3));
        double integrity = 5 * clamp(voicedSec / expected);
        double fluency = 5.0 * voiced / (last - first + 1);
        double standard = 5 * clamp((dbSum / voiced + 40) / 28);
        double total = 0.4 * accuracy + 0.2 * fluency + 0.2 * integrity + 0.2 * standard;

        StringBuilder syllXml = new StringBuilder();
        int span = last - first + 1, loudest = 0;
        double loudestSum = -1;
        int[] scores = new int[sylls.size()];
        for (int i = 0; i < sylls.size(); i++) {
            int a = first + span * i / sylls.size(), b = Math.max(a + 1, first + span * (i + 1) / sylls.size()), k = 0;
            double sum = 0;
            for (int f = a; f < b; f++) {
                sum += rms[f];
                if (rms[f] > threshold) k++;
            }
            scores[i] = (int) Math.round(100.0 * k / (b - a));
            if (sum > loudestSum) {
                loudestSum = sum;
                loudest = i;
            }
        }
        for (int i = 0; i < sylls.size(); i++) {
            syllXml.append(String.format(Locale.ROOT, "<syll content=\"%s\" syll_score=\"%d\" syll_accent=\"%d\"></syll>",
                sylls.get(i), scores[i], i == loudest ? 1 : 0));
        }
        return String.format(Locale.ROOT, "<?xml version=\"1.0\" ?><xml_result><read_word><rec_paper>"
                + "<read_word content=\"%s\" total_score=\"%.3f\" accuracy_score=\"%.3f\" fluency_score=\"%.3f\""
                + " integrity_score=\"%.3f\" standard_score=\"%.3f\"><word content=\"%s\">%s</word></read_word>"
                + "</rec_paper></read_word></xml_result>",
            word, total, accuracy, fluency, integrity, standard, word, syllXml);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
