/*
 * Loads the dashboard for the home tab and a lighter summary-plus-book view for the study tab. It
 * fires parallel API calls, keeps whichever parts succeed, and merges them field by field with the
 * per-user JSON page cache, then writes the result back. When the network yields nothing usable,
 * it falls back to that cache, and for home it then falls back to a fixed preview dashboard if
 * UiPreviewConfig allows mocks. Every cache read and write is keyed by
 * TabCacheKeys.homeDashboardKey(userId) and skipped for userId <= 0, so anonymous users get
 * network data only.
 */
package com.velnonex.smartdict.home

import com.velnonex.smartdict.ServiceFactory
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.UiPreviewConfig
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.network.BookUiMapper
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.MarkMasteredReporter
import com.velnonex.smartdict.network.PreviewFixtures
import com.velnonex.smartdict.network.ReviewedRecordReporter
import com.velnonex.smartdict.network.StudyDurationReporter
import com.velnonex.smartdict.network.api.SmartDictBuddyRecordApi
import com.velnonex.smartdict.network.api.SmartDictUserBookApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.api.SmartUserProfileApi
import com.velnonex.smartdict.network.cache.HomeDashboardCachePayload
import com.velnonex.smartdict.network.model.CurrentPlatformBookDto
import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.HomeSummaryRecentWordDto
import com.velnonex.smartdict.network.model.HomeSummaryWeeklyDayDto
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.storage.TabCacheKeys
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** 首页数据加载：并行请求摘要/书籍/社交/资料/学习配置；网络失败时回退缓存，可选回退 [UiPreviewConfig] mock。 */
object HomeRepository {

    /**
     * Each API client is built by its ServiceFactory initializer on first access, not when
     * HomeRepository is first loaded.
     */
    private val wordRecordApi by lazy(ServiceFactory<SmartDictWordRecordApi>())
    private val userBookApi by lazy(ServiceFactory<SmartDictUserBookApi>())
    private val buddyApi by lazy(ServiceFactory<SmartDictBuddyRecordApi>())
    private val profileApi by lazy(ServiceFactory<SmartUserProfileApi>())

    /**
     * Parsed once when the object initialises; toInt throws if APP_ID is not numeric, which would
     * make the whole object fail to initialise.
     */
    private val appId: Int = ClientContext.APP_ID.toInt()

    /** 与 runCatching 相同，但协程取消照常抛出。 */
    private inline fun <T> runCatchingCancellable(block: () -> T): Result<T> = try {
        // Used both around single requests and around whole coroutineScope blocks, so any
        // non-cancellation error becomes a failed Result that callers turn into null with
        // getOrNull.
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrowing keeps cancellation of the caller's scope from being reported as an ordinary
        // "no data" result.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /** 从页面缓存读取首页数据；userId 无效或无缓存时返回 null。 */
    fun readCachedDashboard(userId: Int): HomeDashboard? {
        // Same lookup as readFallbackDashboard: a non-positive id never touches the cache, and a
        // missing or unreadable entry gives null.
        if (userId <= 0) return null
        PageCacheStore.loadJson(
            HomeDashboardCachePayload::class.java,
            TabCacheKeys.homeDashboardKey(userId),
        )?.let { return it.toDashboard() }
        return null
    }

    /** 网络失败时的兜底：读取页面缓存。 */
    fun readFallbackDashboard(userId: Int): HomeDashboard? {
        if (userId <= 0) return null
        PageCacheStore.loadJson(
            HomeDashboardCachePayload::class.java,
            TabCacheKeys.homeDashboardKey(userId),
        )?.let { return it.toDashboard() }
        return null
    }

    /**
     * When cached dailyGoals is empty, for example in a payload first created by
     * refreshStudyDashboard from a default payload, the weekly goals are rebuilt from the single
     * dailyGoal. A stored signed avatar URL is reused only while CosSigner.isSignValid accepts it,
     * otherwise the header gets null. streakDays here comes from summary only, unlike the network
     * path, which prefers the profile value.
     */
    private fun HomeDashboardCachePayload.toDashboard(): HomeDashboard {
        val goals = dailyGoals.takeIf { it.isNotEmpty() }
            ?: HomeChartGoals.buildWeeklyGoals(null, dailyGoal)
        return HomeDashboard(
            summary = summary,
            activeBook = BookUiMapper.toActiveBookView(currentPlatform),
            buddies = buddies,
            header = HomeHeader(
                nickName = nickName,
                avatarUrl = avatarUrl,
                avatarSignedUrl = avatarSignedUrl
                    .takeIf { CosSigner.isSignValid(it) },
                streakDays = summary?.streakDays ?: 0,
            ),
            weeklyGoalsByDay = goals,
        )
    }

    /** payload 是否含有实质内容（摘要、当前书、好友、昵称或头像之一）。 */
    private fun HomeDashboardCachePayload.hasContent(): Boolean =
        summary != null ||
            currentPlatform != null ||
            buddies.isNotEmpty() ||
            nickName.isNotBlank() ||
            avatarUrl.isNotBlank()

    /** 持有可缓存的 payload + 本次是否至少成功拉到 buddies（区分「空列表」与「请求失败」）。 */
    private data class Fetched(
        val dashboard: HomeDashboard,
        val cachePayload: HomeDashboardCachePayload,
        val buddiesFetchSucceeded: Boolean,
    )

    /**
     * Five requests run concurrently inside one coroutineScope. Each request is wrapped on its
     * own, so a failing call yields null for that part only, while the outer wrapper turns any
     * other error into a null result. The result is null when the assembled payload has no
     * content, so callers treat "everything empty" the same as a failure.
     */
    private suspend fun fetchDashboardFromNetwork(): Fetched? = runCatchingCancellable {
        coroutineScope {
            val summaryJob = async {
                // takeIf isSuccess drops the data of a response that arrived but reports failure,
                // so a business error counts the same as a network error.
                runCatchingCancellable { wordRecordApi.homeSummary().takeIf { it.isSuccess }?.data }
                    .getOrNull()
            }
            val booksJob = async {
                runCatchingCancellable { userBookApi.myWordBooks().takeIf { it.isSuccess }?.data }
                    .getOrNull()
            }
            val buddiesJob = async {
                runCatchingCancellable {
                    // Only the first page of at most 8 buddies is fetched and cached.
                    buddyApi.listBuddies(page = 1, pageSize = 8).takeIf { it.isSuccess }?.data
                }
                    .getOrNull()
            }
            val profileJob = async {
                runCatchingCancellable { profileApi.getCurrentProfile(appId).takeIf { it.isSuccess }?.data }
                    .getOrNull()
            }
            // 学习配置：用于每周目标与每日目标
            val settingsJob = async {
                runCatchingCancellable { profileApi.getStudySettings().takeIf { it.isSuccess }?.data }
                    .getOrNull()
            }

            val summary = summaryJob.await()
            val currentPlatform = booksJob.await()?.currentPlatform
            val buddyPayload = buddiesJob.await()
            val buddies = buddyPayload?.list.orEmpty()
            // A non-null payload means the request succeeded even if its list is null or empty,
            // which lets loadDashboard tell "no buddies" from "buddy request failed".
            val buddiesFetchSucceeded = buddyPayload != null
            val profile = profileJob.await()
            val settings = settingsJob.await()

            // 图表基线取资料中的每日目标，缺省 30；缓存里的每日目标优先取学习配置。
            val dailyGoal = profile?.dailyGoal?.takeIf { it > 0 } ?: 30
            val dailyGoals = HomeChartGoals.buildWeeklyGoals(
                settings = settings,
                fallbackGoal = dailyGoal,
            )
            // Nickname and avatar fall back to the values held by the registered IUserService when
            // the profile is missing or blank, and become "" when neither has them.
            val authService: IUserService? = ServiceManager.getService(IUserService::class.java)
            val profileNameFromRemote = profile?.nickName?.trim()
                .orEmpty()
                .ifBlank { authService?.nickname?.trim().orEmpty() }
            val rawAvatarUrl = profile?.avatarUrl?.trim().orEmpty().ifBlank { authService?.avatarUrl?.trim().orEmpty() }
            // A blank URL is passed as null, so nothing is signed for a user without an avatar.
            val avatarSignedUrl = CosSigner.sign(rawAvatarUrl.takeIf { it.isNotBlank() })
            // The cache keeps settings.dailyGoal when it is positive. Example: settings goal 40
            // with profile goal 0 caches 40, while the chart fallback is 30.
            Fetched(
                dashboard = HomeDashboard(
                    summary = summary,
                    activeBook = BookUiMapper.toActiveBookView(currentPlatform),
                    buddies = buddies,
                    header = HomeHeader(
                        nickName = profileNameFromRemote,
                        avatarUrl = rawAvatarUrl,
                        avatarSignedUrl = avatarSignedUrl,
                        streakDays = profile?.streakDays ?: summary?.streakDays ?: 0,
                    ),
                    weeklyGoalsByDay = dailyGoals,
                ),
                cachePayload = HomeDashboardCachePayload(
                    summary = summary,
                    currentPlatform = currentPlatform,
                    buddies = buddies,
                    nickName = profileNameFromRemote,
                    avatarUrl = rawAvatarUrl,
                    avatarSignedUrl = avatarSignedUrl.orEmpty(),
                    dailyGoal = settings?.dailyGoal?.takeIf { it > 0 } ?: dailyGoal,
                    dailyGoals = dailyGoals,
                    cachedAt = System.currentTimeMillis(),
                ),
                buddiesFetchSucceeded = buddiesFetchSucceeded,
            ).takeIf { it.cachePayload.hasContent() }
        }
    }.getOrNull()

    /** 学习 tab 用轻量结果：summary + 当前书。 */
    data class StudyPartial(
        val summary: HomeSummaryDto?,
        val activeBook: BookUiMapper.ActiveBookView,
        val currentPlatform: CurrentPlatformBookDto?,
    )

    /**
     * Study-tab variant: only summary and books are requested, with the same per-request failure
     * isolation as the full fetch.
     */
    private suspend fun fetchStudyPartialFromNetwork(): StudyPartial? = runCatchingCancellable {
        coroutineScope {
            val summaryJob = async {
                runCatchingCancellable { wordRecordApi.homeSummary().takeIf { it.isSuccess }?.data }
                    .getOrNull()
            }
            val booksJob = async {
                runCatchingCancellable { userBookApi.myWordBooks().takeIf { it.isSuccess }?.data }
                    .getOrNull()
            }
            val summary = summaryJob.await()
            val currentPlatform = booksJob.await()?.currentPlatform
            // 发音评测录制上限：拉取到就落 PropertyStorage；字段缺失（0）保持上次缓存值不覆盖。
            summary?.pronEvalMaxRecords?.takeIf { it > 0 }?.let {
                // The value is passed before the key; a missing or zero limit leaves the earlier
                // stored value in place.
                PropertyStorage.putInt(it, "pron_eval_max_records")
            }
            // Null only when both requests produced nothing, so one successful part is enough to
            // count as a network result.
            if (summary == null && currentPlatform == null) return@coroutineScope null
            StudyPartial(
                summary = summary,
                activeBook = BookUiMapper.toActiveBookView(currentPlatform),
                currentPlatform = currentPlatform,
            )
        }
    }.getOrNull()

    /**
     * 刷新学习 tab ：待上报 flush → 拉取 summary + 当前计划。
     * 用同一份落盘缓存：summary/current 来自网络，其余字段沿用缓存。
     */
    suspend fun refreshStudyDashboard(userId: Int): HomeDashboard? {
        // The drains run in sequence and finish before any fetch starts, so the summary is
        // requested only after queued reports have been handled.
        MarkMasteredReporter.awaitDrain()
        ReviewedRecordReporter.awaitDrain()
        StudyDurationReporter.awaitDrain()

        // The cache is read before the network call so it can fill the fields this lighter fetch
        // does not request.
        val cached = if (userId > 0) {
            PageCacheStore.loadJson(
                HomeDashboardCachePayload::class.java,
                TabCacheKeys.homeDashboardKey(userId),
            )
        } else null

        val fetched = fetchStudyPartialFromNetwork()
        return if (fetched != null) {
            // Without a cache, a default payload supplies empty buddies, header and goals;
            // toDashboard then rebuilds weekly goals from its dailyGoal.
            val base = cached ?: HomeDashboardCachePayload()
            val payload = HomeDashboardCachePayload(
                summary = fetched.summary ?: base.summary,
                currentPlatform = fetched.currentPlatform ?: base.currentPlatform,
                buddies = base.buddies,
                nickName = base.nickName,
                avatarUrl = base.avatarUrl,
                avatarSignedUrl = base.avatarSignedUrl,
                dailyGoal = base.dailyGoal,
                dailyGoals = base.dailyGoals,
                cachedAt = System.currentTimeMillis(),
            )
            val dashboard = payload.toDashboard()
            // Saved even when only one of summary or current book was fetched, because the other
            // comes from the cache.
            if (userId > 0) {
                PageCacheStore.saveJson(payload, TabCacheKeys.homeDashboardKey(userId))
            }
            dashboard
        } else {
            // With no network result, the cache already loaded is used; if that was null, the same
            // key is read once more through readFallbackDashboard.
            cached?.toDashboard() ?: readFallbackDashboard(userId)
        }
    }

    /**
     * 拉首页数据并与已有缓存合并；网络失败时回退到持久缓存，再按配置回退 mock。
     * 仅在 payload 有实质内容时覆盖缓存。
     */
    suspend fun loadDashboard(userId: Int): HomeDashboard? {
        val fetched = fetchDashboardFromNetwork()
        if (fetched != null && fetched.cachePayload.hasContent()) {
            // Merging happens only for a valid user who already has a cache entry; otherwise the
            // fresh payload is used as it is.
            val merged = if (userId > 0) {
                val existing = PageCacheStore.loadJson(
                    HomeDashboardCachePayload::class.java,
                    TabCacheKeys.homeDashboardKey(userId),
                )
                if (existing != null) {
                    val newPayload = fetched.cachePayload
                    // Nullable fields keep the cached value when the new one is null, and strings
                    // keep it when the new one is blank. For the signed avatar URL, the first of
                    // new and cached that is still valid is kept, otherwise "".
                    val mergedPayload = HomeDashboardCachePayload(
                        summary = newPayload.summary ?: existing.summary,
                        currentPlatform = newPayload.currentPlatform ?: existing.currentPlatform,
                        buddies = when {
                            // Example: a successful request returning no buddies clears the cached
                            // list, while a failed request, whose list is empty via orEmpty, keeps
                            // the cached buddies.
                            fetched.buddiesFetchSucceeded -> newPayload.buddies
                            newPayload.buddies.isEmpty() -> existing.buddies
                            else -> newPayload.buddies
                        },
                        nickName = newPayload.nickName.ifBlank { existing.nickName },
                        avatarUrl = newPayload.avatarUrl.ifBlank { existing.avatarUrl },
                        avatarSignedUrl = listOf(
                            newPayload.avatarSignedUrl,
                            existing.avatarSignedUrl,
                        ).firstOrNull(CosSigner::isSignValid).orEmpty(),
                        dailyGoal = if (newPayload.dailyGoals.isNotEmpty()) {
                            // dailyGoal and dailyGoals are taken together from the same side, so
                            // the stored single goal always matches the stored weekly list.
                            newPayload.dailyGoal
                        } else {
                            existing.dailyGoal
                        },
                        dailyGoals = if (newPayload.dailyGoals.isNotEmpty()) {
                            newPayload.dailyGoals
                        } else {
                            existing.dailyGoals
                        },
                        cachedAt = System.currentTimeMillis(),
                    )
                    // The dashboard is rebuilt from the merged payload, so its header streak comes
                    // from summary and the signed URL is checked again by toDashboard.
                    Fetched(
                        dashboard = mergedPayload.toDashboard(),
                        cachePayload = mergedPayload,
                        buddiesFetchSucceeded = fetched.buddiesFetchSucceeded,
                    )
                } else {
                    fetched
                }
            } else {
                fetched
            }
            if (userId > 0) {
                val p = merged.cachePayload
                // Stricter than hasContent: a payload carrying only a name or avatar is returned
                // but not written over the cache.
                if (p.summary != null || p.currentPlatform != null || p.buddies.isNotEmpty()) {
                    PageCacheStore.saveJson(p, TabCacheKeys.homeDashboardKey(userId))
                }
            }
            // The merged dashboard is returned whether or not it was saved.
            return merged.dashboard
        }
        // The fallback order is the persistent cache first, then the preview dashboard only when
        // shouldUseMock allows it.
        return readFallbackDashboard(userId) ?: if (UiPreviewConfig.shouldUseMock()) {
            // A fixed sample with seven weekly bars (the last marked today), four recent words, no
            // buddies and weekly goals built from a goal of 30.
            HomeDashboard(
                summary = HomeSummaryDto(
                    weeklyStats = listOf(
                        HomeSummaryWeeklyDayDto(day = "mon", label = "周一", value = 42),
                        HomeSummaryWeeklyDayDto(day = "tue", label = "周二", value = 60),
                        HomeSummaryWeeklyDayDto(day = "wed", label = "周三", value = 100),
                        HomeSummaryWeeklyDayDto(day = "thu", label = "周四", value = 80),
                        HomeSummaryWeeklyDayDto(day = "fri", label = "周五", value = 120),
                        HomeSummaryWeeklyDayDto(day = "sat", label = "周六", value = 110),
                        HomeSummaryWeeklyDayDto(day = "sun", label = "今天", value = 80, today = true),
                    ),
                    weekDurationMin = 125,
                    studyDaysCount = 7,
                    recentWords = listOf(
                        HomeSummaryRecentWordDto(spell = "abandon", meaning = "v. 抛弃，放弃"),
                        HomeSummaryRecentWordDto(spell = "ability", meaning = "n. 能力，才能"),
                        HomeSummaryRecentWordDto(spell = "absolute", meaning = "adj. 绝对的"),
                        HomeSummaryRecentWordDto(spell = "abstract", meaning = "adj. 抽象的"),
                    ),
                ),
                activeBook = PreviewFixtures.activeBook(),
                buddies = emptyList(),
                header = HomeHeader(
                    nickName = "访客",
                ),
                weeklyGoalsByDay = HomeChartGoals.buildWeeklyGoals(null, 30),
            )
        } else {
            // Null tells the caller that neither network, cache nor preview data is available.
            null
        }
    }
}
