package stubserver;

import com.google.gson.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

/**
 * The stub backend's in-memory state: seeded from /stubserver/seed.json at each start, then changed only by
 * requests. The derived figures (today's sets, streaks, counts) live here so every endpoint computes them the
 * same way.
 */
final class Store {
  static final int APP_ID = 30001;
  static final String[] DAY_KEYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
  static final String[] DAY_LABELS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
  static final String MISTAKE_CODE = "__mistake__";
  static final String FAVORITE_CODE = "__favorite__";

  final String baseUrl;
  final JsonObject seed;
  final SecureRandom random = new SecureRandom();
  private int nextId = 1;

  final Map<Integer, User> users = new LinkedHashMap<>();
  final Map<String, Book> books = new LinkedHashMap<>();
  final Map<Integer, Word> words = new LinkedHashMap<>();
  final Map<String, Word> bySpell = new HashMap<>();
  final Map<String, Session> sessions = new HashMap<>();
  final Map<Integer, Map<String, UserBook>> userBooks = new HashMap<>();
  final Map<Integer, Map<Integer, WordRecord>> records = new HashMap<>();
  final Map<Integer, List<Event>> events = new HashMap<>();
  final Set<String> durationKeys = new HashSet<>();
  final Set<String> unlocked = new HashSet<>();
  final Map<String, Integer> usage = new HashMap<>();
  final List<Article> articles = new ArrayList<>();
  final Map<String, ArticleRecord> articleRecords = new HashMap<>();
  final List<Notification> notifications = new ArrayList<>();
  final List<Buddy> buddies = new ArrayList<>();
  final List<Order> orders = new ArrayList<>();
  final List<JsonObject> feedback = new ArrayList<>();
  final List<JsonObject> advancedReports = new ArrayList<>();
  final Map<String, String[]> phoneCodes = new HashMap<>();
  final Map<String, CosObject> cosObjects = new HashMap<>();
  final Map<String, Credential> credentials = new HashMap<>();
  final Map<String, byte[]> media = new HashMap<>();
  final String signingId;
  final String signingKey;

  /** Users, books, words and articles are read from the seed by field name. */
  static final class User {
    int id, vipLevel, vipSource, dailyGoal;
    String account = "", username = "", phone = "", wechatCode = "", nickName = "", avatarUrl = "", password = "";
    String vipExpireTime = "";
    transient String salt = "", passwordHash = "", deviceToken = "";
    final transient Settings settings = new Settings();
  }

  static final class Settings {
    int dailyGoal = 30;
    String dailyGoalMode = "uniform";
    final Map<String, Integer> dailyGoals = new LinkedHashMap<>();
    String reminderMorning = "08:00", reminderEvening = "21:30";
    boolean autoAdvanceOnSpell, showEnDefs = true, reminderSubscribed;
    int mistakeAutoThreshold = 3;
  }

  static final class Session {
    int userId;
    long expiresAt;
  }

  static final class Book {
    int id;
    String code, name, subtitle, level, category, coverTheme, coverMain, coverSub, coverTag, scoreRange;
    List<String> words = new ArrayList<>();
    JsonArray audience = new JsonArray(), related = new JsonArray();
    final transient List<Integer> wordIds = new ArrayList<>();
    final transient Map<Integer, Integer> sortOf = new HashMap<>();
  }

  static final class Word {
    transient int id;
    String spell, uk, us;
    List<String> zhDefs = new ArrayList<>(), enDefs = new ArrayList<>();
    Example example = new Example();
    JsonObject advanced;
  }

  static final class Example {
    String en = "", zh = "", highlight;
  }

  static final class UserBook {
    String code, status = "learning";
    boolean current;
    int cursor;
  }

  static final class WordRecord {
    int id, userId, wordId, encounterCount, correctCount, wrongCount, reps, intervalDays;
    boolean mastered, favorite;
    long masteredAt, favoriteAt, learnedAt, lastSeenAt;
    double ef = 2.5;
    LocalDate nextReview, lastStudied;
  }

  /** One study act: kind is learn, review, mastered or time (seconds spent); result 1 correct, -1 wrong, 0 none. */
  static final class Event {
    int wordId, result, seconds;
    String bookCode, kind;
    LocalDate date;
    long at;
  }

  static final class Article {
    int id, duration;
    boolean featured;
    String title, icon, iconBg, bgClass, tagText, tagBg, tagColor, descLine1, descLine2, content, contentUrl;
    String source, copyrightDesc, createdAt;
  }

  static final class ArticleRecord {
    boolean read;
    long readAt;
    int readDurationSec;
    double rating;
  }

  static final class Notification {
    int id, userId;
    String type, title, content;
    boolean read;
    long at;
  }

  static final class Buddy {
    int id, fromUserId, toUserId, status;
    long createdAt, acceptedAt;
    String note = "";
    boolean subscribedByFrom, subscribedByTo;
  }

  static final class Order {
    int id, userId, amountCents;
    String planId, planTitle, payStatus, outTradeNo;
    long createdAt, paidAt;
  }

  static final class CosObject {
    byte[] bytes;
    String contentType;
    long at;
  }

  static final class Credential {
    String secretId, secretKey, sessionToken, prefix;
    long start, end;
  }

  Store(String baseUrl) {
    this.baseUrl = baseUrl;
    this.seed = loadSeed();
    this.signingId = "AKIDstub" + hex(8);
    this.signingKey = hex(20);
    Gson gson = StubServer.GSON;
    long now = System.currentTimeMillis();
    for (JsonElement e : seed.getAsJsonArray("users")) {
      User u = gson.fromJson(e, User.class);
      u.settings.dailyGoal = u.dailyGoal > 0 ? u.dailyGoal : 30;
      setPassword(u, u.password);
      u.password = "";
      addUser(u);
      nextId = Math.max(nextId, u.id + 1);
    }
    for (JsonElement e : seed.getAsJsonArray("words")) {
      Word w = gson.fromJson(e, Word.class);
      w.id = words.size() + 1;
      if (w.us == null) w.us = w.uk;
      if (w.example.highlight == null) w.example.highlight = findHighlight(w.example.en, w.spell);
      words.put(w.id, w);
      bySpell.put(w.spell.toLowerCase(), w);
    }
    for (JsonElement e : seed.getAsJsonArray("books")) {
      Book b = gson.fromJson(e, Book.class);
      for (String spell : b.words) {
        Word w = bySpell.get(spell.toLowerCase());
        if (w == null) throw new IllegalStateException("seed book " + b.code + " names unknown word " + spell);
        b.wordIds.add(w.id);
        b.sortOf.put(w.id, b.wordIds.size());
      }
      books.put(b.code, b);
    }
    for (JsonElement e : seed.getAsJsonArray("articles")) articles.add(gson.fromJson(e, Article.class));
    for (JsonElement e : seed.getAsJsonArray("notifications")) {
      JsonObject o = e.getAsJsonObject();
      for (User u : users.values()) {
        if (o.get("userId").getAsInt() == 0 || o.get("userId").getAsInt() == u.id) {
          notify(u.id, str(o, "type"), str(o, "title"), str(o, "content"), now - o.get("minutesAgo").getAsLong() * 60_000L);
        }
      }
    }
    for (JsonElement e : seed.getAsJsonArray("orders")) {
      JsonObject o = e.getAsJsonObject();
      JsonObject plan = plan(str(o, "planId"));
      Order ord = new Order();
      ord.id = nextId();
      ord.userId = o.get("userId").getAsInt();
      ord.planId = str(plan, "planId");
      ord.planTitle = str(plan, "title");
      ord.amountCents = plan.get("amountCents").getAsInt();
      ord.payStatus = str(o, "payStatus");
      ord.createdAt = now - o.get("hoursAgo").getAsLong() * 3_600_000L;
      ord.outTradeNo = tradeNo(ord.createdAt);
      orders.add(ord);
    }
    Media.generate(this);
  }

  private static JsonObject loadSeed() {
    try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
      if (in == null) throw new IllegalStateException("/stubserver/seed.json is not on the class path");
      return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (IOException e) {
      throw new IllegalStateException("cannot read seed.json", e);
    }
  }

  static String str(JsonObject o, String key) {
    JsonElement e = o == null ? null : o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  int nextId() {
    return nextId++;
  }

  String hex(int bytes) {
    byte[] b = new byte[bytes];
    random.nextBytes(b);
    return hexOf(b);
  }

  static String hexOf(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte x : bytes) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  static String digest(String algorithm, String s) {
    try {
      return hexOf(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  void setPassword(User u, String password) {
    u.salt = hex(8);
    u.passwordHash = password.isEmpty() ? "" : digest("SHA-256", u.salt + ":" + password);
  }

  boolean checkPassword(User u, String password) {
    return !u.passwordHash.isEmpty() && u.passwordHash.equals(digest("SHA-256", u.salt + ":" + password));
  }

  void addUser(User u) {
    for (String k : DAY_KEYS) u.settings.dailyGoals.put(k, u.settings.dailyGoal);
    users.put(u.id, u);
  }

  String tradeNo(long at) {
    return "SD" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC))
      + String.format("%04d", random.nextInt(10000));
  }

  JsonObject plan(String planId) {
    for (JsonElement e : seed.getAsJsonArray("plans")) {
      if (str(e.getAsJsonObject(), "planId").equals(planId)) return e.getAsJsonObject();
    }
    return null;
  }

  int quota(String name) {
    return seed.getAsJsonObject("quotas").get(name).getAsInt();
  }

  /** A relative URL from the seed ("media/x.mp3") is served by this server; absolute ones pass through. */
  String url(String u) {
    if (u == null || u.isEmpty()) return "";
    return u.contains("://") ? u : baseUrl + (u.startsWith("/") ? u.substring(1) : u);
  }

  static String findHighlight(String sentence, String spell) {
    String stem = spell.length() > 4 ? spell.substring(0, spell.length() - 1) : spell;
    for (String tok : sentence.split("[^A-Za-z-]+")) {
      if (tok.toLowerCase().startsWith(stem.toLowerCase())) return tok;
    }
    return spell;
  }

  Notification notify(int userId, String type, String title, String content, long at) {
    Notification n = new Notification();
    n.id = nextId();
    n.userId = userId;
    n.type = type;
    n.title = title;
    n.content = content;
    n.at = at;
    notifications.add(n);
    return n;
  }

  // ---- per-user state ----

  Map<String, UserBook> userBooks(int uid) {
    return userBooks.computeIfAbsent(uid, k -> new LinkedHashMap<>());
  }

  UserBook currentBook(int uid) {
    for (UserBook ub : userBooks(uid).values()) if (ub.current) return ub;
    return null;
  }

  Map<Integer, WordRecord> records(int uid) {
    return records.computeIfAbsent(uid, k -> new LinkedHashMap<>());
  }

  WordRecord record(int uid, int wordId) {
    return records(uid).get(wordId);
  }

  /** The user's record of a word, or a blank one (not stored) when there is none. */
  WordRecord recordOrBlank(int uid, int wordId) {
    WordRecord r = record(uid, wordId);
    return r != null ? r : new WordRecord();
  }

  WordRecord recordFor(int uid, int wordId) {
    return records(uid).computeIfAbsent(wordId, k -> {
      WordRecord r = new WordRecord();
      r.id = nextId();
      r.userId = uid;
      r.wordId = wordId;
      return r;
    });
  }

  List<Event> events(int uid) {
    return events.computeIfAbsent(uid, k -> new ArrayList<>());
  }

  Event addEvent(int uid, int wordId, String bookCode, String kind, int result, LocalDate date) {
    Event e = new Event();
    e.wordId = wordId;
    e.bookCode = bookCode == null ? "" : bookCode;
    e.kind = kind;
    e.result = result;
    e.date = date;
    e.at = System.currentTimeMillis();
    events(uid).add(e);
    return e;
  }

  /** Words first learned or mastered on a day: the figure the weekly chart and the daily goal use. */
  Set<Integer> learnedOn(int uid, LocalDate d) {
    Set<Integer> s = new HashSet<>();
    for (Event e : events(uid)) if (e.date.equals(d) && (e.kind.equals("learn") || e.kind.equals("mastered"))) s.add(e.wordId);
    return s;
  }

  Set<Integer> reviewedOn(int uid, LocalDate d) {
    Set<Integer> s = new HashSet<>();
    for (Event e : events(uid)) if (e.date.equals(d) && e.kind.equals("review")) s.add(e.wordId);
    return s;
  }

  int secondsOn(int uid, LocalDate d) {
    int sum = 0;
    for (Event e : events(uid)) if (e.date.equals(d)) sum += e.seconds;
    return sum;
  }

  Set<LocalDate> studyDates(int uid) {
    Set<LocalDate> s = new HashSet<>();
    for (Event e : events(uid)) s.add(e.date);
    return s;
  }

  /** Consecutive study days ending today, or ending yesterday while today has no study yet. */
  int streak(int uid, LocalDate today) {
    Set<LocalDate> dates = studyDates(uid);
    LocalDate d = dates.contains(today) ? today : today.minusDays(1);
    int n = 0;
    while (dates.contains(d)) {
      n++;
      d = d.minusDays(1);
    }
    return n;
  }

  int goalFor(User u, LocalDate d) {
    Settings s = u.settings;
    if (s.dailyGoalMode.equals("weekday")) {
      Integer g = s.dailyGoals.get(DAY_KEYS[d.getDayOfWeek().getValue() - 1]);
      if (g != null && g > 0) return g;
    }
    return s.dailyGoal;
  }

  /** Repeated mistakes put a word in the mistake book until it is mastered. */
  boolean isMistake(User u, WordRecord r) {
    return r != null && !r.mastered && r.wrongCount >= u.settings.mistakeAutoThreshold;
  }

  boolean isDue(WordRecord r, LocalDate today) {
    return r.learnedAt > 0 && !r.mastered && r.nextReview != null && !r.nextReview.isAfter(today);
  }

  List<WordRecord> dueRecords(int uid, LocalDate today) {
    List<WordRecord> out = new ArrayList<>();
    for (WordRecord r : records(uid).values()) if (isDue(r, today)) out.add(r);
    out.sort((a, b) -> a.nextReview.equals(b.nextReview) ? Long.compare(a.lastSeenAt, b.lastSeenAt)
      : a.nextReview.compareTo(b.nextReview));
    return out;
  }

  int totalLearned(int uid) {
    int n = 0;
    for (WordRecord r : records(uid).values()) if (r.learnedAt > 0) n++;
    return n;
  }

  double correctRate(int uid) {
    int ok = 0, all = 0;
    for (WordRecord r : records(uid).values()) {
      ok += r.correctCount;
      all += r.correctCount + r.wrongCount;
    }
    return all == 0 ? 0 : Math.round(ok * 1000.0 / all) / 1000.0;
  }

  /** VIP counts only from what the user record says; nothing in this server ever raises it. */
  boolean vipActive(User u, LocalDate today) {
    if (u.vipLevel == 3 || u.vipLevel == 4) return true;
    if (u.vipLevel != 1 && u.vipLevel != 2 || u.vipExpireTime.isEmpty()) return false;
    try {
      return !LocalDate.parse(u.vipExpireTime.substring(0, 10)).isBefore(today);
    } catch (RuntimeException e) {
      return false;
    }
  }

  int usage(String kind, int uid, LocalDate d) {
    return usage.getOrDefault(kind + ":" + uid + ":" + d, 0);
  }

  void use(String kind, int uid, LocalDate d) {
    usage.merge(kind + ":" + uid + ":" + d, 1, Integer::sum);
  }

  String bookStatus(int uid, Book b) {
    UserBook ub = userBooks(uid).get(b.code);
    if (ub == null) return "not-started";
    if (!ub.status.equals("stopped") && masteredIn(uid, b) == b.wordIds.size()) return "completed";
    return ub.status;
  }

  int learnedIn(int uid, Book b) {
    int n = 0;
    for (int id : b.wordIds) {
      WordRecord r = record(uid, id);
      if (r != null && (r.learnedAt > 0 || r.mastered)) n++;
    }
    return n;
  }

  int masteredIn(int uid, Book b) {
    int n = 0;
    for (int id : b.wordIds) {
      WordRecord r = record(uid, id);
      if (r != null && r.mastered) n++;
    }
    return n;
  }

  /** The book a word is shown under: the user's current book when it holds the word, else the first that does. */
  Book bookOf(int uid, int wordId) {
    UserBook cur = uid > 0 ? currentBook(uid) : null;
    if (cur != null && books.get(cur.code).sortOf.containsKey(wordId)) return books.get(cur.code);
    for (Book b : books.values()) if (b.sortOf.containsKey(wordId)) return b;
    return null;
  }

  // ---- time formatting ----

  static String iso(long ms, ZoneId zone) {
    if (ms <= 0) return "";
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(Instant.ofEpochMilli(ms).atZone(zone));
  }

  static String isoUtc(long ms) {
    return ms <= 0 ? "" : Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
  }

  static LocalDate dateOf(long ms, ZoneId zone) {
    return Instant.ofEpochMilli(ms).atZone(zone).toLocalDate();
  }

  static String dayKey(LocalDate d) {
    return DAY_KEYS[d.getDayOfWeek().getValue() - 1];
  }

  static String dayLabel(LocalDate d) {
    return DAY_LABELS[d.getDayOfWeek().getValue() - 1];
  }
}
