package stubserver;

import static stubserver.StubServer.o;

import com.google.gson.*;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import stubserver.Store.*;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.In;
import stubserver.StubServer.Req;

/** Books, study batches, word records and everything computed from them (home summary, report, search). */
final class StudyApi {
  private static final Map<String, String> THEME_COLORS = Map.of("cover-violet", "#8B5CF6", "cover-green",
    "#22C55E", "cover-orange", "#F97316", "cover-blue", "#3B82F6", "cover-pink", "#EC4899");


  static void register(StubServer s, Store st) {
    s.on("smartDictBook/getSmartDictBookListForMiniApp", r -> bookList(st, r));
    s.on("smartDictBook/getPlatformBookDetailForMiniApp", r -> bookDetail(st, r));
    s.on("smartDictUserBook/myWordBooksForMiniApp", r -> myBooks(st, r.user(), r.today));
    s.on("smartDictUserBook/setCurrentPlatformBook", r -> setCurrent(st, r));
    s.on("smartDictUserBook/stopCurrentPlatformBook", r -> stopBook(st, r));
    s.on("smartDictUserBook/resetPlatformBookProgress", r -> resetBook(st, r));
    s.on("smartDictWord/getStudyWordBatchForMiniApp", r -> studyBatch(st, r));
    s.on("smartDictWord/getReviewDueWordBatchForMiniApp", r -> reviewBatch(st, r));
    s.on("smartDictWord/getWordDetailForMiniApp", r -> wordDetail(st, r));
    s.on("smartDictWord/getSmartDictWordListForMiniApp", r -> wordList(st, r));
    s.on("smartDictWord/searchForMiniApp", r -> search(st, r));
    s.on("smartDictWord/searchDeepSeekResult", r -> searchFollowUp(st, r));
    s.on("smartDictWordRecord/recordStudy", r -> recordStudy(st, r));
    s.on("smartDictWordRecord/markMastered", r -> markMastered(st, r.user(), r, r.today));
    s.on("smartDictWordRecord/markMasteredBatch", r -> markMasteredBatch(st, r));
    s.on("smartDictWordRecord/toggleFavorite", r -> toggleFavorite(st, r));
    s.on("smartDictWordRecord/reportStudyDuration", r -> reportDurations(st, r, false));
    s.on("smartDictWordRecord/reportStudyDurationBatch", r -> reportDurations(st, r, true));
    s.on("smartDictWordRecord/homeSummaryForMiniApp", r -> homeSummary(st, r.user(), r.today));
    s.on("smartDictWordRecord/studyReportForMiniApp", r -> studyReport(st, r));
    s.on("smartDictWordRecord/listForMiniApp", r -> recordList(st, r));
  }

  static Word word(Store st, Integer id) throws ApiError {
    Word w = id == null ? null : st.words.get(id);
    if (w == null) throw new ApiError(1004, "单词不存在: " + id);
    return w;
  }

  static Book book(Store st, String code) throws ApiError {
    Book b = st.books.get(code);
    if (b == null) throw new ApiError(1004, code.isEmpty() ? "缺少词书 code" : "词书不存在: " + code);
    return b;
  }

  // ---- books ----

  private static Map<String, Object> bookRow(Store st, int uid, Book b) {
    String status = st.bookStatus(uid, b);
    int learned = st.learnedIn(uid, b);
    UserBook ub = st.userBooks(uid).get(b.code);
    return o("id", b.id, "code", b.code, "name", b.name, "subtitle", b.subtitle, "coverMain", b.coverMain,
      "coverSub", b.coverSub, "coverTheme", b.coverTheme, "cover", b.coverTheme, "total", b.wordIds.size(),
      "status", status, "isCurrent", ub != null && ub.current,
      "dataFromOtherBooks", status.equals("not-started") && learned > 0, "learned", learned,
      "percent", percent(st.masteredIn(uid, b), b.wordIds.size()));
  }

  static double percent(int part, int total) {
    return total == 0 ? 0 : Math.round(part * 1000.0 / total) / 10.0;
  }

  private static Object bookList(Store st, Req r) {
    User u = r.userOrNull();
    int uid = u == null ? 0 : u.id;
    List<Object> rows = new ArrayList<>();
    for (Book b : AccountApi.page(new ArrayList<>(st.books.values()), r.page(), r.pageSize(50))) {
      rows.add(bookRow(st, uid, b));
    }
    return o("list", rows, "total", st.books.size(), "page", r.page(), "pageSize", r.pageSize(50));
  }

  private static Object bookDetail(Store st, Req r) throws ApiError {
    Book b = book(st, r.str("code"));
    User u = r.userOrNull();
    int uid = u == null ? 0 : u.id;
    int total = b.wordIds.size();
    int learned = st.learnedIn(uid, b), mastered = st.masteredIn(uid, b);
    int ok = 0, all = 0, errorWords = 0, encounters = 0, seen = 0;
    for (int id : b.wordIds) {
      WordRecord rec = st.record(uid, id);
      if (rec == null) continue;
      ok += rec.correctCount;
      all += rec.correctCount + rec.wrongCount;
      if (rec.wrongCount > 0) errorWords++;
      if (rec.learnedAt > 0) {
        encounters += rec.encounterCount;
        seen++;
      }
    }
    Set<LocalDate> days = new HashSet<>();
    Set<String> learnedByDay = new HashSet<>();
    for (Event e : st.events(uid)) {
      if (!e.bookCode.equals(b.code)) continue;
      days.add(e.date);
      if (!e.kind.equals("review")) learnedByDay.add(e.date + ":" + e.wordId);
    }
    int goal = u == null ? 30 : st.goalFor(u, r.today);
    int todo = total - learned;
    List<Object> coverage = new ArrayList<>();
    Set<Integer> shared = new HashSet<>();
    for (Book other : st.books.values()) {
      if (other == b) continue;
      int n = 0;
      for (int id : b.wordIds) {
        if (other.sortOf.containsKey(id)) {
          n++;
          shared.add(id);
        }
      }
      if (n > 0) {
        coverage.add(o("label", "与" + other.coverMain + "重合", "percent", Math.round(n * 100f / total),
          "color", THEME_COLORS.getOrDefault(other.coverTheme, "#94A3B8")));
      }
    }
    coverage.add(0, o("label", "本书独有", "percent", Math.round((total - shared.size()) * 100f / total),
      "color", THEME_COLORS.getOrDefault(b.coverTheme, "#94A3B8")));
    List<Object> related = new ArrayList<>();
    for (JsonElement e : b.related) {
      Book rb = st.books.get(Store.str(e.getAsJsonObject(), "code"));
      if (rb == null) continue;
      related.add(o("id", rb.id, "code", rb.code, "name", rb.name, "total", rb.wordIds.size(),
        "cover", rb.coverTheme, "coverMain", rb.coverMain, "coverSub", rb.coverSub,
        "relation", Store.str(e.getAsJsonObject(), "relation"), "status", st.bookStatus(uid, rb)));
    }
    JsonArray compact = new JsonArray();
    for (int i = 0; i < Math.min(2, b.audience.size()); i++) compact.add(b.audience.get(i));
    int learners = 0;
    for (Map<String, UserBook> m : st.userBooks.values()) if (m.containsKey(b.code)) learners++;
    String status = st.bookStatus(uid, b);
    UserBook ub = st.userBooks(uid).get(b.code);
    return o("id", b.id, "code", b.code, "name", b.name, "level", b.level, "category", b.category,
      "total", total, "cover", b.coverTheme, "coverMain", b.coverMain, "coverSub", b.coverSub,
      "coverTag", b.coverTag, "scoreRange", b.scoreRange,
      "estimatedDays", todo == 0 ? "已全部学过" : "约 " + ((todo + goal - 1) / goal) + " 天",
      "learnerCount", learners, "status", status, "isCurrent", ub != null && ub.current,
      "dataFromOtherBooks", status.equals("not-started") && learned > 0, "learned", learned,
      "mastered", mastered, "learning", learned - mastered, "todo", todo, "percent", percent(mastered, total),
      "studiedDays", days.size(), "dailyAvg", days.isEmpty() ? 0 : Math.round((float) learnedByDay.size() / days.size()),
      "accuracy", all == 0 ? 0 : Math.round(ok * 100f / all),
      "reviewAvg", seen == 0 ? 0.0 : Math.round(encounters * 10.0 / seen) / 10.0, "errorWords", errorWords,
      "audience", b.audience, "audienceCompact", compact, "audienceMore", b.audience.size() - compact.size(),
      "coverage", coverage, "related", related);
  }

  static Object myBooks(Store st, User u, LocalDate today) {
    UserBook cur = st.currentBook(u.id);
    Map<String, Object> current;
    if (cur == null) {
      current = o("bookCode", "", "name", "", "subtitle", "", "total", 0, "masteredCount", 0, "progress", 0.0,
        "coverMain", "", "coverSub", "", "coverTheme", "");
    } else {
      Book b = st.books.get(cur.code);
      int m = st.masteredIn(u.id, b);
      current = o("bookCode", b.code, "name", b.name, "subtitle", b.subtitle, "total", b.wordIds.size(),
        "masteredCount", m, "progress", Math.round(m * 10000.0 / b.wordIds.size()) / 10000.0,
        "coverMain", b.coverMain, "coverSub", b.coverSub, "coverTheme", b.coverTheme);
    }
    int[] c = counts(st, u);
    return o("currentPlatform", current, "systemBooks", List.of(
        o("bookType", "system_mistake", "code", Store.MISTAKE_CODE, "name", "易错词", "wordCount", c[0]),
        o("bookType", "system_favorite", "code", Store.FAVORITE_CODE, "name", "我的收藏", "wordCount", c[1])),
      "customBooks", List.of(), "reviewDueCount", st.dueRecords(u.id, today).size());
  }

  /** mistake, favorite and mastered counts, shared by the book shelf, the home summary and the lists. */
  static int[] counts(Store st, User u) {
    int[] c = new int[3];
    for (WordRecord rec : st.records(u.id).values()) {
      if (st.isMistake(u, rec)) c[0]++;
      if (rec.favorite) c[1]++;
      if (rec.mastered) c[2]++;
    }
    return c;
  }

  private static Object setCurrent(Store st, Req r) throws ApiError {
    User u = r.user();
    Book b = book(st, r.str("bookCode"));
    for (UserBook ub : st.userBooks(u.id).values()) ub.current = false;
    UserBook ub = st.userBooks(u.id).computeIfAbsent(b.code, k -> new UserBook());
    ub.code = b.code;
    ub.status = "learning";
    ub.current = true;
    return null;
  }

  private static Object stopBook(Store st, Req r) throws ApiError {
    User u = r.user();
    Book b = book(st, r.str("bookCode"));
    UserBook ub = st.userBooks(u.id).get(b.code);
    if (ub == null) throw new ApiError(1009, "还没有开始学习这本词书");
    ub.status = "stopped";
    ub.current = false;
    return null;
  }

  /** Forgets the user's progress on the book: its cursor, and the learning state of its words (favorites stay). */
  private static Object resetBook(Store st, Req r) throws ApiError {
    User u = r.user();
    Book b = book(st, r.str("bookCode"));
    st.userBooks(u.id).remove(b.code);
    for (int id : b.wordIds) {
      WordRecord rec = st.record(u.id, id);
      if (rec == null) continue;
      if (!rec.favorite) {
        st.records(u.id).remove(id);
        continue;
      }
      rec.encounterCount = rec.correctCount = rec.wrongCount = rec.reps = rec.intervalDays = 0;
      rec.mastered = false;
      rec.masteredAt = rec.learnedAt = rec.lastSeenAt = 0;
      rec.ef = 2.5;
      rec.nextReview = rec.lastStudied = null;
    }
    return null;
  }

  // ---- word cards ----

  static boolean advancedLocked(Store st, User u, Word w, LocalDate today) {
    return !st.vipActive(u, today) && !st.unlocked.contains(u.id + ":" + w.id);
  }

  static Map<String, Object> card(Store st, User u, Word w, int sortOrder, LocalDate today) {
    WordRecord rec = st.recordOrBlank(u.id, w.id);
    boolean locked = advancedLocked(st, u, w, today);
    boolean studied = st.learnedOn(u.id, today).contains(w.id) || st.reviewedOn(u.id, today).contains(w.id);
    Map<String, Object> review = o("ef", Math.round(rec.ef * 100) / 100.0, "reps", rec.reps,
      "intervalDays", rec.intervalDays,
      "masteredDays", rec.mastered ? (System.currentTimeMillis() - rec.masteredAt) / 86_400_000L : 0,
      "daysSinceLastReview", rec.lastStudied == null ? -1 : ChronoUnit.DAYS.between(rec.lastStudied, today),
      "nextReviewDate", rec.nextReview == null ? "" : rec.nextReview.toString(),
      "difficultyLevel", rec.ef >= 2.5 ? "easy" : rec.ef >= 2.0 ? "medium" : "hard");
    return o("wordId", w.id, "sortOrder", sortOrder, "spell", w.spell, "uk", w.uk, "us", w.us,
      "ukAudioUrl", st.baseUrl + "media/word/" + w.id + "-uk.mp3",
      "usAudioUrl", st.baseUrl + "media/word/" + w.id + "-us.mp3", "userAudioUrl", "",
      "zhDefs", w.zhDefs, "enDefs", w.enDefs, "example", w.example, "advanced", locked ? null : w.advanced,
      "advancedLocked", locked, "advancedEmpty", w.advanced == null, "encounterCount", rec.encounterCount,
      "favorite", rec.favorite, "mastered", rec.mastered, "studiedToday", studied, "review", review);
  }

  /** The fields a batch and a word detail share. */
  private static Map<String, Object> header(Store st, User u, LocalDate today, String code, String name) {
    return o("bookCode", code, "bookName", name, "learnedToday", st.learnedOn(u.id, today).size(),
      "reviewedToday", st.reviewedOn(u.id, today).size(), "vipActive", st.vipActive(u, today),
      "vipLevel", u.vipLevel, "advancedQuotaUsed", st.usage("advanced", u.id, today),
      "advancedQuotaLimit", st.quota("advancedPerDay"), "autoAdvanceOnSpell", u.settings.autoAdvanceOnSpell,
      "showEnDefs", u.settings.showEnDefs);
  }

  private static Map<String, Object> batch(Store st, User u, LocalDate today, String code, String name, int total,
                      int size, boolean hasMore, List<Object> cards) {
    Map<String, Object> h = header(st, u, today, code, name);
    Map<String, Object> m = o("bookCode", code, "bookName", name, "bookTotal", total, "batchSize", size,
      "sessionStart", System.currentTimeMillis(), "hasMore", hasMore);
    h.forEach(m::putIfAbsent);
    m.put("words", cards);
    return m;
  }

  /** Words after startSortOrder (exclusive), or after the user's cursor in the book, skipping mastered ones. */
  private static Object studyBatch(Store st, Req r) throws ApiError {
    User u = r.user();
    String code = r.str("bookCode");
    if (code.isEmpty() && st.currentBook(u.id) != null) code = st.currentBook(u.id).code;
    Book b = book(st, code);
    int size = Math.max(1, Math.min(100, r.integer(10, "batchSize")));
    Integer start = r.intOrNull("startSortOrder");
    UserBook ub = st.userBooks(u.id).get(b.code);
    int from = start != null ? start : ub == null ? 0 : ub.cursor;
    List<Integer> open = new ArrayList<>();
    for (int pass = 0; pass < 2 && open.isEmpty(); pass++) {
      for (int id : b.wordIds) {
        if ((pass == 1 || b.sortOf.get(id) > from) && !st.recordOrBlank(u.id, id).mastered) open.add(id);
      }
      if (start != null) break;
    }
    List<Object> cards = new ArrayList<>();
    for (int id : open.subList(0, Math.min(size, open.size()))) {
      cards.add(card(st, u, st.words.get(id), b.sortOf.get(id), r.today));
    }
    return batch(st, u, r.today, b.code, b.name, b.wordIds.size(), size, open.size() > size, cards);
  }

  private static Object reviewBatch(Store st, Req r) throws ApiError {
    User u = r.user();
    int size = Math.max(1, Math.min(100, r.integer(30, "batchSize")));
    int offset = Math.max(0, r.integer(0, "offset"));
    List<WordRecord> due = st.dueRecords(u.id, r.today);
    List<Object> cards = new ArrayList<>();
    for (WordRecord rec : due.subList(Math.min(offset, due.size()), Math.min(due.size(), offset + size))) {
      Book b = st.bookOf(u.id, rec.wordId);
      cards.add(card(st, u, st.words.get(rec.wordId), b == null ? 0 : b.sortOf.get(rec.wordId), r.today));
    }
    UserBook cur = st.currentBook(u.id);
    return batch(st, u, r.today, cur == null ? "" : cur.code, "今日复习", due.size(), size,
      offset + size < due.size(), cards);
  }

  private static Object wordDetail(Store st, Req r) throws ApiError {
    User u = r.user();
    Word w = word(st, r.intOrNull("wordId"));
    Book b = st.bookOf(u.id, w.id);
    Map<String, Object> m = header(st, u, r.today, b == null ? "" : b.code, b == null ? "" : b.name);
    m.put("word", card(st, u, w, b == null ? 0 : b.sortOf.get(w.id), r.today));
    return m;
  }

  private static Object wordList(Store st, Req r) throws ApiError {
    User u = r.userOrNull();
    int uid = u == null ? 0 : u.id;
    Book b = book(st, r.str("book"));
    String kw = r.str("keyword").toLowerCase();
    List<Word> ws = new ArrayList<>();
    for (int id : b.wordIds) {
      Word w = st.words.get(id);
      if (kw.isEmpty() || w.spell.toLowerCase().contains(kw) || String.join("；", w.zhDefs).contains(kw)) ws.add(w);
    }
    if (r.str("sortMode").equals("alpha")) ws.sort(Comparator.comparing(w -> w.spell.toLowerCase()));
    int size = r.pageSize(200);
    List<Object> list = new ArrayList<>();
    for (Word w : AccountApi.page(ws, r.page(), size)) {
      WordRecord rec = st.recordOrBlank(uid, w.id);
      list.add(o("id", w.id, "spell", w.spell, "zhDefs", StubServer.GSON.toJson(w.zhDefs),
        "encounterCount", rec.encounterCount, "favorite", rec.favorite, "mastered", rec.mastered));
    }
    return o("list", list, "total", ws.size(), "page", r.page(), "pageSize", size);
  }

  // ---- study records ----

  private static Map<String, Object> action(Store st, User u, WordRecord rec, LocalDate today) {
    return o("record", o("id", rec.id, "wordId", rec.wordId, "encounterCount", rec.encounterCount,
        "correctCount", rec.correctCount, "wrongCount", rec.wrongCount, "mastered", rec.mastered,
        "favorite", rec.favorite),
      "learnedToday", st.learnedOn(u.id, today).size(), "reviewedToday", st.reviewedOn(u.id, today).size());
  }

  /** SM-2 with quality 4 for a correct answer and 2 for a wrong one. */
  static void sm2(WordRecord rec, boolean correct, LocalDate today) {
    int q = correct ? 4 : 2;
    if (q < 3) {
      rec.reps = 0;
      rec.intervalDays = 1;
    } else {
      rec.reps++;
      rec.intervalDays = rec.reps == 1 ? 1 : rec.reps == 2 ? 6 : (int) Math.round(rec.intervalDays * rec.ef);
    }
    rec.ef = Math.max(1.3, rec.ef + 0.1 - (5 - q) * (0.08 + (5 - q) * 0.02));
    rec.nextReview = today.plusDays(rec.intervalDays);
  }

  private static void advanceCursor(Store st, int uid, String code, Integer sortOrder, int wordId) {
    Book b = st.books.get(code);
    if (b == null || !b.sortOf.containsKey(wordId)) return;
    UserBook ub = st.userBooks(uid).computeIfAbsent(code, k -> {
      UserBook x = new UserBook();
      x.code = code;
      return x;
    });
    int so = sortOrder != null && sortOrder > 0 ? sortOrder : b.sortOf.get(wordId);
    ub.cursor = Math.max(ub.cursor, Math.min(so, b.wordIds.size()));
  }

  private static Object recordStudy(Store st, Req r) throws ApiError {
    User u = r.user();
    Word w = word(st, r.intOrNull("wordId"));
    String res = r.str("result").toLowerCase();
    int result = res.equals("correct") ? 1 : res.equals("wrong") ? -1 : 0;
    boolean review = Boolean.TRUE.equals(r.boolOrNull("review"));
    WordRecord rec = st.recordFor(u.id, w.id);
    long now = System.currentTimeMillis();
    boolean wasLearned = rec.learnedAt > 0;
    rec.encounterCount++;
    if (result > 0) rec.correctCount++;
    if (result < 0) rec.wrongCount++;
    if (!wasLearned) rec.learnedAt = now;
    rec.lastSeenAt = now;
    if (result != 0) sm2(rec, result > 0, r.today);
    else if (rec.nextReview == null) rec.nextReview = r.today.plusDays(1);
    rec.lastStudied = r.today;
    String code = r.str("bookCode");
    st.addEvent(u.id, w.id, code, review && wasLearned ? "review" : "learn", result, r.today);
    if (!code.isEmpty()) advanceCursor(st, u.id, code, r.intOrNull("sortOrder"), w.id);
    return action(st, u, rec, r.today);
  }

  static Object markMastered(Store st, User u, In item, LocalDate today) throws ApiError {
    Word w = word(st, item.intOrNull("wordId"));
    Boolean value = item.boolOrNull("value");
    WordRecord rec = st.recordFor(u.id, w.id);
    long now = System.currentTimeMillis();
    String code = item.str("bookCode");
    if (value == null || value) {
      if (!rec.mastered) {
        rec.mastered = true;
        rec.masteredAt = now;
        st.addEvent(u.id, w.id, code, "mastered", 0, today);
      }
      if (rec.learnedAt == 0) rec.learnedAt = now;
      rec.lastSeenAt = now;
      rec.lastStudied = today;
      if (!code.isEmpty()) advanceCursor(st, u.id, code, item.intOrNull("sortOrder"), w.id);
    } else {
      rec.mastered = false;
      rec.masteredAt = 0;
      if (rec.nextReview == null || rec.nextReview.isAfter(today.plusDays(1))) rec.nextReview = today.plusDays(1);
    }
    return action(st, u, rec, today);
  }

  private static Object markMasteredBatch(Store st, Req r) throws ApiError {
    User u = r.user();
    List<In> items = r.items("items");
    if (items.isEmpty()) throw new ApiError(1001, "缺少 items");
    for (In item : items) word(st, item.intOrNull("wordId"));
    for (In item : items) markMastered(st, u, item, r.today);
    return null;
  }

  private static Object toggleFavorite(Store st, Req r) throws ApiError {
    User u = r.user();
    Word w = word(st, r.intOrNull("wordId"));
    WordRecord rec = st.recordFor(u.id, w.id);
    Boolean value = r.boolOrNull("value");
    rec.favorite = value == null ? !rec.favorite : value;
    rec.favoriteAt = rec.favorite ? System.currentTimeMillis() : 0;
    return o("favorite", rec.favorite);
  }

  /** Each item is a delta in seconds; an idempotencyKey already seen is ignored, so client retries count once. */
  private static Object reportDurations(Store st, Req r, boolean batch) throws ApiError {
    User u = r.user();
    List<In> items = batch ? r.items("items") : List.of(r);
    for (In it : items) {
      String key = it.str("idempotencyKey");
      int sec = Math.min(3600, it.integer(0, "durationSec"));
      if (sec <= 0 || !key.isEmpty() && !st.durationKeys.add(u.id + ":" + key)) continue;
      st.addEvent(u.id, it.integer(0, "wordId"), "", "time", 0, r.today).seconds = sec;
    }
    return null;
  }

  // ---- summaries ----

  static Map<String, Object> homeSummary(Store st, User u, LocalDate today) {
    List<Object> week = new ArrayList<>();
    int weekWords = 0, weekSec = 0;
    for (int i = 6; i >= 0; i--) {
      LocalDate d = today.minusDays(i);
      int v = st.learnedOn(u.id, d).size();
      weekWords += v;
      weekSec += st.secondsOn(u.id, d);
      week.add(o("date", d.toString(), "day", Store.dayKey(d), "label", i == 0 ? "今天" : Store.dayLabel(d),
        "value", v, "today", i == 0));
    }
    List<WordRecord> recent = new ArrayList<>();
    for (WordRecord rec : st.records(u.id).values()) if (rec.lastSeenAt > 0) recent.add(rec);
    recent.sort(Comparator.comparingLong((WordRecord x) -> x.lastSeenAt).reversed());
    List<Object> recentWords = new ArrayList<>();
    for (WordRecord rec : recent.subList(0, Math.min(8, recent.size()))) {
      Word w = st.words.get(rec.wordId);
      recentWords.add(o("wordId", w.id, "spell", w.spell, "meaning", w.zhDefs.get(0)));
    }
    int[] c = counts(st, u);
    return o("weeklyStats", week, "weekWordsTotal", weekWords, "weekDurationMin", weekSec / 60,
      "mistakeCount", c[0], "favoriteCount", c[1], "masteredCount", c[2], "customWordCount", 0,
      "studyDaysCount", st.studyDates(u.id).size(), "totalWordsLearned", st.totalLearned(u.id),
      "streakDays", st.streak(u.id, today), "recentWords", recentWords, "nextWord", nextWord(st, u),
      "pronEvalMaxRecords", st.seed.get("pronEvalMaxRecords").getAsInt(),
      "reviewDueCount", st.dueRecords(u.id, today).size());
  }

  private static Object nextWord(Store st, User u) {
    UserBook cur = st.currentBook(u.id);
    if (cur == null) return null;
    Book b = st.books.get(cur.code);
    Word pick = null;
    for (int pass = 0; pass < 2 && pick == null; pass++) {
      for (int id : b.wordIds) {
        if ((pass == 1 || b.sortOf.get(id) > cur.cursor) && !st.recordOrBlank(u.id, id).mastered) {
          pick = st.words.get(id);
          break;
        }
      }
    }
    if (pick == null) return null;
    return o("wordId", pick.id, "bookCode", b.code, "bookName", b.name, "spell", pick.spell, "uk", pick.uk,
      "us", pick.us, "meaning", pick.zhDefs.get(0));
  }

  private static Object studyReport(Store st, Req r) throws ApiError {
    User u = r.user();
    int n = Math.max(1, Math.min(90, r.integer(30, "days")));
    List<Object> days = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      LocalDate d = r.today.minusDays(i);
      int ok = 0, bad = 0;
      Set<Integer> wrongWords = new HashSet<>();
      Map<String, Integer> bookHits = new LinkedHashMap<>();
      for (Event e : st.events(u.id)) {
        if (!e.date.equals(d)) continue;
        if (e.result > 0) ok++;
        if (e.result < 0) {
          bad++;
          wrongWords.add(e.wordId);
        }
        if (!e.bookCode.isEmpty()) bookHits.merge(e.bookCode, 1, Integer::sum);
      }
      int words = st.learnedOn(u.id, d).size();
      int sec = st.secondsOn(u.id, d);
      if (i > 0 && words == 0 && ok + bad == 0 && sec == 0 && st.reviewedOn(u.id, d).isEmpty()) continue;
      String top = bookHits.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
      Book b = st.books.get(top);
      int goal = st.goalFor(u, d);
      String md = d.getMonthValue() + "月" + d.getDayOfMonth() + "日 " + Store.dayLabel(d);
      days.add(o("date", d.toString(), "dateLabel", i == 0 ? "今天 " + md : i == 1 ? "昨天 " + md : md,
        "bookName", b == null ? "" : b.name, "wordsCount", words, "durationMin", (sec + 30) / 60,
        "accuracyPct", ok + bad == 0 ? 0 : Math.round(ok * 100f / (ok + bad)), "wrongCount", wrongWords.size(),
        "goalPercent", Math.min(100, words * 100 / Math.max(1, goal)), "goalMet", words >= goal));
    }
    return o("days", days);
  }

  /** mode recent|favorite|mistake picks the set, filter new|learning|mastered|wrong narrows it, sortMode time|alpha. */
  private static Object recordList(Store st, Req r) throws ApiError {
    User u = r.user();
    String mode = r.str("mode"), filter = r.str("filter"), sort = r.str("sortMode");
    if (!mode.matches("recent|favorite|mistake")) mode = "";
    if (!filter.matches("new|learning|mastered|wrong")) filter = "all";
    if (!sort.equals("alpha")) sort = "time";
    String code = r.str("bookCode");
    if (code.equals(Store.MISTAKE_CODE)) mode = "mistake";
    if (code.equals(Store.FAVORITE_CODE)) mode = "favorite";
    Book b = st.books.get(code);
    List<Integer> ids = new ArrayList<>();
    if (b != null && mode.isEmpty()) {
      ids.addAll(b.wordIds);
    } else {
      for (WordRecord rec : st.records(u.id).values()) {
        boolean in = mode.equals("favorite") ? rec.favorite : mode.equals("mistake") ? st.isMistake(u, rec)
          : rec.lastSeenAt > 0 || rec.mastered;
        if (in && (b == null || b.sortOf.containsKey(rec.wordId))) ids.add(rec.wordId);
      }
    }
    String kw = r.str("keyword").toLowerCase();
    List<Integer> keep = new ArrayList<>();
    for (int id : ids) {
      WordRecord rec = st.recordOrBlank(u.id, id);
      Word w = st.words.get(id);
      boolean ok = switch (filter) {
        case "new" -> rec.encounterCount == 0 && !rec.mastered;
        case "learning" -> rec.encounterCount > 0 && !rec.mastered;
        case "mastered" -> rec.mastered;
        case "wrong" -> rec.wrongCount > 0;
        default -> true;
      };
      if (ok && (kw.isEmpty() || w.spell.toLowerCase().contains(kw) || w.zhDefs.get(0).contains(kw))) keep.add(id);
    }
    final String m = mode;
    if (sort.equals("alpha")) {
      keep.sort(Comparator.comparing(id -> st.words.get(id).spell.toLowerCase()));
    } else if (b == null || !mode.isEmpty() || !filter.equals("all")) {
      keep.sort(Comparator.comparingLong((Integer id) -> {
        WordRecord rec = st.recordOrBlank(u.id, id);
        return m.equals("favorite") ? rec.favoriteAt : Math.max(rec.lastSeenAt, rec.masteredAt);
      }).reversed());
    }
    int size = r.pageSize(200);
    List<Object> list = new ArrayList<>();
    for (int id : AccountApi.page(keep, r.page(), size)) {
      WordRecord rec = st.recordOrBlank(u.id, id);
      Word w = st.words.get(id);
      list.add(o("id", rec.id, "wordId", id, "spell", w.spell, "shortDef", w.zhDefs.get(0),
        "encounterCount", rec.encounterCount, "wrongCount", rec.wrongCount, "mastered", rec.mastered,
        "favorite", rec.favorite, "learnedAt", Store.iso(rec.learnedAt, r.zone),
        "lastSeenAt", Store.iso(rec.lastSeenAt, r.zone), "favoriteAt", Store.iso(rec.favoriteAt, r.zone)));
    }
    return o("list", list, "total", keep.size(), "page", r.page(), "pageSize", size);
  }

  // ---- search ----

  static Map<String, Object> searchItem(Store st, int uid, Word w) {
    Book main = st.bookOf(uid, w.id);
    UserBook cur = uid > 0 ? st.currentBook(uid) : null;
    List<Object> tags = new ArrayList<>();
    for (Book b : st.books.values()) {
      if (!b.sortOf.containsKey(w.id)) continue;
      tags.add(b == main ? 0 : tags.size(), o("bookCode", b.code, "bookName", b.name, "bookTag", "📖 " + b.coverMain,
        "bookTone", b.coverTheme.replace("cover-", ""), "filterKey", b.code,
        "isCurrent", cur != null && cur.code.equals(b.code)));
    }
    WordRecord rec = st.recordOrBlank(uid, w.id);
    String status = rec.mastered ? "mastered" : rec.learnedAt > 0 ? "learning"
      : rec.favorite ? "favorite" : "new";
    String text = switch (status) {
      case "mastered" -> "✓ 已掌握";
      case "learning" -> "学习中 · 见过 " + rec.encounterCount + " 次";
      case "favorite" -> "♥ 已收藏";
      default -> "★ 新词";
    };
    return o("wordId", w.id, "spell", w.spell, "def", String.join("；", w.zhDefs),
      "bookCode", main == null ? "" : main.code, "bookTag", main == null ? "" : "📖 " + main.coverMain,
      "bookTone", main == null ? "" : main.coverTheme.replace("cover-", ""),
      "filterKey", main == null ? "" : main.code, "bookTags", tags, "status", status, "statusText", text);
  }

  private static Object search(Store st, Req r) {
    User u = r.userOrNull();
    int uid = u == null ? 0 : u.id;
    String q = r.str("keyword").toLowerCase();
    Book only = st.books.get(r.str("filter"));
    List<Word> hits = new ArrayList<>();
    Map<Integer, Integer> rank = new HashMap<>();
    boolean exact = false;
    if (!q.isEmpty()) {
      for (Word w : st.words.values()) {
        if (only != null && !only.sortOf.containsKey(w.id)) continue;
        String s = w.spell.toLowerCase();
        int k = s.equals(q) ? 0 : s.startsWith(q) ? 1 : s.contains(q) ? 2
          : String.join("；", w.zhDefs).contains(q) ? 3 : -1;
        if (k < 0) continue;
        exact |= k == 0;
        hits.add(w);
        rank.put(w.id, k);
      }
    }
    hits.sort(Comparator.comparingInt((Word w) -> rank.get(w.id)).thenComparing(w -> w.spell.toLowerCase()));
    List<Object> list = new ArrayList<>();
    for (Word w : AccountApi.page(hits, r.page(), r.pageSize(50))) list.add(searchItem(st, uid, w));
    boolean explicit = Boolean.TRUE.equals(r.boolOrNull("trigger"));
    boolean pending = explicit && !exact && q.matches("[a-z][a-z' -]*");
    return o("list", list, "total", hits.size(), "deepseekPending", pending, "deepseekSpell", pending ? q : "");
  }

  /**
   * The follow-up to a search with no exact hit, done without a model: an inflected form of a known word is
   * "ready" with that word; otherwise spellings within a small edit distance are offered as suggestions.
   */
  private static Object searchFollowUp(Store st, Req r) {
    User u = r.userOrNull();
    String q = r.str("keyword").toLowerCase();
    if (q.isEmpty()) return o("state", "none", "item", null, "suggestions", List.of());
    Word base = ToolsApi.lookup(st, q);
    if (base != null) return o("state", "ready", "item", searchItem(st, u == null ? 0 : u.id, base), "suggestions", List.of());
    List<Word> near = new ArrayList<>();
    Map<Integer, Integer> dist = new HashMap<>();
    int limit = Math.max(1, Math.min(3, q.length() / 3));
    for (Word w : st.words.values()) {
      int d = editDistance(q, w.spell.toLowerCase());
      if (d <= limit) {
        near.add(w);
        dist.put(w.id, d);
      }
    }
    near.sort(Comparator.comparingInt((Word w) -> dist.get(w.id)).thenComparing(w -> w.spell));
    List<String> sug = new ArrayList<>();
    for (Word w : near.subList(0, Math.min(5, near.size()))) sug.add(w.spell);
    return o("state", sug.isEmpty() ? "none" : "suggestion", "item", null, "suggestions", sug);
  }

  static int editDistance(String a, String b) {
    int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) prev[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      cur[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
      }
      int[] t = prev;
      prev = cur;
      cur = t;
    }
    return prev[b.length()];
  }
}
