/*
 * Wraps five remote profile-related APIs behind suspend functions that turn any thrown error or
 * non-success response into null or false instead of propagating it. Platform info and study
 * settings resolve a user id via resolveUserId, fetch remotely, store a successful result in
 * PageCacheStore under a per-user key and fall back to the stored copy when the fetch fails. A
 * resolved id of 0 skips every cache read and write. Notifications and the study report fall back
 * to fixed sample lists only while UiPreviewConfig.shouldUseMock() is true.
 */
package com.velnonex.smartdict.profile

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.UiPreviewConfig
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.api.SmartDictNotificationApi
import com.velnonex.smartdict.network.api.SmartDictUserFeedbackApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.api.SmartUserPayApi
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.model.FeedbackSubmitReq
import com.velnonex.smartdict.network.model.MarkReadReq
import com.velnonex.smartdict.network.model.NotificationItemDto
import com.velnonex.smartdict.network.model.NotificationListDto
import com.velnonex.smartdict.network.model.PayHistoryDto
import com.velnonex.smartdict.network.model.PayHistoryListDto
import com.velnonex.smartdict.network.model.PlatformInfoDto
import com.velnonex.smartdict.network.model.StudyReportDayDto
import com.velnonex.smartdict.network.model.StudyReportDto
import com.velnonex.smartdict.network.model.StudySettingsDto
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.storage.TabCacheKeys

/**
 * 设置/反馈/通知/学习报告/支付订单的数据仓库。
 */
object ProfileExtrasRepository {

    /**
     * Created with by lazy, so ServiceFactory is not called until a function first needs this API,
     * and that one instance is reused afterwards; the other four APIs follow the same pattern.
     */
    private val profileApi: SmartUserProfileApi by lazy {
        ServiceFactory.create(SmartUserProfileApi::class.java, provideTestMock = { SmartUserProfileApi.Mock })
    }

    private val wordRecordApi: SmartDictWordRecordApi by lazy {
        ServiceFactory.create(SmartDictWordRecordApi::class.java, provideTestMock = { SmartDictWordRecordApi.Mock })
    }

    private val notifyApi: SmartDictNotificationApi by lazy {
        ServiceFactory.create(SmartDictNotificationApi::class.java, provideTestMock = { SmartDictNotificationApi.Mock })
    }

    private val feedbackApi: SmartDictUserFeedbackApi by lazy {
        ServiceFactory.create(SmartDictUserFeedbackApi::class.java, provideTestMock = { SmartDictUserFeedbackApi.Mock })
    }

    private val payApi: SmartUserPayApi by lazy {
        ServiceFactory.create(SmartUserPayApi::class.java, provideTestMock = { SmartUserPayApi.Mock })
    }

    /**
     * ClientContext.APP_ID as a number, 30001.
     */
    private val appId: Int = ClientContext.APP_ID.toInt()

    /** 传入的 userId 无效时取当前登录用户的 id，仍无效则返回 0。 */
    fun resolveUserId(userId: Int): Int {
        // Any positive id is returned unchanged and is not checked against the logged-in user; for
        // example, -1 with a current user of 42 gives 42, while a missing service or a
        // non-positive current id gives 0.
        if (userId > 0) return userId
        return ServiceManager.getService(IUserService::class.java)
            ?.currentUserId()
            ?.takeIf { it > 0 } ?: 0
    }

    /** 远程优先，远程失败时回退本地缓存。 */
    suspend fun loadPlatformInfo(userId: Int): PlatformInfoDto? {
        val resolvedUserId = resolveUserId(userId)
        // The cache is read before the remote call because fetchPlatformInfoRemote overwrites it
        // on success; this earlier copy is returned only when the remote result is null.
        val cached = if (resolvedUserId > 0) getCachedPlatformInfo(resolvedUserId) else null
        return fetchPlatformInfoRemote(resolvedUserId) ?: cached
    }

    /**
     * Resolving again is harmless when loadPlatformInfo already resolved the id, since a positive
     * id passes straight through resolveUserId.
     */
    internal suspend fun fetchPlatformInfoRemote(userId: Int): PlatformInfoDto? {
        val resolvedUserId = resolveUserId(userId)
        // A thrown exception and a non-success response both yield null, and the early return
        // skips every write, so a failed fetch leaves both the cache and the stored flag
        // untouched.
        val fresh = suspendRunCatching {
            profileApi.getPlatformInfo().takeIf { it.isSuccess }?.data
        }.getOrNull() ?: return null
        if (resolvedUserId > 0) {
            PageCacheStore.saveJson(fresh, TabCacheKeys.profilePlatformInfoKey(resolvedUserId))
        }
        // Written whenever the fetch succeeds, even when the resolved user id is 0 and no page
        // cache entry is saved.
        PropertyStorage.putBoolean(PRON_EVAL_FORCE_WEB_API, fresh.pronEvalForceWebApi)
        return fresh
    }

    private const val PRON_EVAL_FORCE_WEB_API = "pron_eval_force_webapi"

    /** 读取平台信息的本地缓存 */
    fun getCachedPlatformInfo(userId: Int): PlatformInfoDto? {
        // Non-positive ids return null without touching storage, matching the writers, which never
        // save under such ids.
        if (userId <= 0) return null
        return PageCacheStore.loadJson(
            PlatformInfoDto::class.java,
            TabCacheKeys.profilePlatformInfoKey(userId)
        )
    }

    /** 读取学习设置的本地缓存 */
    fun getCachedStudySettings(userId: Int): StudySettingsDto? {
        if (userId <= 0) return null
        return PageCacheStore.loadJson(
            StudySettingsDto::class.java,
            TabCacheKeys.profileStudySettingsKey(userId)
        )
    }

    /** 远程优先并写入缓存，远程失败时回退本地缓存。 */
    suspend fun loadStudySettings(userId: Int): StudySettingsDto? {
        val resolvedUserId = resolveUserId(userId)
        val cached = if (resolvedUserId > 0) getCachedStudySettings(resolvedUserId) else null
        // Same cache-then-remote order as loadPlatformInfo, inlined here; a successful response
        // whose data is null also counts as failure and falls back to the cache.
        val fresh = suspendRunCatching {
            profileApi.getStudySettings().takeIf { it.isSuccess }?.data
        }.getOrNull()
        if (fresh != null && resolvedUserId > 0) {
            PageCacheStore.saveJson(fresh, TabCacheKeys.profileStudySettingsKey(resolvedUserId))
        }
        return fresh ?: cached
    }

    /** 保存成功后写入本地缓存。 */
    suspend fun saveStudySettings(dto: StudySettingsDto): StudySettingsDto? {
        // Passing 0 forces the lookup of the current logged-in user, since this call takes no user
        // id.
        val resolvedUserId = resolveUserId(0)
        val fresh = suspendRunCatching {
            profileApi.updateStudySettings(dto).takeIf { it.isSuccess }?.data
        }.getOrNull()
        // The cache receives the server's returned settings rather than the submitted dto; on
        // failure null is returned and the previous cached value stays in place.
        if (fresh != null && resolvedUserId > 0) {
            PageCacheStore.saveJson(fresh, TabCacheKeys.profileStudySettingsKey(resolvedUserId))
        }
        return fresh
    }

    /** 拉取第一页通知（每页 50 条），失败时仅在预览模式下返回示例数据 */
    suspend fun loadNotifications(): List<NotificationItemDto>? {
        val fresh = suspendRunCatching {
            // Only the first 50 notifications are requested, and later pages are never fetched.
            notifyApi.list(page = 1, pageSize = 50).takeIf { it.isSuccess }?.data?.list
        }.getOrNull()
        // An empty list from the server is non-null, so it is returned as-is and never replaced by
        // the sample data.
        if (fresh != null) return fresh
        if (!UiPreviewConfig.shouldUseMock()) return null
        return listOf(
            NotificationItemDto(1, "streak", "恭喜已连续打卡 15 天!", "坚持就是胜利，继续保持哦", false, "今天 09:30"),
            NotificationItemDto(2, "social", "王小明今日已打卡!", "你的学习搭子完成了今日目标", true, "今天 08:15"),
            NotificationItemDto(3, "book", "新词书上线: 考研英语核心词汇", "点击查看并开始学习", false, "昨天 18:00")
        )
    }

    suspend fun markNotificationRead(id: Int): Boolean {
        return suspendRunCatching {
            notifyApi.markRead(MarkReadReq(id = id)).isSuccess
        }.getOrElse { false }
    }

    /** id 传 0 表示全部标记为已读 */
    suspend fun markAllNotificationsRead(): Boolean {
        return suspendRunCatching {
            // This sends the same request that markNotificationRead(0) would, and it reports false
            // for both exceptions and non-success responses.
            notifyApi.markRead(MarkReadReq(id = 0)).isSuccess
        }.getOrElse { false }
    }

    /** 拉取学习报告，失败时仅在预览模式下返回示例数据 */
    suspend fun loadStudyReport(days: Int): List<StudyReportDayDto>? {
        // The number of days is passed through unchecked, so 0 or a negative value reaches the API
        // unchanged.
        val fresh = suspendRunCatching {
            wordRecordApi.studyReport(days = days).takeIf { it.isSuccess }?.data?.days
        }.getOrNull()
        // As in loadNotifications, null means the fetch failed and preview mode is off, which
        // callers can tell apart from an empty report.
        if (fresh != null) return fresh
        if (!UiPreviewConfig.shouldUseMock()) return null
        return listOf(
            StudyReportDayDto(
                date = "2026-05-10",
                dateLabel = "今天 5月10日 周六",
                bookName = "大学英语四级核心词汇",
                wordsCount = 22,
                wrongCount = 18,
                accuracyPct = 88,
                durationMin = 3,
                goalPercent = 70,
                goalMet = false
            ),
            StudyReportDayDto(
                date = "2026-05-09",
                dateLabel = "昨天 5月9日 周五",
                bookName = "大学英语四级核心词汇",
                wordsCount = 30,
                wrongCount = 25,
                accuracyPct = 92,
                durationMin = 2,
                goalPercent = 100,
                goalMet = true
            )
        )
    }

    suspend fun submitFeedback(
        category: String,
        content: String,
        attachments: List<String>
    ): Boolean {
        // Diagnostics are built inside suspendRunCatching, so an exception while collecting them
        // also makes the function return false rather than throw.
        return suspendRunCatching {
            // 提交时附带客户端诊断日志与额外信息
            val diag = ClientDiagnostics.buildDiagnostics()
            feedbackApi.submit(
                FeedbackSubmitReq(
                    content = content,
                    category = category,
                    attachments = attachments,
                    logs = diag.log,
                    extraData = diag.extra
                )
            ).isSuccess
        }.getOrElse { false }
    }

    /** 按页拉取当前应用的支付订单 */
    suspend fun loadPayHistory(page: Int, pageSize: Int): List<PayHistoryDto>? =
        suspendRunCatching {
            // The page and pageSize values go to the API unchecked, and appId is the value
            // converted once when the object was initialised.
            payApi.listForMiniApp(appId = appId, page = page, pageSize = pageSize)
                .takeIf { it.isSuccess }?.data?.list
        }.getOrNull()

}
