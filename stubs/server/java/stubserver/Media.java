/*
 * Builds and serves the bytes behind the seed's media URLs. generate() walks the store's articles
 * and release entry and fills st.media: a silent MP3 or a small H.264 MP4 sized by each article's
 * duration (at least one second), and a zip for a media/ download URL. serve() reads that map,
 * makes a word's uk/us audio on demand when the word id exists, and answers a single bytes= Range
 * with 206 or 416. multipart() and readWav() turn upload bodies into parts and mono samples, which
 * score() rates from 20 ms frame levels.
 */
package stubserver;

import static stubserver.StubServer.o;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Bytes in and out: the media the seed points at (made at start-up, not committed), the multipart reader,
 * and WAV reading and scoring for pronunciation evaluation.
 */
final class Media {

  // ---- generated media ----

  static void generate(Store st) {
    for (Store.Article a : st.articles) {
      String u = a.contentUrl;
      if (!u.startsWith("media/")) continue;
      int seconds = Math.max(1, a.duration);
      if (u.endsWith(".mp3")) st.media.put(u, silentMp3(seconds));
      else if (u.endsWith(".mp4")) st.media.put(u, video(seconds));
    }
    JsonObject rel = st.seed.getAsJsonObject("release");
    String apk = Store.str(rel, "downloadUrl");
    if (apk.startsWith("media/")) st.media.put(apk, apk(Store.str(rel, "versionName")));
  }

  /** MPEG-2 Layer III, 8 kbit/s, 16 kHz mono frames with empty side info: a valid, silent mp3. */
  static byte[] silentMp3(double seconds) {
    int frames = (int) Math.ceil(seconds * 16000 / 576);
    byte[] out = new byte[frames * 36];
    for (int i = 0; i < frames; i++) {
      out[i * 36] = (byte) 0xFF;
      out[i * 36 + 1] = (byte) 0xF3;
      out[i * 36 + 2] = (byte) 0x18;
      out[i * 36 + 3] = (byte) 0xC0;
    }
    return out;
  }

  /** A zip standing in for the update apk; it is not installable, only downloadable. */
  static byte[] apk(String version) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("META-INF/STUB.txt"));
      zip.write(("SmartDict " + version + " update package from the local stub server; not an installable app.\n")
        .getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /** Bits for H.264 headers: fixed-width fields, Exp-Golomb codes, then a NAL unit with emulation prevention. */
  private static final class Bits {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int cur, n;

    Bits u(int bits, int v) {
      for (int i = bits - 1; i >= 0; i--) {
        cur = cur << 1 | (v >> i & 1);
        if (++n == 8) {
          out.write(cur);
          cur = n = 0;
        }
      }
      return this;
    }

    Bits ue(int... values) {
      for (int v : values) {
        int len = 32 - Integer.numberOfLeadingZeros(v + 1);
        u(len - 1, 0).u(len, v + 1);
      }
      return this;
    }

    Bits align() {
      while (n != 0) u(1, 0);
      return this;
    }

    byte[] nal(int header) {
      u(1, 1).align();
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(header);
      int zeros = 0;
      for (byte b : out.toByteArray()) {
        if (zeros >= 2 && (b & 0xFF) <= 3) {
          o.write(3);
          zeros = 0;
        }
        o.write(b);
        zeros = b == 0 ? zeros + 1 : 0;
      }
      return o.toByteArray();
    }
  }

  /**
   * A short H.264 MP4 (baseline profile, every frame an IDR of I_PCM macroblocks): 32x32 pixels, one frame a
   * second, each frame a colour from a slowly turning hue with one brighter quarter moving round.
   */
  static byte[] video(int seconds) {
    int side = 32, mbs = (side / 16) * (side / 16);
    byte[] sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 20).ue(0, 0, 2, 1).u(1, 0).ue(side / 16 - 1, side / 16 - 1)
      .u(4, 0b1100).nal(0x67);
    byte[] pps = new Bits().ue(0, 0).u(2, 0).ue(0, 0, 0).u(3, 0).ue(0, 0, 0).u(3, 0b100).nal(0x68);
    ByteArrayOutputStream mdat = new ByteArrayOutputStream();
    int[] sizes = new int[seconds];
    for (int f = 0; f < seconds; f++) {
      java.awt.Color c = java.awt.Color.getHSBColor((f % 60) / 60f, 0.6f, 0.8f);
      int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
      int y = (int) (16 + 0.257 * r + 0.504 * g + 0.098 * b);
      int cb = (int) (128 - 0.148 * r - 0.291 * g + 0.439 * b), cr = (int) (128 + 0.439 * r - 0.368 * g - 0.071 * b);
      // slice header: first_mb, I slice, pps, frame_num, idr_pic_id, ref marking, qp delta, no deblocking
      Bits s = new Bits().ue(0, 7, 0).u(4, 0).ue(f % 2).u(2, 0).ue(0, 1);
      for (int m = 0; m < mbs; m++) {
        s.ue(25).align();
        int luma = m == f % mbs ? Math.min(235, y + 60) : y;
        for (int i = 0; i < 256; i++) s.u(8, luma);
        for (int i = 0; i < 128; i++) s.u(8, i < 64 ? cb : cr);
      }
      byte[] nal = s.nal(0x65);
      sizes[f] = nal.length + 4;
      mdat.writeBytes(ints(nal.length));
      mdat.writeBytes(nal);
    }
    int ms = seconds * 1000;
    byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    byte[] avcC = cat(new byte[] {1, 66, (byte) 0xC0, 20, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length}, sps,
      new byte[] {1, 0, (byte) pps.length}, pps);
    byte[] avc1 = box("avc1", new byte[6], new byte[] {0, 1}, new byte[16], ints(side << 16 | side, 0x480000, 0x480000, 0),
      new byte[] {0, 1}, new byte[32], new byte[] {0, 0x18, -1, -1}, box("avcC", avcC));
    byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(512),
      "isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII));
    byte[] moov = null;
    for (int pass = 0; pass < 2; pass++) {
      int offset = pass == 0 ? 0 : ftyp.length + moov.length + 8;
      byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, seconds, 1000)),
        box("stsc", ints(0, 1, 1, seconds, 1)), box("stsz", ints(0, 0, seconds), ints(sizes)),
        box("stco", ints(0, 1, offset)));
      byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
      byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, ms, 0x55C40000)),
        box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[12],
          "VideoHandler\0".getBytes(StandardCharsets.US_ASCII)), minf);
      byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, ms, 0, 0, 0, 0), matrix, ints(side << 16, side << 16));
      moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), new byte[] {1, 0}, new byte[10], matrix,
        new byte[24], ints(2)), box("trak", tkhd, mdia));
    }
    return cat(ftyp, moov, box("mdat", mdat.toByteArray()));
  }

  private static byte[] ints(int... v) {
    ByteBuffer b = ByteBuffer.allocate(v.length * 4);
    for (int x : v) b.putInt(x);
    return b.array();
  }

  private static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (byte[] p : parts) o.writeBytes(p);
    return o.toByteArray();
  }

  private static byte[] box(String type, byte[]... parts) {
    byte[] body = cat(parts);
    return cat(ints(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
  }

  // ---- serving media ----

  static void serve(Store st, HttpExchange ex, String path) throws IOException {
    byte[] bytes = st.media.get(path);
    Matcher m = Pattern.compile("media/word/(\\d+)-(uk|us)\\.mp3").matcher(path);
    if (bytes == null && m.matches() && st.words.containsKey(Integer.parseInt(m.group(1)))) {
      bytes = silentMp3(0.4 + 0.07 * st.words.get(Integer.parseInt(m.group(1))).spell.length());
    }
    if (bytes == null) {
      StubServer.send(ex, 404, o("code", 404, "msg", "没有这个文件: /" + path, "data", null));
      return;
    }
    String type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".mp4") ? "video/mp4"
      : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    String range = ex.getRequestHeaders().getFirst("Range");
    Matcher rm = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
    if (rm != null && rm.matches() && !(rm.group(1).isEmpty() && rm.group(2).isEmpty())) {
      int len = bytes.length;
      int from = rm.group(1).isEmpty() ? Math.max(0, len - Integer.parseInt(rm.group(2))) : Integer.parseInt(rm.group(1));
      int to = rm.group(1).isEmpty() || rm.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(rm.group(2)));
      if (from >= len || from > to) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
        StubServer.sendBytes(ex, 416, type, new byte[0]);
        return;
      }
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
      StubServer.sendBytes(ex, 206, type, Arrays.copyOfRange(bytes, from, to + 1));
      return;
    }
    StubServer.sendBytes(ex, 200, type, bytes);
  }

  // ---- multipart ----

  static final class Part {
    String name = "", filename = "", contentType = "";
    byte[] data = new byte[0];

    String text() {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  /** Splits a multipart/form-data body into its parts; an unparseable body gives no parts. */
  static List<Part> multipart(String contentType, byte[] body) {
    List<Part> parts = new ArrayList<>();
    Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
    if (!bm.find()) return parts;
    byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delim, 0);
    while (pos >= 0) {
      int start = pos + delim.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
      if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
      int next = indexOf(body, delim, start);
      if (next < 0) break;
      int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (headEnd < 0 || headEnd > next) break;
      Part p = new Part();
      for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
        String lower = line.toLowerCase();
        if (lower.startsWith("content-disposition:")) {
          Matcher n = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"").matcher(line.substring(20));
          if (n.find()) p.name = n.group(1);
          Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
          if (f.find()) p.filename = f.group(1);
        } else if (lower.startsWith("content-type:")) {
          p.contentType = line.substring(13).trim().toLowerCase();
        }
      }
      int dataEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
      p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
      parts.add(p);
      pos = next;
    }
    return parts;
  }

  private static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---- WAV and scoring ----

  static final class Wav {
    int rate;
    float[] samples;
  }

  /** Reads PCM WAV (8 or 16 bit, any channel count, mixed down to mono). */
  static Wav readWav(byte[] b) {
    ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    if (b.length < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
      || !new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
      throw new IllegalArgumentException("不是 WAV 文件");
    }
    int pos = 12, channels = 0, rate = 0, bits = 0, format = 0;
    while (pos + 8 <= b.length) {
      String id = new String(b, pos, 4, StandardCharsets.US_ASCII);
      int size = buf.getInt(pos + 4);
      int body = pos + 8;
      if (id.equals("fmt ") && size >= 16) {
        format = buf.getShort(body) & 0xFFFF;
        channels = buf.getShort(body + 2);
        rate = buf.getInt(body + 4);
        bits = buf.getShort(body + 14);
      } else if (id.equals("data")) {
        if (format != 1 && format != 0xFFFE || bits != 8 && bits != 16 || channels < 1 || rate <= 0) {
          throw new IllegalArgumentException("只支持 8/16 位 PCM（格式 " + format + "，" + bits + " 位）");
        }
        int end = size <= 0 || body + size > b.length ? b.length : body + size;
        int frameBytes = channels * bits / 8;
        int n = (end - body) / frameBytes;
        Wav w = new Wav();
        w.rate = rate;
        w.samples = new float[n];
        for (int i = 0; i < n; i++) {
          float sum = 0;
          for (int ch = 0; ch < channels; ch++) {
            int at = body + i * frameBytes + ch * bits / 8;
            sum += bits == 16 ? buf.getShort(at) / 32768f : ((b[at] & 0xFF) - 128) / 128f;
          }
          w.samples[i] = sum / channels;
        }
        return w;
      }
      pos = body + size + (size & 1);
    }
    throw new IllegalArgumentException("WAV 里没有音频数据");
  }

  private static int clamp(double v) {
    return (int) Math.max(0, Math.min(100, Math.round(v)));
  }

  /**
   * Scores from the signal alone: how long the voice lasts against what the word's syllables need (accuracy,
   * integrity), pauses inside it (fluency), and level and clipping (standard).
   */
  static Map<String, Object> score(String word, List<String> syl, float[] pcm, int rate) {
    int frame = Math.max(1, rate / 50), frames = pcm.length / frame;
    double[] db = new double[frames];
    int clipped = 0;
    for (int f = 0; f < frames; f++) {
      double sum = 0;
      for (int i = f * frame; i < (f + 1) * frame; i++) {
        sum += pcm[i] * pcm[i];
        if (Math.abs(pcm[i]) > 0.99f) clipped++;
      }
      db[f] = 20 * Math.log10(Math.sqrt(sum / frame) + 1e-9);
    }
    double[] sorted = db.clone();
    Arrays.sort(sorted);
    double threshold = Math.max(-45, (frames == 0 ? -90 : sorted[frames / 10]) + 12);
    int first = -1, last = -1, voiced = 0;
    double voicedDb = 0;
    for (int f = 0; f < frames; f++) {
      if (db[f] > threshold) {
        if (first < 0) first = f;
        last = f;
        voiced++;
        voicedDb += db[f];
      }
    }
    if (voiced < 3) {
      return o("overall", 0, "accuracy", 0, "fluency", 0, "integrity", 0, "standard", 0,
        "tip", "没有听到清晰的声音，请靠近麦克风再读一遍", "weakSyllable", "");
    }
    int pauses = 0, run = 0;
    for (int f = first; f <= last; f++) {
      if (db[f] > threshold) {
        if (run >= 8) pauses++;
        run = 0;
      } else {
        run++;
      }
    }
    double voicedSec = voiced * 0.02, expected = 0.25 + 0.28 * syl.size(), ratio = voicedSec / expected;
    double meanDb = voicedDb / voiced, clipShare = (double) clipped / Math.max(1, pcm.length);
    int accuracy = clamp(100 - Math.abs(Math.log(ratio) / Math.log(2)) * 45);
    int integrity = clamp(100 * Math.min(1, voicedSec / (expected * 0.7)));
    int fluency = clamp(100 - Math.max(0, pauses - (syl.size() - 1)) * 20 - (1 - (double) voiced / (last - first + 1)) * 30);
    int standard = clamp(100 - Math.max(0, -24 - meanDb) * 3 - clipShare * 800);
    int overall = clamp(0.35 * accuracy + 0.25 * fluency + 0.2 * integrity + 0.2 * standard);
    String weak = "";
    if (syl.size() > 1) {
      int span = last - first + 1;
      double worst = Double.MAX_VALUE;
      for (int i = 0; i < syl.size(); i++) {
        double sum = 0;
        int a = first + span * i / syl.size(), b = Math.max(a + 1, first + span * (i + 1) / syl.size()), k = 0;
        for (int f = a; f < b; f++) {
          if (db[f] > threshold) {
            sum += db[f];
            k++;
          }
        }
        double mean = k == 0 ? -999 : sum / k;
        if (mean < worst) {
          worst = mean;
          weak = syl.get(i);
        }
      }
    }
    int min = Math.min(Math.min(accuracy, integrity), Math.min(fluency, standard));
    String tip;
    if (min >= 80) tip = "读得不错，继续保持";
    else if (min == integrity) tip = "读得不完整，请把 " + word + " 整个读完";
    else if (min == standard) tip = clipShare > 0.002 ? "声音过大出现失真，请离麦克风远一点" : "声音偏小，请靠近麦克风";
    else if (min == fluency) tip = "中间停顿较多，尽量连贯地读完";
    else tip = ratio > 1 ? "读得偏慢，可以更自然一些" : "读得太快了，注意把每个音节读清楚";
    return o("overall", overall, "accuracy", accuracy, "fluency", fluency, "integrity", integrity,
      "standard", standard, "tip", tip, "weakSyllable", weak);
  }
}
