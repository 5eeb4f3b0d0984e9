/*
 * Shows the home tab's study dashboard: weekly chart, active book progress, quick counters, recent
 * words and a buddy list, with a login hint in place of content while signed out. On view creation
 * and at the start of loadData, a cached dashboard for the current user is rendered at once.
 * loadData then launches a job that binds the header and buddies from cache or fallback data,
 * fetches the network dashboard and binds its study sections. Each job result is bound only while
 * loadJob.isCurrent(token) holds, so an older launch cannot overwrite a newer one. Login changes
 * arrive through a listener registered in onResume and removed in onPause. Tapping the active book
 * may first show a review reminder dialog, which is limited per day by counters in
 * PropertyStorage.
 */
package com.velnonex.smartdict.home

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.analytics.trackAnalyticsPage
import com.velnonex.smartdict.baselib.ui.TabLoadStateBinder
import com.velnonex.smartdict.baselib.util.FragmentLoadJob
import com.velnonex.smartdict.baselib.util.NumberFormatUtils
import com.velnonex.smartdict.baselib.util.PullRefreshToast
import com.velnonex.smartdict.baselib.util.WordChangeBus
import com.velnonex.smartdict.buddy.BuddyServiceImpl
import com.velnonex.smartdict.buddy.IBuddyService
import com.velnonex.smartdict.network.BookUiMapper
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.bindBookCover
import com.velnonex.smartdict.network.bindDownloadProgress
import com.velnonex.smartdict.network.model.BuddyRecordDto
import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.HomeSummaryRecentWordDto
import com.velnonex.smartdict.network.model.HomeSummaryWeeklyDayDto
import com.velnonex.smartdict.profile.IProfileService
import com.velnonex.smartdict.profile.StudyReminderWord
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeFragment : Fragment(R.layout.fragment_home) {
  private lateinit var refresh: SwipeRefreshLayout
  private lateinit var loginHint: TextView
  private lateinit var content: LinearLayout
  private lateinit var tvBookName: TextView
  private lateinit var tvBookProgress: TextView
  private lateinit var progressBook: ProgressBar
  private lateinit var tvBuddies: TextView
  private lateinit var tvRecentWords: TextView
  private lateinit var rvBuddies: RecyclerView
  private lateinit var cardBuddies: View
  private lateinit var weekChart: WeekChartView
  private lateinit var tvChartSummary: TextView
  private lateinit var tvBookCoverMain: TextView
  private lateinit var tvBookCoverSub: TextView
  private lateinit var tvBookPercent: TextView
  private lateinit var gridRecentWords: LinearLayout
  private lateinit var tvQuickMistake: TextView
  private lateinit var tvQuickFavorite: TextView
  private lateinit var tvQuickMastered: TextView
  private lateinit var tabHeader: TabAppHeaderBinder
  /**
   * Becomes true only after a launched load finishes with its token still current. While it is
   * false, onResume runs a full loadData instead of the lighter refresh path. It is cleared on a
   * user change and on logout.
   */
  private var initialLoaded = false
  /**
   * Set once any dashboard has been rendered. PullRefreshToast receives it to choose how a failed
   * load is reported, and logout clears it.
   */
  private var hasDisplayData = false
  /**
   * User id the screen was last loaded for, with 0 meaning none. onResume compares it with the
   * current id to spot an account switch; for example, bound 12 and current 15 forces a fresh
   * load.
   */
  private var boundUserId = 0
  /**
   * Copied from the summary by bindSummary, or 0 without a summary, and passed on to the buddy
   * detail screens.
   */
  private var myStudyDays = 0
  /**
   * Also set by bindSummary. Only a positive value lets onActiveBookClick consider the review
   * reminder.
   */
  private var reviewDueCount = 0
  /**
   * Active book from the last bindSummary. Both book-opening paths check hasBook and a non-blank
   * bookCode before using it.
   */
  private var activeBook: BookUiMapper.ActiveBookView = BookUiMapper.ActiveBookView()
  /**
   * Buddy items currently given to the adapter, including signed avatar URLs. It is used to skip
   * redundant adapter updates and to reuse signatures for avatar keys that have not changed.
   */
  private var lastBuddySnapshot: List<HomeBuddyItem> = emptyList()
  private val buddyAdapter = HomeBuddyAdapter { onBuddyClick(it.id) }

  /**
   * Passes the signed avatar from the snapshot so the detail screen can reuse it, or null when the
   * id is not in the snapshot. Nothing opens while the fragment has no activity.
   */
  fun onBuddyClick(id: Int) {
    trackItemClick("buddy", mapOf("buddy_id" to id.toString()))
    activity?.let { activity ->
      val avatarUrl = lastBuddySnapshot.find { it.id == id }?.avatarSignedUrl
      ServiceManager.getService(IBuddyService::class.java)
        ?.showBuddyDetail(activity, id, myStudyDays, avatarUrl)
    }
  }
  /**
   * Lazy, so it is created on the first load that needs it. Every launch yields a token, and after
   * each suspend point the code checks that token before touching views.
   */
  private val loadJob by lazy { FragmentLoadJob(this) }
  /**
   * Held in a field so the same function instance goes to addListener and removeListener.
   */
  private val loginCb: (Boolean) -> Unit = { loggedIn -> onUserChanged(loggedIn) }

  /**
   * A login clears initialLoaded and reloads without the pull-refresh flag. A logout switches to
   * the login hint.
   */
  fun onUserChanged(loggedIn: Boolean) {
    if (loggedIn) {
      initialLoaded = false
      loadData(false)
    } else {
      showLoggedOutState()
    }
  }
  private lateinit var tabLoad: TabLoadStateBinder

  /**
   * Binds every lateinit view and listener. All other methods read these fields, so nothing may
   * touch the views before this has run.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.fragment_home, container, false)
    refresh = v.findViewById(R.id.refresh)
    loginHint = v.findViewById(R.id.tvLoginHint)
    content = v.findViewById(R.id.homeContent)
    tvBookName = v.findViewById(R.id.tvBookName)
    tvBookProgress = v.findViewById(R.id.tvBookProgress)
    progressBook = v.findViewById(R.id.progressBook)
    tvBuddies = v.findViewById(R.id.tvBuddies)
    tvRecentWords = v.findViewById(R.id.tvRecentWords)
    rvBuddies = v.findViewById(R.id.rvBuddies)
    cardBuddies = v.findViewById(R.id.cardBuddies)
    cardBuddies.setOnClickListener(HomeClickListener(this, 6))
    v.findViewById<View>(R.id.btnRecentAll).setOnClickListener(HomeClickListener(this, 2))
    // Buddies scroll horizontally in a single row.
    rvBuddies.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
    rvBuddies.adapter = buddyAdapter
    weekChart = v.findViewById(R.id.weekChart)
    tvChartSummary = v.findViewById(R.id.tvChartSummary)
    tvBookCoverMain = v.findViewById(R.id.tvBookCoverMain)
    tvBookCoverSub = v.findViewById(R.id.tvBookCoverSub)
    tvBookPercent = v.findViewById(R.id.tvBookPercent)
    gridRecentWords = v.findViewById(R.id.gridRecentWords)
    tvQuickMistake = v.findViewById(R.id.tvQuickMistake)
    tvQuickFavorite = v.findViewById(R.id.tvQuickFavorite)
    tvQuickMastered = v.findViewById(R.id.tvQuickMastered)
    v.findViewById<View>(R.id.quickMistake).setOnClickListener { _ ->
      trackItemClick("quick_mistake", emptyMap())
      launchWordList(WordListLaunch.mistakeLaunch())
    }
    v.findViewById<View>(R.id.quickFavorite).setOnClickListener { _ ->
      trackItemClick("quick_favorite", emptyMap())
      launchWordList(WordListLaunch.favoriteLaunch())
    }
    v.findViewById<View>(R.id.quickMastered).setOnClickListener { _ ->
      trackItemClick("quick_mastered", emptyMap())
      // The mastered list is built from a titled launch plus the mastered filter, unlike the
      // mistake and favorite lists, which use factory launches.
      launchWordList(WordListLaunch(getString(R.string.yanbiexinci_yizhangwo)).withFilter(WordListLaunch.FILTER_MASTERED))
    }
    tabHeader = TabAppHeaderBinder(this, v.findViewById(R.id.homeTabHeader)).apply {
      bindListeners()
      setTitle(getString(R.string.home_title))
      applyStyle(TabAppHeaderBinder.Style(true, false, true, true))
    }
    v.findViewById<View>(R.id.btnNotification).setOnClickListener { _ ->
      context?.let { NotificationDialog.show(it, childFragmentManager, source = "dashboard_header") }
    }
    // The retry from the error state reloads as a non-pull refresh.
    tabLoad = TabLoadStateBinder(v, refresh) { loadData(false) }
    // A pull refresh passes true, so a failure is reported as feedback to a user-started refresh.
    refresh.setOnRefreshListener { loadData(true) }
    loginHint.setOnClickListener { _ ->
      ServiceManager.getService(IUserService::class.java)?.showLoginDialog(requireActivity())
    }
    v.findViewById<View>(R.id.btnHomeExam).setOnClickListener { _ ->
      trackItemClick("exam_practice", emptyMap())
      startActivity(ExamPracticeActivity.newIntent(requireContext()))
    }
    v.findViewById<View>(R.id.btnHomeContinue).setOnClickListener { _ ->
      onActiveBookClick()
    }
    return v
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A review reminder restored with the screen has lost its callbacks, so they are set again.
    (childFragmentManager.findFragmentByTag("ReviewReminderDialog") as? ReviewReminderDialog)?.run {
      setOnReview { ServiceManager.getService(IWordService::class.java)?.openWordHome(this@HomeFragment.requireContext()) }
      setOnLearnNew { openActiveBookWords() }
    }
    // Registered on the activity's fragment manager, so a buddy removal reported by another screen
    // re-renders the cached dashboard here. The listener follows the view lifecycle.
    requireActivity().supportFragmentManager.setFragmentResultListener(
      "smartdict_buddy_removed",
      viewLifecycleOwner,
      { _, _ ->
        if (!isUserLoggedIn()) {
          showLoggedOutState()
          return@setFragmentResultListener
        }
        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        HomeRepository.readCachedDashboard(userId)?.let(::renderDashboard)
      },
    )
    // Renders the cache at once so content appears before onResume starts its network load.
    if (isUserLoggedIn()) {
      val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
      HomeRepository.readCachedDashboard(userId)?.let(::renderDashboard)
    }
    trackAnalyticsPage("page_main_home")
  }

  override fun onResume() {
    super.onResume()
    // Registered on every resume and removed in onPause, so login changes are only handled while
    // the fragment is resumed.
    ServiceManager.getService(IUserService::class.java)?.addListener(loginCb)
    if (!isUserLoggedIn()) {
      boundUserId = 0
      showLoggedOutState()
      return
    }

    val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
    // Account switch: the new id is recorded and a full load runs. Returning here skips the
    // lighter paths below.
    if (userId > 0 && userId != boundUserId) {
      boundUserId = userId
      initialLoaded = false
      loadData(false)
      return
    }

    loginHint.visibility = View.GONE
    content.visibility = View.VISIBLE
    if (!initialLoaded) {
      loadData(false)
      return
    }

    // A pending word change re-renders the cache, then fetches only the study dashboard without
    // reloading buddies. If the fetch returns null, the cache is rendered again.
    if (WordChangeBus.consumeHomeRefreshPending()) {
      HomeRepository.readCachedDashboard(userId)?.let(::renderDashboard)
      loadJob.launch { token ->
        val dashboard = HomeRepository.refreshStudyDashboard(userId)
        if (!loadJob.isCurrent(token)) return@launch
        if (dashboard != null) {
          bindStudySections(dashboard, reloadBuddies = false)
        } else {
          HomeRepository.readCachedDashboard(userId)?.let(::renderDashboard)
        }
      }
    } else {
      // With nothing pending, only the header is refreshed from local state and the notification
      // badge is updated.
      tabHeader.refreshFromLocal()
      tabHeader.refreshNotifyBadge()
    }
  }

  override fun onPause() {
    ServiceManager.getService(IUserService::class.java)?.removeListener(loginCb)
    super.onPause()
  }

  fun trackItemClick(itemType: String, extra: Map<String, String>) {
    // The extra entries are added after item_type, so an extra key named item_type replaces it.
    val params = buildMap {
      put("item_type", itemType)
      putAll(extra)
    }
    AnalyticsTracker.trackEvent("home_item_click", params)
  }

  fun isUserLoggedIn(): Boolean =
    ServiceManager.getService(IUserService::class.java)?.isLoggedIn == true

  /**
   * Signs avatar URLs and updates the adapter only when something differs from the snapshot. Empty
   * input with nothing already shown returns early and leaves the views as they are.
   */
  private suspend fun bindBuddies(buddies: List<BuddyRecordDto>) {
    if (buddies.isNotEmpty()) {
      BuddyServiceImpl.showPendingPeerDetail(requireContext(), buddies, myStudyDays, openedFromHomeFlow = false)
    }
    if (buddies.isEmpty()) {
      // Nothing is shown and nothing is cached, so there is nothing to clear.
      if (lastBuddySnapshot.isEmpty() && buddyAdapter.itemCount == 0) return
      rvBuddies.visibility = View.GONE
      tvBuddies.visibility = View.VISIBLE
      tvBuddies.text = getString(R.string.home_no_buddies)
      lastBuddySnapshot = emptyList()
      buddyAdapter.replaceItems(lastBuddySnapshot)
      return
    }

    val newItems = buddies.map { record -> HomeBuddyMapper.fromRecord(record) }
    rvBuddies.visibility = View.VISIBLE
    tvBuddies.visibility = View.GONE
    // When the avatar key changed, cachedUrl is null and CosSigner.signOrReuse receives no URL to
    // reuse.
    val signedItems =
      newItems.map { item ->
        // Reuse the previously signed URL only while the avatar key is unchanged.
        val cachedUrl =
          lastBuddySnapshot
            .find { it.id == item.id }
            ?.takeIf { it.avatarUrl == item.avatarUrl }
            ?.avatarSignedUrl
        item.copy(avatarSignedUrl = CosSigner.signOrReuse(item.avatarUrl, cachedUrl))
      }
    // Compares the lists with signatures stripped, so this detects added, removed or edited
    // buddies.
    val listChanged =
      signedItems.map { it.copy(avatarSignedUrl = null) } != lastBuddySnapshot.map { it.copy(avatarSignedUrl = null) }
    // Also catches the case where only a signature changed; for example, the same buddies with a
    // re-signed avatar still update the adapter.
    val signedRefreshed = signedItems != lastBuddySnapshot
    if (listChanged || signedRefreshed) {
      lastBuddySnapshot = signedItems
      buddyAdapter.replaceItems(signedItems)
      BuddyServiceImpl.showPendingPeerDetail(requireContext(), buddies, myStudyDays, openedFromHomeFlow = true)
    }
  }

  /**
   * Cache path with no signing. If the list matches the snapshot apart from signatures and the
   * adapter is non-empty, it returns and keeps the signed URLs from an earlier bindBuddies.
   */
  fun renderBuddies(buddies: List<BuddyRecordDto>) {
    if (buddies.isEmpty()) {
      rvBuddies.visibility = View.GONE
      tvBuddies.visibility = View.VISIBLE
      tvBuddies.text = getString(R.string.home_no_buddies)
      lastBuddySnapshot = emptyList()
      buddyAdapter.replaceItems(lastBuddySnapshot)
      return
    }
    val newItems = buddies.map { record -> HomeBuddyMapper.fromRecord(record) }
    val listUnchanged =
      newItems.map { it.copy(avatarSignedUrl = null) } == lastBuddySnapshot.map { it.copy(avatarSignedUrl = null) }
    if (listUnchanged && buddyAdapter.itemCount > 0) return

    rvBuddies.visibility = View.VISIBLE
    tvBuddies.visibility = View.GONE
    lastBuddySnapshot = newItems
    buddyAdapter.replaceItems(newItems)
    BuddyServiceImpl.showPendingPeerDetail(requireContext(), buddies, myStudyDays, openedFromHomeFlow = false)
  }

  /**
   * Synchronous render used for cached data. It sets no study reminder and signs no avatars.
   */
  private fun renderDashboard(dashboard: HomeDashboard) {
    hasDisplayData = true
    tabLoad.hideError()
    bindSummary(dashboard)
    tabHeader.applyHeader(dashboard.header)
    renderBuddies(dashboard.buddies)
  }

  /**
   * Binds the network result and pushes the study reminder data to the profile service.
   * reloadBuddies picks between a full header and buddy bind and only showing a pending peer
   * detail.
   */
  private suspend fun bindStudySections(dashboard: HomeDashboard, reloadBuddies: Boolean) {
    hasDisplayData = true
    tabLoad.hideError()
    bindSummary(dashboard)
    dashboard.summary?.let { summary ->
      val weeklyGoals = dashboard.weeklyGoalsByDay.ifEmpty { HomeChartGoals.buildWeeklyGoals(null) }
      val today = summary.weeklyStats.find { it.today }
      val dailyGoal = today?.let { HomeChartGoals.resolveDayGoal(weeklyGoals, it.day) } ?: 0
      // Review is due only when a positive goal is met. For example, goal 20 and today's value 25
      // give true; goal 0 gives false.
      val reviewDue = dailyGoal > 0 && (today?.value ?: 0) >= dailyGoal
      val nextWord =
        summary.nextWord?.let { word ->
          StudyReminderWord(
            wordId = word.wordId,
            spell = word.spell,
            uk = word.uk,
            us = word.us,
            meaning = word.meaning,
            bookCode = word.bookCode,
            bookName = word.bookName,
          )
        }
      // The active book is saved only for a book that exists and has a non-blank code.
      dashboard.activeBook.takeIf { it.hasBook && it.bookCode.isNotBlank() }?.let { book ->
        ServiceManager.getService(IProfileService::class.java)
          ?.saveActiveBook(book.bookCode, book.name)
      }
      // Called even when there is no next word or no entry for today, with 0 for both goal and
      // progress.
      ServiceManager.getService(IProfileService::class.java)?.showStudyReminder(
        nextWord,
        reviewDue,
        dailyGoal,
        today?.value ?: 0,
        summary.streakDays,
        dashboard.header.nickName,
      )
    }
    if (reloadBuddies) bindHeaderAndBuddies(dashboard)
    else BuddyServiceImpl.showPendingPeerDetail(requireContext(), dashboard.buddies, myStudyDays, openedFromHomeFlow = true)
  }

  private suspend fun bindHeaderAndBuddies(dashboard: HomeDashboard) {
    val summary = dashboard.summary
    // Uses the header streak when positive, otherwise the summary streak, otherwise 0. Example:
    // header 0 and summary 5 show 5.
    val badge = dashboard.header.streakDays.takeIf { it > 0 } ?: summary?.streakDays ?: 0
    // The header receives the raw avatar key, its signed URL and the chosen streak badge.
    tabHeader.apply(dashboard.header.nickName, dashboard.header.avatarUrl, dashboard.header.avatarSignedUrl, badge)
    bindBuddies(dashboard.buddies)
  }

  /**
   * Fills every summary-driven view and stores myStudyDays, reviewDueCount and activeBook, which
   * the click handlers read later. A null summary shows zeros and empty states.
   */
  private fun bindSummary(dashboard: HomeDashboard) {
    val summary: HomeSummaryDto? = dashboard.summary
    myStudyDays = summary?.studyDaysCount ?: 0
    reviewDueCount = summary?.reviewDueCount ?: 0
    val weeklyGoals = dashboard.weeklyGoalsByDay.ifEmpty { HomeChartGoals.buildWeeklyGoals(null) }
    val weekly: List<HomeSummaryWeeklyDayDto> = summary?.weeklyStats ?: emptyList()
    val recentWords = summary?.recentWords ?: emptyList()
    // A non-positive server total is replaced by the sum of the daily values; for example, total 0
    // with daily values 3 and 5 gives 8.
    val weekWords = (summary?.weekWordsTotal ?: 0).takeIf { it > 0 } ?: weekly.sumOf { it.value }
    val weekMinutes = summary?.weekDurationMin ?: 0
    // When the week has no words, shows the total learned instead; with no summary at all 0 is
    // shown.
    val totalWords = weekWords.takeIf { it > 0 } ?: (summary?.totalWordsLearned ?: 0)
    // The total is formatted with NumberFormatUtils and the minutes are passed as a raw Int.
    tvChartSummary.text = getString(R.string.home_week_summary, NumberFormatUtils.formatNumber(totalWords), weekMinutes)
    val chartData =
      if (weekly.isNotEmpty()) {
        // A blank label falls back to the day key.
        weekly.map { day ->
          WeekChartView.Day(
            label = day.label.ifBlank { day.day },
            value = day.value,
            goal = HomeChartGoals.resolveDayGoal(weeklyGoals, day.day),
            isToday = day.today,
          )
        }
      } else {
        // Without weekly stats, the chart shows seven fixed days keyed mon to sun, each with value
        // 0 and the goal resolved for its key.
        val fallback =
          listOf(
            "mon" to "\u5468\u4e00",
            "tue" to "\u5468\u4e8c",
            "wed" to "\u5468\u4e09",
            "thu" to "\u5468\u56db",
            "fri" to "\u5468\u4e94",
            "sat" to "\u5468\u516d",
            "sun" to "\u4eca\u5929",
          )
        // The pair's label is ignored in destructuring, and fallback[index].second reads the same
        // label. Index 6, the sun entry, is marked as today.
        fallback.mapIndexed { index, (day, _) ->
          WeekChartView.Day(
            label = fallback[index].second,
            value = 0,
            goal = HomeChartGoals.resolveDayGoal(weeklyGoals, day),
            isToday = index == 6,
          )
        }
      }
    weekChart.setData(chartData)
    val book = dashboard.activeBook
    activeBook = book
    book.bindBookCover(tvBookName, tvBookCoverMain, tvBookCoverSub)
    val progressText =
      getString(
        R.string.home_book_progress,
        NumberFormatUtils.formatNumber(book.learned),
        NumberFormatUtils.formatNumber(book.total),
      )
    // The book's progress views are filled through bindDownloadProgress, with the formatted
    // learned-of-total text passed in.
    book.bindDownloadProgress(tvBookProgress, progressBook, tvBookPercent, progressText, null, false)

    tvQuickMistake.text = NumberFormatUtils.formatNumber(summary?.mistakeCount ?: 0)
    tvQuickFavorite.text = NumberFormatUtils.formatNumber(summary?.favoriteCount ?: 0)
    tvQuickMastered.text = NumberFormatUtils.formatNumber(summary?.masteredCount ?: 0)

    // Cleared first so that repeated binds do not stack duplicate rows.
    gridRecentWords.removeAllViews()
    if (recentWords.isEmpty()) {
      gridRecentWords.visibility = View.GONE
      tvRecentWords.visibility = View.VISIBLE
      tvRecentWords.text = getString(R.string.home_recent_empty)
    } else {
      tvRecentWords.visibility = View.GONE
      gridRecentWords.visibility = View.VISIBLE
      // At most 8 words are shown. Rows after the first get a 12dp top margin, for example 24px at
      // density 2.0.
      recentWords.take(8).forEachIndexed { index, word ->
        val item =
          LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams =
              LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT,
              )
                .apply {
                  topMargin =
                    (if (index > 0) (12 * resources.displayMetrics.density).toInt() else 0)
                }
            setOnClickListener { _ -> onRecentWordClick(word) }
          }
        item.addView(
          TextView(requireContext()).apply {
            text = word.spell
            setTextColor(ContextCompat.getColor(requireContext(), R.color.bvoc_text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTypeface(typeface, Typeface.BOLD)
          }
        )
        // The meaning row is added only for a non-blank meaning and is cut to one line with an
        // ellipsis.
        if (word.meaning.isNotBlank()) {
          item.addView(
            TextView(requireContext()).apply {
              text = word.meaning
              setTextColor(ContextCompat.getColor(requireContext(), R.color.bvoc_text_muted))
              setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
              maxLines = 1
              ellipsize = TextUtils.TruncateAt.END
            }
          )
        }
        gridRecentWords.addView(item)
      }
    }
  }

  /**
   * Shows cached data first, then a local header and buddies, then the network dashboard.
   * userPullRefresh only affects how a failure is reported.
   */
  fun loadData(userPullRefresh: Boolean) {
    if (!isUserLoggedIn()) {
      showLoggedOutState()
      return
    }

    val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
    boundUserId = userId
    loginHint.visibility = View.GONE
    content.visibility = View.VISIBLE
    tabLoad.hideError()
    // A user id of 0 skips the cache, so a full local and network load follows.
    val cachedFast = if (userId > 0) HomeRepository.readCachedDashboard(userId)?.also(::renderDashboard) else null
    if (cachedFast == null) tabHeader.refreshFromLocal()
    tabHeader.refreshNotifyBadge()
    // The spinner shows only when there was no cache to display.
    refresh.isRefreshing = cachedFast == null
    loadJob.launch { token ->
      val local = cachedFast ?: HomeRepository.readFallbackDashboard(userId)
      if (local != null && loadJob.isCurrent(token)) {
        bindHeaderAndBuddies(local)
      }
      val dashboard = HomeRepository.loadDashboard(userId)
      // Stale result: a newer launch or a logout has replaced this one, so nothing is bound.
      if (!loadJob.isCurrent(token)) return@launch
      refresh.isRefreshing = false
      // Set even when the load fails, so onResume does not retry on its own. Pull-to-refresh or
      // the error retry can reload.
      initialLoaded = true
      if (dashboard == null) {
        PullRefreshToast.showRefreshFeedback(this, userPullRefresh, hasDisplayData, tabLoad)
        return@launch
      }
      bindStudySections(dashboard, reloadBuddies = true)
    }
  }

  /**
   * Resets every load flag and the bound user, so the next login or resume performs a full load.
   */
  fun showLoggedOutState() {
    refresh.isRefreshing = false
    loginHint.visibility = View.VISIBLE
    content.visibility = View.GONE
    tabLoad.hideError()
    hasDisplayData = false
    initialLoaded = false
    boundUserId = 0
    tabHeader.setBadgeCount(0)
    tabHeader.refreshFromLocal()
  }

  private fun onRecentWordClick(word: HomeSummaryRecentWordDto) {
    val wordId = word.wordId
    // Ids of 0 or below are ignored without tracking the click.
    if (wordId <= 0) return
    trackItemClick("recent_word", mapOf("word_id" to wordId.toString()))

    // Opens the word by id inside the active book's name, with an empty book code.
    ServiceManager.getService(IWordService::class.java)?.openWordBook(
      requireContext(),
      "",
      activeBook.name,
      wordId,
    )
  }

  /**
   * The click is tracked before the book check, so it is counted even when no book is set.
   */
  fun onActiveBookClick() {
    trackItemClick("active_book", emptyMap())
    if (!activeBook.hasBook || activeBook.bookCode.isBlank()) return
    // The review reminder pops up at most twice a day and not while snoozed.
    if (reviewDueCount > 0) {
      // A snooze value of 0 or below means no snooze is set. Otherwise the reminder stays off
      // until that epoch millisecond.
      val snoozeUntil = PropertyStorage.getLong("review_reminder_snooze_until_ms")
      if (snoozeUntil <= 0L || System.currentTimeMillis() >= snoozeUntil) {
        val storedDate = PropertyStorage.getString("review_reminder_popup_date", "")
        // Dates use yyyy-MM-dd in the default time zone, so the daily count resets as soon as the
        // stored string differs from today.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val shownToday = if (storedDate == today) PropertyStorage.getInt("review_reminder_popup_count") else 0
        if (shownToday < ReviewReminderPrefs.MAX_PER_DAY) {
          val popupDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
          // Computes the same value as shownToday: the stored count if the stored date is today,
          // otherwise 0.
          val count =
            if (PropertyStorage.getString("review_reminder_popup_date", "") == popupDate) {
              val savedDate = PropertyStorage.getString("review_reminder_popup_date", "")
              val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
              if (savedDate == currentDate) PropertyStorage.getInt("review_reminder_popup_count") else 0
            } else {
              0
            }
          PropertyStorage.putString("review_reminder_popup_date", popupDate)
          // Saves today's date and the count plus one. For example, one earlier popup today is
          // stored as 2.
          PropertyStorage.putInt(count + 1, "review_reminder_popup_count")
          // Review opens review mode and Learn new opens the active book. The second argument is a
          // 50/50 random flag drawn on each show.
          ReviewReminderDialog.newInstance(
            reviewDueCount,
            Math.random() < 0.5,
            { ServiceManager.getService(IWordService::class.java)?.openWordHome(requireContext()) },
            { openActiveBookWords() },
          ).show(childFragmentManager, "ReviewReminderDialog")
          // The dialog callbacks open review or the book, so the direct open below is skipped.
          return
        }
      }
    }
    // Reached when nothing is due, while snoozed or once the daily limit is hit.
    openActiveBookWords()
  }

  /**
   * Shared by the book card and the dialog's learn-new action. It opens the whole active book.
   */
  fun openActiveBookWords() {
    if (!activeBook.hasBook || activeBook.bookCode.isBlank()) return
    ServiceManager.getService(IWordService::class.java)?.openWordBook(
      requireContext(),
      activeBook.bookCode,
      activeBook.name,
    )
  }

  /**
   * Signed-out taps show the login hint instead of opening the list.
   */
  fun launchWordList(launch: WordListLaunch) {
    if (!isUserLoggedIn()) {
      showLoggedOutState()
      return
    }

    ServiceManager.getService(IWordService::class.java)?.openWordList(
      requireContext(),
      launch,
    )
  }

  companion object
}
