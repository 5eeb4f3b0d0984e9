/*
 * Registers the study-buddy and article request handlers on the server, all working on the shared
 * Store. A buddy record starts as pending (status 0), made by invite() when the caller opens an
 * inviter's link, unless the pair already has a pending or accepted record. The invitee can then
 * accept it (1) or decline it (2), or the inviter can cancel it (3); removing an accepted pair
 * deletes the record. Article read state, rating and reading time are kept per user under the key
 * "userId:articleId". The article list sets the first featured article apart on page one and
 * splits each page into unread and read.
 */
package stubserver;

import static stubserver.StubServer.o;

import java.time.*;
import java.util.*;
import stubserver.Store.*;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

/** Study buddies and the knowledge articles. */
final class SocialApi {

  static void register(StubServer s, Store st) {
    s.on("smartDictBuddyRecord/listBuddiesForMiniApp", r -> buddyList(st, r, "buddies"));
    s.on("smartDictBuddyRecord/listSentForMiniApp", r -> buddyList(st, r, "sent"));
    s.on("smartDictBuddyRecord/listReceivedForMiniApp", r -> buddyList(st, r, "received"));
    s.on("smartDictBuddyRecord/inviteFromShare", r -> invite(st, r));
    s.on("smartDictBuddyRecord/acceptInvite", r -> answer(st, r, true));
    s.on("smartDictBuddyRecord/declineInvite", r -> answer(st, r, false));
    s.on("smartDictBuddyRecord/cancelInvite", r -> cancel(st, r));
    s.on("smartDictBuddyRecord/removeBuddyForMiniApp", r -> remove(st, r));
    s.on("smartDictBuddyRecord/toggleSubscribe", r -> toggleSubscribe(st, r));
    s.on("smartDictBuddyRecord/getBuddyDetailForMiniApp", r -> {
      User u = r.user();
      return buddyDto(st, u, mine(st, u, r), r);
    });
    s.on("smartDictArticle/listForMiniApp", r -> articleList(st, r));
    s.on("smartDictArticle/detailForMiniApp", r -> articleDetail(st, r));
    s.on("smartDictArticleRecord/upsertForMiniApp", r -> upsertArticle(st, r));
  }

  // ---- buddies ----

  private static Buddy mine(Store st, User u, Req r) throws ApiError {
    int id = r.integer(0, "id");
    for (Buddy b : st.buddies) {
      if (b.id == id && (b.fromUserId == u.id || b.toUserId == u.id)) return b;
    }
    throw new ApiError(1004, "没有这条学习搭子记录: " + id);
  }

  static Map<String, Object> buddyDto(Store st, User me, Buddy b, Req r) {
    LocalDate today = r.today;
    User from = st.users.get(b.fromUserId), to = st.users.get(b.toUserId);
    User peer = from.id == me.id ? to : from;
    int peerToday = st.learnedOn(peer.id, today).size();
    int myToday = st.learnedOn(me.id, today).size();
    int together = 0, togetherWords = 0;
    if (b.status == 1) {
      LocalDate since = Store.dateOf(b.acceptedAt, r.zone);
      Set<LocalDate> mine = st.studyDates(me.id);
      for (LocalDate d : st.studyDates(peer.id)) {
        if (!d.isBefore(since) && mine.contains(d)) {
          together++;
          togetherWords += st.learnedOn(me.id, d).size() + st.learnedOn(peer.id, d).size();
        }
      }
    }
    String status = peerToday > 0 ? peer.nickName + " 今天已背 " + peerToday + " 个单词"
      : peer.nickName + " 今天还没有开始背单词";
    return o("id", b.id, "fromUserId", from.id, "fromName", from.nickName, "fromAvatarUrl", from.avatarUrl,
      "toUserId", to.id, "toName", to.nickName, "toAvatarUrl", to.avatarUrl, "status", b.status,
      "acceptedAt", Store.isoUtc(b.acceptedAt), "togetherCount", together, "togetherWords", togetherWords,
      "note", b.note, "subscribedByFrom", b.subscribedByFrom, "subscribedByTo", b.subscribedByTo,
      "peerTotalWords", st.totalLearned(peer.id), "peerStreakDays", st.streak(peer.id, today),
      "peerStudyDays", st.studyDates(peer.id).size(), "peerTodayWords", peerToday,
      "peerTodayDailyGoal", st.goalFor(peer, today), "peerVipLevel", peer.vipLevel,
      "peerVipExpireTime", peer.vipExpireTime,
      "shareNudgeTitle", "提醒 " + peer.nickName + " 今天一起背单词",
      "shareCardTitle", myToday > 0 ? "我今天背了 " + myToday + " 个单词，一起来打卡" : "今天一起背单词吧",
      "shareCardLabel", myToday > 0 ? "分享今日打卡" : "邀请一起学习", "todayStatusText", status,
      "removeBuddyConfirmTitle", "解除学习搭子",
      "removeBuddyConfirmContent", "解除后你和 " + peer.nickName + " 将看不到彼此的学习动态，确定解除吗？",
      "createdAt", Store.isoUtc(b.createdAt));
  }

  private static Object buddyList(Store st, Req r, String which) throws ApiError {
    User u = r.user();
    List<Buddy> sel = new ArrayList<>();
    for (Buddy b : st.buddies) {
      boolean in = switch (which) {
        case "buddies" -> b.status == 1 && (b.fromUserId == u.id || b.toUserId == u.id);
        case "sent" -> b.fromUserId == u.id && b.status != 1;
        default -> b.toUserId == u.id && b.status == 0;
      };
      if (in) sel.add(b);
    }
    sel.sort(Comparator.comparingLong((Buddy b) -> Math.max(b.createdAt, b.acceptedAt)).reversed());
    int size = r.pageSize(50);
    List<Object> list = new ArrayList<>();
    for (Buddy b : AccountApi.page(sel, r.page(), size)) list.add(buddyDto(st, u, b, r));
    return o("list", list, "total", sel.size(), "page", r.page(), "pageSize", size);
  }

  /** The caller opened the inviter's share link: a pending invite from the inviter to the caller. */
  private static Object invite(Store st, Req r) throws ApiError {
    User u = r.user();
    int inviterId = r.integer(0, "inviterUserId");
    User inviter = st.users.get(inviterId);
    if (inviterId <= 0) throw new ApiError(1001, "缺少邀请人 inviterUserId");
    if (inviter == null) throw new ApiError(1004, "邀请人不存在: " + inviterId);
    if (inviter.id == u.id) throw new ApiError(1001, "不能和自己结成学习搭子");
    for (Buddy b : st.buddies) {
      boolean pair = b.fromUserId == inviter.id && b.toUserId == u.id || b.fromUserId == u.id && b.toUserId == inviter.id;
      if (pair && (b.status == 0 || b.status == 1)) return buddyDto(st, u, b, r);
    }
    Buddy b = new Buddy();
    b.id = st.nextId();
    b.fromUserId = inviter.id;
    b.toUserId = u.id;
    b.createdAt = System.currentTimeMillis();
    b.note = r.str("note");
    st.buddies.add(b);
    st.notify(u.id, "social", "学习搭子邀请", inviter.nickName + " 邀请你成为学习搭子", b.createdAt);
    return buddyDto(st, u, b, r);
  }

  private static Object answer(Store st, Req r, boolean accept) throws ApiError {
    User u = r.user();
    Buddy b = mine(st, u, r);
    if (b.toUserId != u.id) throw new ApiError(1009, "只有被邀请的人可以" + (accept ? "接受" : "拒绝") + "邀请");
    if (b.status != 0) throw new ApiError(1009, "这条邀请已经处理过了");
    b.status = accept ? 1 : 2;
    if (accept) {
      b.acceptedAt = System.currentTimeMillis();
      st.notify(b.fromUserId, "social", "新的学习搭子", u.nickName + " 接受了你的学习搭子邀请", b.acceptedAt);
    }
    return null;
  }

  private static Object cancel(Store st, Req r) throws ApiError {
    User u = r.user();
    Buddy b = mine(st, u, r);
    if (b.fromUserId != u.id) throw new ApiError(1009, "只有发出邀请的人可以撤回");
    if (b.status != 0) throw new ApiError(1009, "这条邀请已经处理过了");
    b.status = 3;
    return null;
  }

  private static Object remove(Store st, Req r) throws ApiError {
    User u = r.user();
    Buddy b = mine(st, u, r);
    if (b.status != 1) throw new ApiError(1009, "你们还不是学习搭子");
    st.buddies.remove(b);
    return null;
  }

  private static Object toggleSubscribe(Store st, Req r) throws ApiError {
    User u = r.user();
    Buddy b = mine(st, u, r);
    Boolean v = r.boolOrNull("value");
    boolean next;
    if (b.fromUserId == u.id) next = b.subscribedByFrom = v == null ? !b.subscribedByFrom : v;
    else next = b.subscribedByTo = v == null ? !b.subscribedByTo : v;
    return o("subscribed", next);
  }

  // ---- articles ----

  private static ArticleRecord rec(Store st, int uid, int articleId) {
    return st.articleRecords.get(uid + ":" + articleId);
  }

  private static Object articleList(Store st, Req r) {
    User u = r.userOrNull();
    int uid = u == null ? 0 : u.id;
    int size = st.seed.get("articlePageSize").getAsInt();
    Article featured = null;
    List<Article> rest = new ArrayList<>();
    for (Article a : st.articles) {
      if (a.featured && featured == null) featured = a;
      else rest.add(a);
    }
    rest.sort(Comparator.comparing((Article a) -> a.createdAt).reversed().thenComparingInt(a -> a.id));
    int page = r.page();
    List<Object> unread = new ArrayList<>(), read = new ArrayList<>();
    for (Article a : AccountApi.page(rest, page, size)) {
      ArticleRecord ar = rec(st, uid, a.id);
      boolean isRead = ar != null && ar.read;
      (isRead ? read : unread).add(o("id", a.id, "icon", a.icon, "iconBg", a.iconBg, "bgClass", a.bgClass,
        "title", a.title, "descLine1", a.descLine1, "descLine2", a.descLine2, "tagText", a.tagText,
        "tagBg", a.tagBg, "tagColor", a.tagColor, "duration", a.duration, "readStatus", isRead,
        "readAt", isRead ? Store.iso(ar.readAt, r.zone) : ""));
    }
    Object feat = null;
    if (featured != null && page == 1) {
      ArticleRecord ar = rec(st, uid, featured.id);
      feat = o("id", featured.id, "tag", featured.tagText, "title", featured.title, "descLine1", featured.descLine1,
        "descLine2", featured.descLine2, "duration", featured.duration, "readStatus", ar != null && ar.read);
    }
    return o("featured", feat, "unreadList", unread, "readList", read, "page", page,
      "hasMore", page * size < rest.size());
  }

  private static Article article(Store st, int id) throws ApiError {
    for (Article a : st.articles) if (a.id == id) return a;
    throw new ApiError(1004, "文章不存在: " + id);
  }

  private static Object articleDetail(Store st, Req r) throws ApiError {
    User u = r.userOrNull();
    Article a = article(st, r.integer(0, "id"));
    ArticleRecord ar = u == null ? null : rec(st, u.id, a.id);
    return o("id", a.id, "title", a.title, "tagText", a.tagText, "tagBg", a.tagBg, "tagColor", a.tagColor,
      "descLine1", a.descLine1, "descLine2", a.descLine2, "duration", a.duration, "content", a.content,
      "contentUrl", st.url(a.contentUrl), "source", a.source, "copyrightDesc", a.copyrightDesc,
      "createdAt", a.createdAt, "readStatus", ar != null && ar.read,
      "readDurationSec", ar == null ? 0 : ar.readDurationSec, "rating", ar == null ? 0.0 : ar.rating);
  }

  private static Object upsertArticle(Store st, Req r) throws ApiError {
    User u = r.user();
    Article a = article(st, r.integer(0, "articleId"));
    Double rating = null;
    if (r.has("rating")) {
      try {
        rating = Double.parseDouble(r.str("rating"));
      } catch (NumberFormatException e) {
        rating = -1.0;
      }
      if (rating < 1 || rating > 5) throw new ApiError(1001, "评分应在 1 到 5 之间");
    }
    ArticleRecord ar = st.articleRecords.computeIfAbsent(u.id + ":" + a.id, k -> new ArticleRecord());
    Boolean read = r.boolOrNull("readStatus");
    if (read != null) {
      if (read && !ar.read) ar.readAt = System.currentTimeMillis();
      ar.read = read;
    }
    Integer sec = r.intOrNull("readDurationSec");
    if (sec != null) ar.readDurationSec = Math.max(ar.readDurationSec, Math.max(0, sec));
    if (rating != null) ar.rating = rating;
    return null;
  }
}
