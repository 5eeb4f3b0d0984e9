/*
 * Serves the account side of the stub server. register binds each endpoint path to a handler; each
 * handler reads the request through Req, reads or changes the shared Store (users, sessions, phone
 * codes, notifications, orders, feedback, seed data) and returns a map built with o, or throws
 * ApiError with a numeric code and a message. The login paths all end in login, which puts a new
 * token into the Store's sessions map, and logout later removes that token. Payment records an
 * order and then always fails, and the update check compares the seeded release version with the
 * client's version header.
 */
package stubserver;

import static stubserver.StubServer.o;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;
import stubserver.Store.*;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

/** Login, profile, settings, platform info, notifications, feedback, pay history, update check, region. */
final class AccountApi {
  /**
   * Thirty days in milliseconds, 30 × 24 × 3600 × 1000 = 2,592,000,000, which is too large for an
   * int, so the first factor is a long.
   */
  private static final long TOKEN_TTL_MS = 30L * 24 * 3600 * 1000;


  /**
   * Every lambda closes over the same Store st, so the handlers see each other's changes, such as
   * a user that newUser adds, which passwordLogin can find later.
   */
  static void register(StubServer s, Store st) {
    s.on("smartUserProfile/passwordLogin", r -> passwordLogin(st, r));
    s.on("smartUserProfile/weixinAppLogin", r -> weixinLogin(st, r));
    s.on("smartUserProfile/wechatQrLoginSign", r -> qrSign(st));
    s.on("smartUserProfile/sendPhoneLoginCode", r -> sendPhoneCode(st, r));
    s.on("smartUserProfile/phoneLogin", r -> phoneLogin(st, r));
    s.on("smartUserProfile/getCurrentSmartUserProfile", r -> profile(st, r.user(), r.today));
    s.on("smartUserProfile/updateSmartUserProfileForMiniApp", r -> updateProfile(st, r));
    s.on("smartUserProfile/getStudySettingsForMiniApp", r -> settings(r.user().settings));
    s.on("smartUserProfile/updateStudySettingsForMiniApp", r -> updateSettings(r));
    s.on("smartUserProfile/getPlatformInfoForMiniApp", r -> platformInfo(st));
    s.on("smartUserProfile/markPlatformLogoutForMiniApp", r -> logout(st, r));
    s.on("smartUserProfile/registerUmengTokenForMiniApp", r -> registerPush(r));
    s.on("smartDictNotification/listForMiniApp", r -> notifications(st, r));
    s.on("smartDictNotification/unreadCountForMiniApp", r -> o("count", unread(st, r.user().id)));
    s.on("smartDictNotification/markReadForMiniApp", r -> markRead(st, r));
    s.on("smartDictUserFeedback/submitForMiniApp", r -> submitFeedback(st, r));
    s.on("smartUserPay/listForMiniApp", r -> payHistory(st, r));
    s.on("smartUserPay/submitSmartDictAppPay", r -> submitPay(st, r));
    s.on("smartUserPay/smartDictPayStatus", r -> payStatus(st, r));
    s.on("systemConfig/check", r -> updateCheck(st, r));
    // Apart from the caller's address, this answer is fixed, and passwordLoginEnabled is always
    // true.
    s.on("systemRegion/getRegionByIP", r -> o("ip", r.remote, "country", "中国", "region", "", "province", "",
      "city", "", "isp", "CN", "ispCarrier", "", "domains", List.of(), "passwordLoginEnabled", true));
  }

  // ---- login ----

  private static Object passwordLogin(Store st, Req r) throws ApiError {
    String account = r.str("account");
    String password = r.str("password");
    if (account.isEmpty() || password.isEmpty()) throw new ApiError(2001, "请输入账号和密码");
    for (User u : st.users.values()) {
      // The account may match the account or username ignoring case, or the phone exactly, and the
      // phone only counts when the user has one.
      if (account.equalsIgnoreCase(u.account) || account.equalsIgnoreCase(u.username)
        || !u.phone.isEmpty() && account.equals(u.phone)) {
        // The first matching user in the users map's iteration order decides the outcome, so a
        // wrong password throws 2003 without trying other users.
        if (!st.checkPassword(u, password)) throw new ApiError(2003, "账号或密码错误");
        return login(st, u, r.today);
      }
    }
    // This is only reached when no user matched, which separates an unknown account (2002) from a
    // wrong password (2003).
    throw new ApiError(2002, "账号不存在");
  }

  /** The WeChat code stands for the WeChat account: a known code logs its user in, a new one registers a user. */
  private static Object weixinLogin(Store st, Req r) throws ApiError {
    String code = r.str("code");
    if (code.isEmpty()) throw new ApiError(2001, "缺少微信授权 code");
    for (User u : st.users.values()) if (code.equals(u.wechatCode)) return login(st, u, r.today);
    // Both names come from a digest of the code, so the same code always gives the same names.
    // Repeat logins with that code return through the wechatCode loop above instead.
    User u = newUser(st, "微信用户" + Store.digest("SHA-256", code).substring(0, 4), "wx_" + Store.digest("SHA-256", code).substring(0, 8));
    u.wechatCode = code;
    return login(st, u, r.today);
  }

  /**
   * Gives the user the next Store id and adds them. Each seeded notification with no userId, or a
   * userId of 0, is then copied to the newcomer, stamped with the current time.
   */
  private static User newUser(Store st, String nick, String username) {
    User u = new User();
    u.id = st.nextId();
    u.nickName = nick;
    u.username = username;
    st.addUser(u);
    for (JsonElement e : st.seed.getAsJsonArray("notifications")) {
      JsonObject n = e.getAsJsonObject();
      if (!n.has("userId") || n.get("userId").getAsInt() == 0) {
        st.notify(u.id, Store.str(n, "type"), Store.str(n, "title"), Store.str(n, "content"),
          System.currentTimeMillis());
      }
    }
    return u;
  }

  /**
   * The signed string lists appid, noncestr, sdk_ticket and timestamp in that order, with the
   * timestamp in seconds. Only its SHA-1 is returned; the ticket itself is not.
   */
  private static Object qrSign(Store st) {
    JsonObject wx = st.seed.getAsJsonObject("wechat");
    String appId = Store.str(wx, "appId");
    String nonce = st.hex(8);
    String ts = String.valueOf(System.currentTimeMillis() / 1000);
    String raw = "appid=" + appId + "&noncestr=" + nonce + "&sdk_ticket=" + Store.str(wx, "sdkTicket")
      + "&timestamp=" + ts;
    return o("appId", appId, "nonceStr", nonce, "timestamp", ts, "signature", Store.digest("SHA-1", raw));
  }

  /** There is no SMS gateway here: the code is printed on the server's console and returned as debugCode. */
  private static Object sendPhoneCode(Store st, Req r) throws ApiError {
    String phone = r.str("phone");
    // An 11-digit number starting with 1 passes, such as 13800138000.
    if (!phone.matches("1\\d{10}")) throw new ApiError(1001, "手机号格式不正确");
    // %06d pads with zeros, so a draw of 42 becomes "000042" and every code has six digits.
    String code = String.format("%06d", st.random.nextInt(1_000_000));
    // Stored as {code, expiry in ms}. 300,000 ms is the same 5 minutes as expiresIn 300 seconds,
    // and a new request replaces any earlier code for that phone.
    st.phoneCodes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis() + 300_000)});
    System.out.println("[stubserver] login code for " + phone + ": " + code);
    return o("phone", phone, "expiresIn", 300, "debugCode", code);
  }

  private static Object phoneLogin(Store st, Req r) throws ApiError {
    String phone = r.str("phone");
    String code = r.str("code");
    String[] sent = st.phoneCodes.get(phone);
    if (phone.isEmpty() || code.isEmpty()) throw new ApiError(2001, "请输入手机号和验证码");
    // The code is rejected when none was sent, when it differs, or when its expiry is already
    // past.
    if (sent == null || !sent[0].equals(code) || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
      throw new ApiError(2004, "验证码错误或已过期");
    }
    // The code is dropped only after it succeeds, so it works once. A wrong guess leaves it usable
    // until it expires.
    st.phoneCodes.remove(phone);
    for (User u : st.users.values()) if (phone.equals(u.phone)) return login(st, u, r.today);
    // A code was stored only for an 11-digit phone, so substring(7) is the last four digits:
    // 13800138000 gives 用户8000.
    User u = newUser(st, "用户" + phone.substring(7), "m_" + phone);
    u.phone = phone;
    return login(st, u, r.today);
  }

  /**
   * Each call mints a fresh token and leaves the user's earlier tokens in sessions. The same brief
   * map is sent under both smartUserProfile and profile.
   */
  private static Object login(Store st, User u, LocalDate today) {
    Store.Session s = new Store.Session();
    s.userId = u.id;
    s.expiresAt = System.currentTimeMillis() + TOKEN_TTL_MS;
    String token = st.hex(24);
    st.sessions.put(token, s);
    Map<String, Object> brief = o("nickName", u.nickName, "avatarUrl", u.avatarUrl,
      "streakDays", st.streak(u.id, today), "dailyGoal", st.goalFor(u, today));
    return o("token", token, "expiresAt", s.expiresAt,
      "user", o("ID", u.id, "nickName", u.nickName, "username", u.username),
      "smartUserProfile", brief, "profile", brief);
  }

  private static Object logout(Store st, Req r) throws ApiError {
    User u = r.user();
    st.sessions.remove(r.token());
    // The session goes regardless. The stored push token is cleared only when the client sends
    // none or the same one, so a token registered from another device is kept.
    if (r.str("deviceToken").isEmpty() || r.str("deviceToken").equals(u.deviceToken)) u.deviceToken = "";
    return null;
  }

  private static Object registerPush(Req r) throws ApiError {
    User u = r.user();
    String t = r.str("deviceToken");
    if (t.isEmpty()) throw new ApiError(1001, "缺少 deviceToken");
    u.deviceToken = t;
    return null;
  }

  // ---- profile and settings ----

  static Map<String, Object> profile(Store st, User u, LocalDate today) {
    return o("id", u.id, "userId", u.id, "appId", Store.APP_ID, "nickName", u.nickName, "avatarUrl", u.avatarUrl,
      "dailyGoal", st.goalFor(u, today), "streakDays", st.streak(u.id, today),
      "totalWordsLearned", st.totalLearned(u.id), "correctRate", st.correctRate(u.id),
      "vipLevel", u.vipLevel, "vipExpireTime", u.vipExpireTime, "vipSource", u.vipSource);
  }

  private static Object updateProfile(Store st, Req r) throws ApiError {
    User u = r.user();
    // Each field is changed only when the request has it.
    if (r.has("nickName")) {
      String nick = r.str("nickName");
      if (nick.isEmpty()) throw new ApiError(1001, "昵称不能为空");
      // Length is counted in code points, so a character outside the BMP counts once toward the
      // 20.
      if (nick.codePointCount(0, nick.length()) > 20) throw new ApiError(1001, "昵称最多 20 个字");
      u.nickName = nick;
    }
    if (r.has("avatarUrl")) u.avatarUrl = r.str("avatarUrl");
    if (r.has("dailyGoal")) {
      int g = r.integer(0, "dailyGoal");
      // Here an out-of-range goal is rejected, whereas updateSettings clamps it.
      if (g < 1 || g > 500) throw new ApiError(1001, "每日目标应在 1 到 500 之间");
      u.settings.dailyGoal = g;
      // In any mode other than weekday, every day takes the new goal; weekday mode keeps its
      // per-day goals.
      if (!u.settings.dailyGoalMode.equals("weekday")) for (String k : Store.DAY_KEYS) u.settings.dailyGoals.put(k, g);
    }
    return profile(st, u, r.today);
  }

  static Map<String, Object> settings(Settings s) {
    return o("dailyGoal", s.dailyGoal, "dailyGoalMode", s.dailyGoalMode, "dailyGoals", s.dailyGoals,
      "reminderMorning", s.reminderMorning, "reminderEvening", s.reminderEvening,
      "autoAdvanceOnSpell", s.autoAdvanceOnSpell, "showEnDefs", s.showEnDefs,
      "reminderSubscribed", s.reminderSubscribed, "mistakeAutoThreshold", s.mistakeAutoThreshold);
  }

  /** Merges the fields present; out-of-range numbers are clamped and malformed values keep the stored ones. */
  private static Object updateSettings(Req r) throws ApiError {
    Settings s = r.user().settings;
    Integer goal = r.intOrNull("dailyGoal");
    // Clamped to 1–500: 900 becomes 500 and 0 becomes 1.
    if (goal != null) s.dailyGoal = Math.max(1, Math.min(500, goal));
    String mode = r.str("dailyGoalMode");
    // Any value other than exactly uniform or weekday leaves the stored mode.
    if (mode.equals("uniform") || mode.equals("weekday")) s.dailyGoalMode = mode;
    JsonElement goals = r.json.get("dailyGoals");
    if (goals != null && goals.isJsonObject()) {
      for (String k : Store.DAY_KEYS) {
        JsonElement v = goals.getAsJsonObject().get(k);
        if (v != null && v.isJsonPrimitive()) {
          try {
            // getAsInt on a non-numeric string throws NumberFormatException, which keeps that
            // day's stored goal.
            s.dailyGoals.put(k, Math.max(1, Math.min(500, v.getAsInt())));
          } catch (NumberFormatException ignored) {
            // keep the stored goal for that day
          }
        }
      }
    }
    // This runs after the mode is set, so a request that switches to weekday while sending a goal
    // keeps its per-day values. In uniform mode, a new dailyGoal overwrites every day, even
    // per-day values sent in the same request.
    if (goal != null && !s.dailyGoalMode.equals("weekday")) {
      for (String k : Store.DAY_KEYS) s.dailyGoals.put(k, s.dailyGoal);
    }
    // A reminder time is taken only when it looks like two digits, a colon and two digits, such as
    // 07:30; otherwise the stored time stays.
    if (r.str("reminderMorning").matches("\\d{2}:\\d{2}")) s.reminderMorning = r.str("reminderMorning");
    if (r.str("reminderEvening").matches("\\d{2}:\\d{2}")) s.reminderEvening = r.str("reminderEvening");
    Boolean b = r.boolOrNull("autoAdvanceOnSpell");
    if (b != null) s.autoAdvanceOnSpell = b;
    b = r.boolOrNull("showEnDefs");
    if (b != null) s.showEnDefs = b;
    b = r.boolOrNull("reminderSubscribed");
    if (b != null) s.reminderSubscribed = b;
    Integer t = r.intOrNull("mistakeAutoThreshold");
    // Clamped to 1–20.
    if (t != null) s.mistakeAutoThreshold = Math.max(1, Math.min(20, t));
    return settings(s);
  }

  private static Object platformInfo(Store st) {
    JsonObject p = st.seed.getAsJsonObject("platformInfo");
    // The three URL fields and skipVipCheck are fixed. The two flags are read with
    // get(...).getAsBoolean(), so the seed's platformInfo has to contain them.
    return o("appName", Store.str(p, "appName"), "version", Store.str(p, "version"),
      "description", Store.str(p, "description"), "contactEmail", Store.str(p, "contactEmail"),
      "userAgreement", Store.str(p, "userAgreement"), "privacyPolicy", Store.str(p, "privacyPolicy"),
      "aboutUs", Store.str(p, "aboutUs"), "userAgreementUrl", "", "privacyPolicyUrl", "", "aboutUsUrl", "",
      "skipVipCheck", false, "miniProgramGhId", Store.str(p, "miniProgramGhId"),
      "androidMiniProgramPayEnabled", p.get("androidMiniProgramPayEnabled").getAsBoolean(),
      "pronEvalForceWebApi", p.get("pronEvalForceWebApi").getAsBoolean());
  }

  // ---- notifications ----

  static int unread(Store st, int uid) {
    int n = 0;
    for (Notification x : st.notifications) if (x.userId == uid && !x.read) n++;
    return n;
  }

  private static Object notifications(Store st, Req r) throws ApiError {
    User u = r.user();
    List<Notification> mine = new ArrayList<>();
    for (Notification x : st.notifications) if (x.userId == u.id) mine.add(x);
    // Newest first, by the at timestamp.
    mine.sort(Comparator.comparingLong((Notification x) -> x.at).reversed());
    List<Object> list = new ArrayList<>();
    for (Notification x : page(mine, r.page(), r.pageSize(50))) {
      list.add(o("id", x.id, "type", x.type, "title", x.title, "content", x.content, "isRead", x.read,
        "timeLabel", timeLabel(x.at, r)));
    }
    // total counts all of the user's notifications, not just this page.
    return o("list", list, "total", mine.size());
  }

  /**
   * Formats in the request's zone. A time of 09:05 today gives "今天 09:05", yesterday gives "昨天
   * 09:05", and an earlier day this year gives month, day and time, such as "3月7日 09:05". A day in
   * another year gives only LocalDate's ISO date, without the time.
   */
  static String timeLabel(long at, Req r) {
    java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(at).atZone(r.zone);
    String hm = String.format("%02d:%02d", t.getHour(), t.getMinute());
    LocalDate d = t.toLocalDate();
    if (d.equals(r.today)) return "今天 " + hm;
    if (d.equals(r.today.minusDays(1))) return "昨天 " + hm;
    return d.getYear() == r.today.getYear() ? d.getMonthValue() + "月" + d.getDayOfMonth() + "日 " + hm : d.toString();
  }

  private static Object markRead(Store st, Req r) throws ApiError {
    User u = r.user();
    int id = r.integer(0, "id");
    boolean found = false;
    for (Notification x : st.notifications) {
      // An id of 0 marks all of the user's notifications read, and any other id marks only that
      // one. Notifications of other users are never touched.
      if (x.userId == u.id && (id == 0 || x.id == id)) {
        x.read = true;
        found = true;
      }
    }
    // An error is raised only for a specific id that none of the user's own notifications has.
    if (id != 0 && !found) throw new ApiError(1004, "通知不存在");
    return null;
  }

  /**
   * Pages start at 1. Page 2 with size 50 covers indexes 50–99, cut at the list's end, and a page
   * past the end gives an empty list because from is capped at the size. The result is a subList
   * view of all.
   */
  static <T> List<T> page(List<T> all, int page, int size) {
    int from = Math.min(all.size(), (page - 1) * size);
    return all.subList(from, Math.min(all.size(), from + size));
  }

  // ---- feedback ----

  private static Object submitFeedback(Store st, Req r) throws ApiError {
    User u = r.user();
    String content = r.str("content");
    // length() counts UTF-16 units, so the content needs at least two.
    if (content.length() < 2) throw new ApiError(1001, "请至少写两个字的反馈内容");
    JsonElement att = r.json.get("attachments");
    if (att != null && att.isJsonArray() && att.getAsJsonArray().size() > 9) {
      throw new ApiError(1001, "附件最多 9 个");
    }
    // A deep copy, so the stored feedback does not share objects with the request JSON; it gains
    // _userId and _at.
    JsonObject saved = r.json.deepCopy();
    saved.addProperty("_userId", u.id);
    saved.addProperty("_at", System.currentTimeMillis());
    st.feedback.add(saved);
    return null;
  }

  // ---- payment: orders are recorded, never paid ----

  private static Object payHistory(Store st, Req r) throws ApiError {
    User u = r.user();
    List<Order> mine = new ArrayList<>();
    for (Order x : st.orders) if (x.userId == u.id) mine.add(x);
    mine.sort(Comparator.comparingLong((Order x) -> x.createdAt).reversed());
    List<Object> list = new ArrayList<>();
    for (Order x : page(mine, r.page(), r.pageSize(50))) {
      list.add(o("id", x.id, "planId", x.planId, "planTitle", x.planTitle, "amountCents", x.amountCents,
        "payStatus", x.payStatus, "outTradeNo", x.outTradeNo, "paidAt", Store.iso(x.paidAt, r.zone),
        "createdAt", Store.iso(x.createdAt, r.zone)));
    }
    return o("list", list, "total", mine.size());
  }

  private static Object submitPay(Store st, Req r) throws ApiError {
    User u = r.user();
    String planId = r.str("planId");
    JsonObject plan = st.plan(planId);
    if (plan == null) throw new ApiError(1001, "未知的套餐: " + planId);
    Order ord = new Order();
    ord.id = st.nextId();
    ord.userId = u.id;
    ord.planId = planId;
    ord.planTitle = Store.str(plan, "title");
    ord.amountCents = plan.get("amountCents").getAsInt();
    ord.payStatus = "UNPAID";
    ord.createdAt = System.currentTimeMillis();
    ord.outTradeNo = st.tradeNo(ord.createdAt);
    st.orders.add(ord);
    // The order is kept as UNPAID before the throw, so payHistory and payStatus can find it even
    // though the client only ever gets error 3001.
    throw new ApiError(3001, "本地服务没有接入支付：订单 " + ord.outTradeNo + " 已记录，但无法支付");
  }

  private static Object payStatus(Store st, Req r) throws ApiError {
    User u = r.user();
    String no = r.str("outTradeNo");
    for (Order x : st.orders) {
      if (x.userId == u.id && x.outTradeNo.equals(no)) {
        // tradeState is NOTPAY unless the order is CLOSED. The VIP fields are the user's current
        // ones, which this file never changes.
        return o("payStatus", x.payStatus, "tradeState", x.payStatus.equals("CLOSED") ? "CLOSED" : "NOTPAY",
          "vipLevel", u.vipLevel, "vipExpireTime", u.vipExpireTime);
      }
    }
    throw new ApiError(1004, "订单不存在: " + no);
  }

  // ---- update check ----

  private static Object updateCheck(Store st, Req r) {
    JsonObject rel = st.seed.getAsJsonObject("release");
    String name = Store.str(rel, "versionName");
    String client = r.header("x-app-version");
    // The APK size is the length of the media bytes stored under the release's downloadUrl, or 0
    // when there are none.
    byte[] apk = st.media.get(Store.str(rel, "downloadUrl"));
    Map<String, Object> release = o("versionName", name, "versionCode", rel.get("versionCode").getAsInt(),
      "description", Store.str(rel, "description"), "downloadUrl", st.url(Store.str(rel, "downloadUrl")),
      "apkSize", apk == null ? 0 : apk.length, "forceUpdate", rel.get("forceUpdate").getAsBoolean());
    // hasUpdate is true only when the seeded version is greater than the client's x-app-version.
    return o("hasUpdate", compareVersions(name, client) > 0, "release", release,
      "blockVipPurchase", st.seed.get("blockVipPurchase").getAsBoolean());
  }

  static int compareVersions(String a, String b) {
    // Splits on runs of non-digits, and a missing or empty part counts as 0. So "1.2.10" vs
    // "1.2.9" gives 1 because 10 > 9, "1.2" vs "1.2.0" gives 0, and in "v1.2" the empty part
    // before the 1 counts as 0.
    String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
      int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
      if (p != q) return Integer.compare(p, q);
    }
    return 0;
  }
}
