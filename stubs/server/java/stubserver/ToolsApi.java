package stubserver;

import static stubserver.StubServer.o;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import stubserver.Media.Part;
import stubserver.Store.*;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

/**
 * The calls the real backend hands to models or cloud services, done here without either: advanced word
 * content, recognition, translation, pronunciation scoring; plus the COS credential, signing and object store.
 */
final class ToolsApi {
  private static final String[][] PREFIXES = {{"trans", "跨越"}, {"inter", "之间"}, {"photo", "光"}, {"under", "在下"},
    {"over", "过度"}, {"dis", "否定"}, {"pre", "预先"}, {"pro", "向前"}, {"com", "共同"}, {"con", "共同"}, {"syn", "共同"},
    {"sub", "在下"}, {"un", "不"}, {"re", "再、回"}, {"de", "去除"}, {"ex", "向外"}, {"in", "不、向内"}, {"en", "使"}};
  private static final String[][] SUFFIXES = {{"ation", "名词后缀"}, {"tion", "名词后缀"}, {"sion", "名词后缀"},
    {"ment", "名词后缀"}, {"ness", "名词后缀"}, {"ity", "名词后缀"}, {"ance", "名词后缀"}, {"ence", "名词后缀"},
    {"able", "能…的"}, {"ible", "能…的"}, {"ful", "充满…的"}, {"less", "无…的"}, {"ous", "…的"}, {"ive", "…的"},
    {"al", "…的"}, {"ize", "使…化"}, {"ify", "使…"}, {"ate", "使…"}, {"ly", "副词后缀"}, {"er", "人或物"}, {"or", "人或物"},
    {"ist", "人"}};
  private static final String[] LONG = {"/eɪ/", "/iː/", "/aɪ/", "/əʊ/", "/juː/", "/aɪ/"};
  private static final String[] SHORT = {"/æ/", "/e/", "/ɪ/", "/ɒ/", "/ʌ/", "/ɪ/"};
  private static final Map<String, String> PAIRS = Map.of("ee", "/iː/", "ea", "/iː/", "oo", "/uː/", "ai", "/eɪ/",
    "ay", "/eɪ/", "ou", "/aʊ/", "ow", "/aʊ/", "oi", "/ɔɪ/", "oa", "/əʊ/", "au", "/ɔː/");
  private static final String[][] COLORS = {{"red", "红色"}, {"orange", "橙色"}, {"yellow", "黄色"}, {"green", "绿色"},
    {"cyan", "青色"}, {"blue", "蓝色"}, {"purple", "紫色"}, {"pink", "粉色"}, {"brown", "棕色"}, {"black", "黑色"},
    {"white", "白色"}, {"gray", "灰色"}};
  private static final Pattern POS = Pattern.compile("\\b(n|v|vt|vi|adj|adv|prep|conj|pron|num)\\.\\s*");

  static void register(StubServer s, Store st) {
    s.on("smartDictWord/generateAdvancedForMiniApp", r -> generateAdvanced(st, r));
    s.on("smartDictWord/unlockAdvancedForMiniApp", r -> unlockAdvanced(st, r));
    s.on("smartDictWord/reportWordAdvanced", r -> reportAdvanced(st, r));
    s.on("smartDictRecognize/recognizeQuotaForMiniApp", r -> quota(st, r.user(), r));
    s.on("smartDictRecognize/recognizeForMiniApp", r -> recognize(st, r));
    s.on("smartDictRecognize/translate", r -> o("translation", translate(st, r.str("text"))[0]));
    s.on("smartDictRecognize/translateText", r -> {
      String text = r.str("text");
      String[] t = translate(st, text);
      return o("sourceText", text, "translation", t[0], "sourceLang", t[1], "targetLang", t[2]);
    });
    s.on("smartDictIse/evaluateForMiniApp", r -> evaluate(r));
    s.on("cos/tempCredential", r -> tempCredential(st, r));
    s.on("cos/downloadUrl", r -> downloadUrl(st, r));
  }

  /** A known word from its spelling or a regular inflection of it. */
  static Word lookup(Store st, String q) {
    q = q.trim().toLowerCase();
    Word w = st.bySpell.get(q);
    String[][] rules = {{"ies", "y"}, {"ied", "y"}, {"es", ""}, {"s", ""}, {"ed", ""}, {"ed", "e"}, {"d", ""},
      {"ing", ""}, {"ing", "e"}, {"ly", ""}, {"ily", "y"}, {"er", ""}, {"est", ""}};
    for (int i = 0; w == null && q.length() > 3 && i < rules.length; i++) {
      if (!q.endsWith(rules[i][0])) continue;
      String stem = q.substring(0, q.length() - rules[i][0].length());
      w = st.bySpell.get(stem + rules[i][1]);
      if (w == null && stem.matches(".*(.)\\1")) w = st.bySpell.get(stem.substring(0, stem.length() - 1));
    }
    return w;
  }

  /** The glosses of a definition line without part-of-speech marks: "adj. 平均的；普通的" gives 平均的, 普通的. */
  static List<String> glosses(String def) {
    List<String> out = new ArrayList<>();
    for (String t : POS.matcher(def).replaceAll("；").split("[；;，,、]")) {
      t = t.replaceAll("（[^）]*）|\\([^)]*\\)", "").replace("…", "").trim();
      if (!t.isEmpty()) out.add(t);
    }
    return out;
  }

  // ---- advanced content ----

  private static Object generateAdvanced(Store st, Req r) throws ApiError {
    User u = r.user();
    Word w = StudyApi.word(st, r.intOrNull("wordId"));
    if (StudyApi.advancedLocked(st, u, w, r.today)) {
      throw new ApiError(4001, "请先解锁这个单词的进阶内容");
    }
    if (w.advanced == null) w.advanced = buildAdvanced(st, w);
    return w.advanced;
  }

  /** Each unlock of a new word uses one of the day's quota; with VIP every word is open. */
  private static Object unlockAdvanced(Store st, Req r) throws ApiError {
    User u = r.user();
    Word w = StudyApi.word(st, r.intOrNull("wordId"));
    int limit = st.quota("advancedPerDay");
    boolean locked = StudyApi.advancedLocked(st, u, w, r.today);
    if (locked && st.usage("advanced", u.id, r.today) < limit) {
      st.use("advanced", u.id, r.today);
      st.unlocked.add(u.id + ":" + w.id);
      locked = false;
    }
    return o("advanced", locked ? null : w.advanced, "advancedLocked", locked, "advancedEmpty", w.advanced == null,
      "advancedQuotaUsed", st.usage("advanced", u.id, r.today), "advancedQuotaLimit", limit);
  }

  /** Stores the report; with refetchNow, rebuilds the named parts (all when none is named) for an unlocked word. */
  private static Object reportAdvanced(Store st, Req r) throws ApiError {
    User u = r.user();
    Word w = StudyApi.word(st, r.intOrNull("wordId"));
    JsonObject saved = r.json.deepCopy();
    saved.addProperty("_userId", u.id);
    st.advancedReports.add(saved);
    if (!Boolean.TRUE.equals(r.boolOrNull("refetchNow")) || StudyApi.advancedLocked(st, u, w, r.today)) {
      return o("advanced", null);
    }
    JsonObject fresh = buildAdvanced(st, w), next = w.advanced == null ? new JsonObject() : w.advanced.deepCopy();
    String types = String.valueOf(r.json.get("issueTypes"));
    for (String f : new String[] {"root", "etymology", "pronounceRule"}) {
      String name = f.equals("pronounceRule") ? "pronounce_rule" : f;
      if (types.contains(name) || !types.matches(".*[a-z].*") || types.equals("null")) next.add(f, fresh.get(f));
    }
    w.advanced = next;
    return o("advanced", next);
  }

  /** Root and affixes from the spelling, relatives from the word table, syllables and stress from the phonetics. */
  static JsonObject buildAdvanced(Store st, Word w) {
    String rest = w.spell.toLowerCase();
    List<Object> pieces = new ArrayList<>();
    List<String> parts = new ArrayList<>();
    String prefix = "";
    for (String[] p : PREFIXES) {
      if (rest.startsWith(p[0]) && rest.length() - p[0].length() >= 3) {
        prefix = p[0];
        rest = rest.substring(p[0].length());
        addPiece(pieces, parts, p[0] + "-", p[1]);
        break;
      }
    }
    String[] suffix = null;
    for (String[] p : SUFFIXES) {
      if (rest.endsWith(p[0]) && rest.length() - p[0].length() >= 3) {
        suffix = p;
        rest = rest.substring(0, rest.length() - p[0].length());
        break;
      }
    }
    addPiece(pieces, parts, rest, prefix.isEmpty() && suffix == null ? "整词记忆，无常见词缀" : "词根");
    if (suffix != null) addPiece(pieces, parts, "-" + suffix[0], suffix[1]);
    List<String> kin = new ArrayList<>(), same = new ArrayList<>();
    for (Word o : st.words.values()) {
      if (o != w && rest.length() >= 4 && o.spell.contains(rest)) kin.add(o.spell);
      else if (o != w && !prefix.isEmpty() && o.spell.startsWith(prefix) && same.size() < 5) same.add(o.spell);
    }
    List<String> syl = syllables(w.spell);
    int stress = 1, nuclei = 0;
    boolean inVowel = false;
    for (char c : w.uk.toCharArray()) {
      if (c == 'ˈ') {
        stress = nuclei + 1;
        break;
      }
      boolean v = "aeiouæɑɒɔəɜɪʊʌ".indexOf(c) >= 0;
      if (v && !inVowel) nuclei++;
      inVowel = v || c == 'ː';
    }
    stress = Math.min(stress, syl.size());
    List<Object> items = new ArrayList<>();
    for (int i = 0; i < syl.size(); i++) {
      String part = syl.get(i);
      Matcher m = Pattern.compile("[aeiou]+|(?<=.)y").matcher(part);
      String v = m.find() ? m.group() : "";
      boolean open = part.endsWith(v) || i == syl.size() - 1 && part.length() > 2 && part.endsWith("e");
      int k = v.isEmpty() ? -1 : "aeiouy".indexOf(v.charAt(0));
      String sound = PAIRS.getOrDefault(v.length() > 1 ? v.substring(0, 2) : "", k < 0 ? "" : (open ? LONG : SHORT)[k]);
      items.add(o("syllable", part, "structure", open ? "开音节" : "闭音节", "vowel", v, "sound", sound,
        "rule", (v.length() > 1 ? "元音组合 " : open ? "开音节中 " : "闭音节中 ") + v + " 常读 " + sound
          + (i + 1 == stress ? "，重读" : "，非重读时常弱读为 /ə/ 或 /ɪ/")));
    }
    Map<String, Object> adv = o("root", o("pieces", pieces,
        "derive", kin.isEmpty() ? "词库中暂无同根词" : "同根词：" + String.join("、", kin),
        "related", same.isEmpty() ? "" : "同前缀：" + String.join("、", same)),
      "etymology", String.join(" + ", parts) + " → " + w.spell + "：" + w.zhDefs.get(0),
      "pronounceRule", o("stress", syl.size() == 1 ? "单音节词，整体重读" : "重音在第 " + stress + " 个音节 /" + w.uk + "/",
        "variant", w.uk.equals(w.us) ? "英美发音相同" : "英 /" + w.uk + "/，美 /" + w.us + "/",
        "tip", o("items", items, "summary", String.join("·", syl) + "，共 " + syl.size() + " 个音节")));
    return StubServer.GSON.toJsonTree(adv).getAsJsonObject();
  }

  private static void addPiece(List<Object> pieces, List<String> parts, String en, String zh) {
    pieces.add(o("en", en, "zh", zh));
    parts.add(en + "（" + zh + "）");
  }

  /** Vowel groups with the consonants between them split (one goes right, of two or more one stays left). */
  static List<String> syllables(String spell) {
    String s = spell.toLowerCase().replaceAll("[^a-z]", "");
    List<int[]> groups = new ArrayList<>();
    Matcher m = Pattern.compile("[aeiou]+|(?<=[^aeiou])y").matcher(s);
    while (m.find()) groups.add(new int[] {m.start(), m.end()});
    int n = groups.size();
    if (n > 1 && groups.get(n - 1)[0] == s.length() - 1 && s.endsWith("e") && !s.endsWith("le")) groups.remove(--n);
    if (n == 0) return List.of(s);
    List<String> out = new ArrayList<>();
    for (int g = 0, start = 0; g < n; g++) {
      int end = g == n - 1 ? s.length() : groups.get(g)[1] + (groups.get(g + 1)[0] - groups.get(g)[1] <= 1 ? 0 : 1);
      out.add(s.substring(start, end));
      start = end;
    }
    return out;
  }

  // ---- recognition ----

  private static Map<String, Object> quota(Store st, User u, Req r) {
    int limit = st.quota("recognizePerDay"), used = st.usage("recognize", u.id, r.today);
    return o("vipActive", st.vipActive(u, r.today), "quotaUsed", used, "quotaLimit", limit,
      "quotaRemaining", Math.max(0, limit - used));
  }

  private static Object recognize(Store st, Req r) throws ApiError {
    User u = r.user();
    Part img = null;
    for (Part p : Media.multipart(r.header("Content-Type"), r.body)) {
      if (img == null && (!p.filename.isEmpty() || p.contentType.startsWith("image/"))) img = p;
    }
    if (img == null || img.data.length == 0) throw new ApiError(1001, "没有收到图片");
    boolean vip = st.vipActive(u, r.today);
    int limit = st.quota("recognizePerDay");
    if (!vip && st.usage("recognize", u.id, r.today) >= limit) {
      Map<String, Object> m = o("textContent", "", "textTranslation", "", "words", List.of(), "locked", true);
      m.putAll(quota(st, u, r));
      return m;
    }
    List<Map<String, Object>> found = colours(img.data);
    if (found == null) throw new ApiError(1001, "无法解析这张图片（需要 JPEG 或 PNG）");
    st.use("recognize", u.id, r.today);
    List<String> en = new ArrayList<>(), zh = new ArrayList<>();
    for (Map<String, Object> f : found) {
      en.add((String) f.get("word"));
      zh.add((String) f.get("labelZh"));
    }
    Map<String, Object> m = o("textContent", String.join(" ", en), "textTranslation", String.join("、", zh),
      "words", found, "locked", false);
    m.putAll(quota(st, u, r));
    return m;
  }

  /** The image's dominant colours, named, placed at the centre of the pixels that carry them. */
  static List<Map<String, Object>> colours(byte[] bytes) {
    BufferedImage img;
    try {
      img = ImageIO.read(new ByteArrayInputStream(bytes));
    } catch (IOException | RuntimeException e) {
      return null;
    }
    if (img == null) return null;
    int w = img.getWidth(), h = img.getHeight(), step = Math.max(1, Math.max(w, h) / 96);
    int n = COLORS.length;
    double[] count = new double[n], sx = new double[n], sy = new double[n], sr = new double[n], sg = new double[n], sb = new double[n];
    double total = 0;
    for (int y = 0; y < h; y += step) {
      for (int x = 0; x < w; x += step) {
        int rgb = img.getRGB(x, y), rr = rgb >> 16 & 255, gg = rgb >> 8 & 255, bb = rgb & 255;
        int k = colourClass(rr, gg, bb);
        count[k]++;
        sx[k] += (x + 0.5) / w;
        sy[k] += (y + 0.5) / h;
        sr[k] += rr;
        sg[k] += gg;
        sb[k] += bb;
        total++;
      }
    }
    List<Integer> order = new ArrayList<>();
    for (int k = 0; k < n; k++) if (count[k] / total >= 0.03) order.add(k);
    order.sort((a, b) -> Double.compare(count[b], count[a]));
    List<Map<String, Object>> out = new ArrayList<>();
    for (int k : order.subList(0, Math.min(5, order.size()))) {
      double share = count[k] / total;
      int rr = (int) (sr[k] / count[k]), gg = (int) (sg[k] / count[k]), bb = (int) (sb[k] / count[k]);
      String hex = String.format("#%02X%02X%02X", rr, gg, bb);
      boolean dark = 0.299 * rr + 0.587 * gg + 0.114 * bb < 128;
      out.add(o("word", COLORS[k][0], "labelZh", COLORS[k][1] + " " + Math.round(share * 100) + "%",
        "x", Math.round(sx[k] / count[k] * 1000) / 1000.0, "y", Math.round(sy[k] / count[k] * 1000) / 1000.0,
        "color", dark ? "#FFFFFF" : "#1F2937", "fontSize", (int) Math.min(28, 12 + Math.round(share * 32)),
        "hasBorder", out.isEmpty(), "borderColor", hex));
    }
    return out;
  }

  private static int colourClass(int r, int g, int b) {
    float[] hsv = java.awt.Color.RGBtoHSB(r, g, b, null);
    float hue = hsv[0] * 360, s = hsv[1], v = hsv[2];
    if (v < 0.2) return 9;
    if (s < 0.18) return v > 0.85 ? 10 : 11;
    if (hue >= 15 && hue < 45 && v < 0.6) return 8;
    if (hue < 15 || hue >= 345) return 0;
    if (hue < 40) return 1;
    if (hue < 70) return 2;
    if (hue < 165) return 3;
    if (hue < 195) return 4;
    if (hue < 255) return 5;
    if (hue < 290) return 6;
    return 7;
  }

  // ---- translation from the word table's glosses ----

  /** Returns {translation, sourceLang, targetLang}: English is glossed word by word, Chinese matched against glosses. */
  static String[] translate(Store st, String text) throws ApiError {
    if (text.isBlank()) throw new ApiError(1001, "没有要翻译的文字");
    boolean chinese = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    int matched = 0;
    StringBuilder out = new StringBuilder();
    if (chinese) {
      Map<String, String> index = new HashMap<>();
      int longest = 1;
      for (Word w : st.words.values()) {
        for (String d : w.zhDefs) {
          for (String g : glosses(d)) {
            index.putIfAbsent(g, w.spell);
            if (g.endsWith("的") && g.length() > 2) index.putIfAbsent(g.substring(0, g.length() - 1), w.spell);
            longest = Math.max(longest, g.length());
          }
        }
      }
      for (int i = 0; i < text.length(); ) {
        String hit = null;
        for (int len = Math.min(longest, text.length() - i); len >= 2 && hit == null; len--) {
          hit = index.get(text.substring(i, i + len)) == null ? null : text.substring(i, i + len);
        }
        if (hit != null) {
          if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
          out.append(index.get(hit)).append(' ');
          matched++;
          i += hit.length();
        } else {
          out.append(text.charAt(i++));
        }
      }
    } else {
      Matcher m = Pattern.compile("[A-Za-z]+|[^A-Za-z]+").matcher(text);
      while (m.find()) {
        String tok = m.group();
        Word w = Character.isLetter(tok.charAt(0)) ? lookup(st, tok) : null;
        if (w != null) {
          out.append(glosses(w.zhDefs.get(0)).get(0));
          matched++;
        } else {
          out.append(tok.replace(',', '，').replace('.', '。').replace('?', '？').replace('!', '！'));
        }
      }
    }
    if (matched == 0) throw new ApiError(1005, "本地词库里没有这段文字用到的词，无法翻译");
    String result = out.toString().replaceAll("\\s+(?=[，。？！、；：])", "").replaceAll(" {2,}", " ").trim();
    return new String[] {result, chinese ? "zh" : "en", chinese ? "en" : "zh"};
  }

  // ---- pronunciation scoring from the recording itself ----

  private static Object evaluate(Req r) throws ApiError {
    String word = "";
    Part audio = null;
    for (Part p : Media.multipart(r.header("Content-Type"), r.body)) {
      if (p.name.equals("word") && p.filename.isEmpty()) word = p.text().trim();
      else if (audio == null && p.name.equals("audio")) audio = p;
    }
    if (word.isEmpty()) word = r.str("word");
    if (word.isEmpty()) throw new ApiError(1001, "缺少要评测的单词");
    if (audio == null || audio.data.length <= 1024) throw new ApiError(1001, "录音太短或没有收到录音");
    float[] pcm;
    int rate;
    try {
      Media.Wav wav = Media.readWav(audio.data);
      pcm = wav.samples;
      rate = wav.rate;
    } catch (IllegalArgumentException e) {
      throw new ApiError(1001, "无法读取录音：" + e.getMessage());
    }
    return Media.score(word, syllables(word), pcm, rate);
  }

  // ---- COS: temporary credentials, signed download URLs and the object store ----

  private static Object tempCredential(Store st, Req r) throws ApiError {
    r.user();
    String prefix = r.str("path_prefix").replaceAll("^/+|/+$", "");
    if (prefix.isEmpty()) prefix = "smartdict";
    Credential c = new Credential();
    c.secretId = "AKIDtmp" + st.hex(10);
    c.secretKey = st.hex(20);
    c.sessionToken = st.hex(32);
    c.prefix = prefix;
    c.start = System.currentTimeMillis() / 1000;
    c.end = c.start + 1800;
    st.credentials.put(c.secretId, c);
    JsonObject cos = st.seed.getAsJsonObject("cos");
    return o("bucket", Store.str(cos, "bucket"), "region", Store.str(cos, "region"), "startTime", c.start,
      "expiredTime", c.end, "expiration", Store.isoUtc(c.end * 1000),
      "credentials", o("secretId", c.secretId, "secretKey", c.secretKey, "sessionToken", c.sessionToken,
        "tmpSecretId", c.secretId, "tmpSecretKey", c.secretKey),
      "pathPrefix", prefix, "objectBaseUrl", st.baseUrl + "cos/object/");
  }

  private static Object downloadUrl(Store st, Req r) throws ApiError {
    String key = r.str("key").replaceAll("^/+", "");
    if (key.isEmpty()) throw new ApiError(1001, "缺少对象 key");
    if (!st.cosObjects.containsKey(key)) throw new ApiError(1004, "对象不存在: " + key);
    long start = System.currentTimeMillis() / 1000 - 60, end = start + 60 + 3600;
    String keyTime = start + ";" + end;
    String sig = signature(st.signingKey, keyTime, "get", "/" + key, "");
    String url = st.baseUrl + "cos/object/" + encodePath(key) + "?q-sign-algorithm=sha1&q-ak=" + st.signingId
      + "&q-sign-time=" + start + "%3B" + end + "&q-key-time=" + start + "%3B" + end
      + "&q-header-list=&q-url-param-list=&q-signature=" + sig;
    return o("url", url, "url_list", List.of(url));
  }

  static String encodePath(String key) {
    StringBuilder sb = new StringBuilder();
    for (String seg : key.split("/", -1)) {
      if (sb.length() > 0) sb.append('/');
      sb.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return sb.toString();
  }

  static String encodeValue(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  /** The q-sign (sha1) signature, as the app's CosAuth computes it for uploads. */
  static String signature(String secretKey, String keyTime, String method, String path, String headerLine) {
    String httpString = method + "\n" + path + "\n\n" + headerLine + "\n";
    String toSign = "sha1\n" + keyTime + "\n" + Store.digest("SHA-1", httpString) + "\n";
    return hmac(hmac(secretKey, keyTime), toSign);
  }

  private static String hmac(String key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Store.hexOf(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static long num(String s) {
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static void cosError(HttpExchange ex, int status, String code, String msg) throws IOException {
    // The error body holds only Code and Message, whereas COS error responses also carry Resource
    // and RequestId elements.
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + msg
      + "</Message></Error>\n";
    StubServer.sendBytes(ex, status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
  }

  /** PUT stores an object when its q-sign Authorization checks out; GET/HEAD return it (checking a signature if given). */
  static void serveObject(Store st, HttpExchange ex, String key, byte[] body) throws IOException {
    String method = ex.getRequestMethod().toUpperCase();
    long now = System.currentTimeMillis() / 1000;
    Headers h = ex.getRequestHeaders();
    if (method.equals("PUT")) {
      Map<String, String> a = StubServer.parseForm(String.valueOf(h.getFirst("Authorization")).replace("+", "%2B"));
      Credential c = st.credentials.get(a.getOrDefault("q-ak", ""));
      String keyTime = a.getOrDefault("q-key-time", ""), end = keyTime.replaceAll(".*;", "");
      StringBuilder signed = new StringBuilder();
      for (String name : a.getOrDefault("q-header-list", "").split(";")) {
        String v = name.isEmpty() ? null : h.getFirst(name);
        if (v != null) signed.append(signed.length() > 0 ? "&" : "").append(name.toLowerCase()).append('=').append(encodeValue(v.trim()));
      }
      String sig = a.getOrDefault("q-signature", ""), error = null;
      if (c == null) error = "InvalidAccessKeyId";
      else if (!c.sessionToken.equals(h.getFirst("x-cos-security-token"))) error = "InvalidToken";
      else if (now > num(end) || now > c.end || now < num(keyTime.replaceAll(";.*", "")) - 60) error = "ExpiredToken";
      else if (!key.startsWith(c.prefix + "/")) error = "AccessDenied";
      else if (!sig.equals(signature(c.secretKey, keyTime, "put", "/" + key, signed.toString()))
        && !sig.equals(signature(c.secretKey, keyTime, "put", ex.getRequestURI().getRawPath(), signed.toString()))) {
        error = "SignatureDoesNotMatch";
      }
      if (error != null) {
        cosError(ex, 403, error, "upload refused: " + error);
        return;
      }
      CosObject obj = new CosObject();
      obj.bytes = body;
      obj.contentType = h.getFirst("Content-Type") == null ? "application/octet-stream" : h.getFirst("Content-Type");
      obj.at = System.currentTimeMillis();
      st.cosObjects.put(key, obj);
      // The ETag here is the SHA-1 of the key joined to the store time, unlike COS, where a simple
      // upload's ETag is the MD5 of the object's bytes, so a client comparing it with its own MD5
      // will not get a match.
      ex.getResponseHeaders().set("ETag", "\"" + Store.digest("SHA-1", key + obj.at) + "\"");
      StubServer.sendBytes(ex, 200, "application/xml", new byte[0]);
      return;
    }
    CosObject obj = st.cosObjects.get(key);
    Map<String, String> q = StubServer.parseForm(ex.getRequestURI().getRawQuery());
    String keyTime = q.getOrDefault("q-key-time", "");
    if (!method.equals("GET") && !method.equals("HEAD")) {
      cosError(ex, 405, "MethodNotAllowed", method + " is not supported");
    } else if (obj == null) {
      cosError(ex, 404, "NoSuchKey", "no object " + key);
    } else if (q.containsKey("q-signature") && (!q.getOrDefault("q-ak", "").equals(st.signingId)
      || now > num(keyTime.replaceAll(".*;", "")) || !q.get("q-signature").equals(signature(st.signingKey, keyTime, "get", "/" + key, "")))) {
      cosError(ex, 403, "AccessDenied", "the signed URL is invalid or has expired");
    } else {
      // A Range header is ignored and the whole object always goes back with 200, whereas COS
      // answers a satisfiable range with 206 and only those bytes.
      StubServer.sendBytes(ex, 200, obj.contentType, obj.bytes);
    }
  }
}
