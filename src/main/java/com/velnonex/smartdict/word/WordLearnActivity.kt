/*
 * Runs a word-card study screen that pages through cards in a ViewPager2 and picks one of three
 * sources in onCreate from intent extras: index-aligned arrays (list mode), a single word id, or
 * paged batches by book code or in review mode. Every card reads from the shared `words` list by
 * pager position, and `currentIndex` follows the selected page. Selecting a page restarts the
 * study-duration session, prefetches the next batch or neighbouring list details, and rebinds the
 * pronunciation overlay. Card actions update today's counters once per word through the bumped
 * sets, patch WordChangeBus and submit records that onPause flushes. Views are lateinit and bound
 * in onCreate, so anything touching them must run after it.
 */
package com.velnonex.smartdict.word

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.apm.ApmTracker
import com.velnonex.smartdict.baselib.apm.PlaybackFailReporter
import com.velnonex.smartdict.baselib.util.HomeSummaryDelta
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.WordChangeBus
import com.velnonex.smartdict.baselib.util.WordPatch
import com.velnonex.smartdict.baselib.util.WordStudyDurationTracker
import com.velnonex.smartdict.network.MarkMasteredItem
import com.velnonex.smartdict.network.MarkMasteredReporter
import com.velnonex.smartdict.network.PronunciationAudioCache
import com.velnonex.smartdict.network.ReviewedRecordItem
import com.velnonex.smartdict.network.ReviewedRecordReporter
import com.velnonex.smartdict.network.StudyDurationReporter
import com.velnonex.smartdict.network.cache.HomeDashboardCache
import com.velnonex.smartdict.network.model.StudyRecordActionDto
import com.velnonex.smartdict.profile.IProfileService
import com.velnonex.smartdict.profile.IVipService
import com.velnonex.smartdict.profile.StudyReminderText
import com.velnonex.smartdict.profile.StudyReminderWord
import com.velnonex.smartdict.profile.VipStatus
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.word.pron.PronEvalController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Implements WordCardHost so card fragments read word data and route user actions back here by
 * pager position.
 */
class WordLearnActivity : AppCompatActivity(), WordCardHost {

    companion object {
        /**
         * Intent extra keys read in onCreate; the list arrays are matched to EXTRA_LIST_WORD_IDS
         * by index, and a shorter array falls back to empty text, false or an encounter of 1.
         */
        private const val EXTRA_BOOK_CODE = "bookCode"
        private const val EXTRA_BOOK_NAME = "bookName"
        private const val EXTRA_TITLE_OVERRIDE = "titleOverride"
        private const val EXTRA_WORD_ID = "wordId"
        private const val EXTRA_LIST_MODE = "listMode"
        private const val EXTRA_REVIEW_MODE = "reviewMode"
        private const val EXTRA_LIST_WORD_IDS = "listWordIds"
        private const val EXTRA_LIST_SPELLS = "listSpells"
        private const val EXTRA_LIST_DEFS = "listDefs"
        private const val EXTRA_LIST_MASTERED = "listMastered"
        private const val EXTRA_LIST_FAVORITE = "listFavorite"
        private const val EXTRA_LIST_ENCOUNTER = "listEncounter"
        private const val EXTRA_LIST_START = "listStart"
        /**
         * Internal so other files of this package can read the page sizes.
         */
        internal const val BATCH_SIZE = 10
        internal const val REVIEW_BATCH_SIZE = 30

        /**
         * Only INITIAL makes loadBatch show the loading spinner; goNext passes APPEND_NAVIGATE
         * when the user runs past the last card, and onPageSelected passes PREFETCH two cards
         * before the end.
         */
        enum class BatchLoadMode {
            INITIAL,
            APPEND_NAVIGATE,
            PREFETCH,
        }

        // Entry points of the decompiled WordLearnClickListener, WordLearnInvoker and WordLearnRunnable.
        @JvmStatic
        fun onPreviousClick(activity: WordLearnActivity) {
            // Only the lower bound is checked here; a negative result is impossible because
            // currentIndex must be above 0.
            if (activity.currentIndex > 0) activity.pager.currentItem = activity.currentIndex - 1
        }

        @JvmStatic
        fun onNextClick(activity: WordLearnActivity) = activity.goNext(manual = true)

        @JvmStatic
        fun onPlayClick(activity: WordLearnActivity) = speakCurrent(activity)

        @JvmStatic
        fun speakCurrent(activity: WordLearnActivity) = activity.playAudio(activity.currentIndex, "us")

        /** True when the pronunciation controller holds another word than the current card's. */
        @JvmStatic
        fun checkPronEvalWordChange(activity: WordLearnActivity): Boolean =
            activity.pronController.currentWordId != activity.words.getOrNull(activity.currentIndex)?.wordId

        /**
         * When currentIndex is out of range (for example an empty list), the controller gets an
         * empty spell and a null id.
         */
        @JvmStatic
        fun applyPronEvalWordChange(activity: WordLearnActivity) {
            val word = activity.words.getOrNull(activity.currentIndex)
            activity.pronController.setWordAndId(word?.spell.orEmpty(), word?.wordId)
        }
    }

    /**
     * Showing rebinds the overlay through refreshCurrentCard, which does nothing until content is
     * ready; hiding resets the controller.
     */
    fun setPronEvalVisible(visible: Boolean) {
        if (visible) refreshCurrentCard() else pronController.reset()
    }

    /**
     * The one list handed to the adapter; it is mutated in place, and every position argument in
     * this class is an index into it.
     */
    internal val words = mutableListOf<WordView>()
    val adapter: WordPagerAdapter by lazy { WordPagerAdapter(this) }

    internal var bookCode = ""
    internal var bookName = ""
    internal var titleOverride = ""
    /**
     * A value above 0 selects single-word mode, which turns off batch prefetch and the reminder in
     * onPause and fixes the progress bar at 100.
     */
    private var entryWordId = 0
    private var listMode = false
    private var reviewMode = false
    internal val isReviewMode get() = reviewMode

    /**
     * Written by onPageSelected, resetCurrentIndex and the list-mode start position; goNext and
     * most card actions read the current word through it.
     */
    internal var currentIndex = 0
    /**
     * Cursor passed to loadBatch to continue after the last loaded word.
     */
    internal var lastSortOrder = 0
    internal var hasMore = false
    /**
     * Guard against overlapping batch loads; it is set in loadBatch and cleared only through
     * clearLoadingMore, so if it is never cleared no further batch can load.
     */
    private var loadingMore = false
    internal var batchLoadJob: Job? = null
    private var playAudioJob: Job? = null
    /**
     * Word ids whose detail has been requested and applied; prefetchListDetails skips these ids.
     */
    internal val detailLoadedIds = mutableSetOf<Int>()

    /**
     * True between showContent and showError; it gates the duration session in onResume,
     * refreshCurrentCard, and the UI refresh after a VIP status change.
     */
    private var contentReady = false
    internal var showEnDefs = true

    /**
     * Reported to cards together with advancedQuotaLimit as the pair returned by getCardList.
     */
    internal var advancedQuotaUsed = 0

    private var dailyGoal = 0

    internal var learnedToday = 0

    internal var reviewedToday = 0

    internal var advancedQuotaLimit = 10

    /**
     * Also set to true when skipVipCheck is on; isReady reports this flag, while the pronunciation
     * controller checks either flag.
     */
    internal var vipActive = false
    private var skipVipCheck = false
    internal var bookTotal = 0
    internal var autoAdvanceOnSpell = false

    internal lateinit var toolbar: androidx.appcompat.widget.Toolbar

    internal lateinit var pager: ViewPager2
    internal lateinit var loading: ProgressBar
    private lateinit var panelError: View
    private lateinit var tvError: TextView
    internal lateinit var progressTrack: View
    internal lateinit var progressFill: View
    internal lateinit var encounter: TextView
    private lateinit var learnedTodayTv: TextView
    private lateinit var btnMastered: TextView
    private lateinit var btnNext: TextView
    internal lateinit var bottomBar: View
    private lateinit var pronController: PronEvalController

    /**
     * Each finished stretch goes to StudyDurationReporter.
     */
    private val durationTracker = WordStudyDurationTracker(StudyDurationCallback())

    /**
     * Word ids already counted today; adding to these sets succeeds once per word, which keeps
     * learnedToday and reviewedToday from counting the same word twice.
     */
    private val learnedTodayBumped = mutableSetOf<Int>()
    private val reviewedTodayBumped = mutableSetOf<Int>()

    private val playbackFailReporter = PlaybackFailReporter(
        apmType = "word_audio_play_fail",
        showToast = { ToastUtils.showToast(this, "播放失败，稍后重试") },
    )

    /**
     * A player error goes to handleAudioPlayError, which may delete the cached file and retry
     * once.
     */
    internal val audio = WordAudioPlayer { handleAudioPlayError() }
    internal val audioPlayer get() = audio

    /**
     * Remembered by playAudio so a player error can retry the same url; cleared again before each
     * new play.
     */
    private var lastPlayRawUrl: String? = null
    private var playAttemptedLocal = false
    internal fun markPlayAttempted() { playAttemptedLocal = true }

    /**
     * Streams the audio into the cache on the IO dispatcher, and the onCached callback may start
     * playback before the download ends, so `played` is checked as well as the result. If neither
     * happened, a raw url that differs from playUrl gets one more try. A failure is reported only
     * if nothing played; for example, when rawForCache equals playUrl and the first stream fails,
     * there is no second try and the reason is stream_to_cache_failed.
     */
    internal suspend fun streamAndPlayLocal(cacheKey: String, playUrl: String, rawForCache: String?) {
        val played = Ref.BooleanRef()
        // Called from the download thread: WordActionDispatcher plays the file on the main thread, once.
        val onCached = WordActionDispatcher(played, 3, this)
        val cacheSuccess = withContext(Dispatchers.IO) { PronunciationAudioCache.streamToCache(cacheKey, playUrl, onCached) }
        if (cacheSuccess || played.element) return
        // Retry with the raw url when it differs from the play url
        val rawUrl = rawForCache?.takeIf { it.isNotBlank() && it != playUrl }
        if (rawUrl != null) {
            withContext(Dispatchers.IO) { PronunciationAudioCache.streamToCache(cacheKey, rawUrl, onCached) }
        }
        if (!played.element) {
            playbackFailReporter.report("stream_to_cache_failed")
        }
    }

    /**
     * Reports at once unless a local play was marked; otherwise the flag is cleared first, so a
     * second error for the same play reports instead of retrying again.
     */
    private fun handleAudioPlayError() {
        if (!playAttemptedLocal) {
            playbackFailReporter.report("media_player_error")
            return
        }
        playAttemptedLocal = false
        val retryUrl = lastPlayRawUrl
        if (retryUrl.isNullOrBlank()) {
            playbackFailReporter.report("media_player_error")
            return
        }
        // Counts as online only when there is an active network that advertises internet
        // capability; a missing service or network counts as offline.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val online = cm?.activeNetwork?.let { net ->
            cm.getNetworkCapabilities(net)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } ?: false
        if (!online) {
            playbackFailReporter.report("media_player_error offline")
            return
        }
        // The cached file may be corrupt: drop it and stream again
        PronunciationAudioCache.deleteCached(retryUrl)

        // Cancels any running play job so only one retry or playback coroutine is active.
        playAudioJob?.cancel()
        playAudioJob = lifecycleScope.launch {
            // Hands off to the two-argument handleAudioPlayError with the url saved by playAudio.
            handleAudioPlayError(this@WordLearnActivity, retryUrl)
        }
    }

    /**
     * Ignores non-positive ids and null records. learnedToday is taken from the record as given,
     * but reviewedToday is only ever raised (for example, local 5 and record 3 keeps 5). Both bump
     * sets get the word so later local actions do not count it again.
     */
    fun applyStudyRecord(wordId: Int, record: StudyRecordActionDto?) {
        if (wordId <= 0 || record == null) return
        learnedToday = record.learnedToday
        if (record.reviewedToday > reviewedToday) reviewedToday = record.reviewedToday
        learnedTodayBumped.add(wordId)
        reviewedTodayBumped.add(wordId)
        refreshProgressHeader()
    }

    private fun markReviewed() {
        val view = words.getOrNull(currentIndex) ?: return
        AnalyticsTracker.trackEvent("word_reviewed_click", mapOf(
            "word_id" to view.wordId.toString(),
        ))
        durationTracker.reportSpellDuration()
        // add is true only the first time, so marking the same word reviewed twice raises
        // reviewedToday once.
        if (reviewedTodayBumped.add(view.wordId)) {
            reviewedToday++
            refreshProgressHeader()
        }
        // coerceAtLeast(1) keeps the count positive even if the increment wraps past Int.MAX_VALUE
        // to a negative value.
        view.encounterCount = (view.encounterCount + 1).coerceAtLeast(1)
        WordChangeBus.applyPatch(
            view.wordId,
            WordPatch(encounterCount = view.encounterCount),
        )

        // An empty bookCode is sent as null; onPause later calls ReviewedRecordReporter.flush.
        ReviewedRecordReporter.submit(
            ReviewedRecordItem(
                wordId = view.wordId,
                bookCode = bookCode.ifEmpty { null },
                sortOrder = view.sortOrder,
            ),
            onSuccess = WordActionDispatcher(this, 2, view),
        )

        ToastUtils.showToast(this, "已记为复习")
        // manual = false so no next-click analytics event is logged for this automatic advance.
        goNext(manual = false)
    }

    /**
     * Returns quietly when the service is missing or the status is not a VipStatus. The UI is
     * refreshed only when content is ready and either flag actually changed; in that case the
     * header, the current card fragment and the pronunciation controller are updated.
     */
    internal suspend fun refreshPronEvalVipFlags() {
        val vipSvc = ServiceManager.getService(IVipService::class.java) ?: return
        val vipStatus = vipSvc.fetchVipStatus() as? VipStatus ?: return
        val wasVipActive = vipActive
        val wasSkipVipCheck = skipVipCheck
        skipVipCheck = vipStatus.skipVipCheck
        vipActive = skipVipCheck || vipStatus.vipActive
        if (contentReady && (wasVipActive != vipActive || wasSkipVipCheck != skipVipCheck)) {
            refreshProgressHeader()
            val position = pager.currentItem
            if (position >= 0 && position < words.size) {
                // The fragment is looked up by the "f" + item id tag; if none is attached under
                // that tag, the safe cast yields null and the card is not refreshed.
                val tag = "f${adapter.getItemId(position)}"
                (supportFragmentManager.findFragmentByTag(tag) as? WordCardFragment)?.refreshVipState()
            }
            pronController.refreshVipState()
        }
    }

    /**
     * Clears both sets after a new list is loaded, then reseeds only the learned set from words
     * already learned today; the reviewed set starts empty.
     */
    internal fun resetTodayBumps(list: List<WordView>) {
        learnedTodayBumped.clear()
        reviewedTodayBumped.clear()
        list.filter { it.isLearnedToday }.forEach { learnedTodayBumped.add(it.wordId) }
    }

    /**
     * Views are bound and the loading state is shown before the intent is read, because every
     * branch below touches them. The branches take precedence in this order: list mode, then a
     * single entry word, then the check for a missing book code, then the first batch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_learn)

        toolbar = findViewById(R.id.toolbar)
        toolbar.inflateMenu(R.menu.menu_word_learn)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        toolbar.setOnMenuItemClickListener { item -> handleMenuItem(item) }

        pager = findViewById(R.id.pager_words)
        pager.adapter = adapter
        pager.offscreenPageLimit = 1
        pager.registerOnPageChangeCallback(WordLearnActivityBindViews3(this))

        loading = findViewById(R.id.loading)
        panelError = findViewById(R.id.panel_error)
        tvError = findViewById(R.id.tv_error)
        findViewById<View>(R.id.iv_failure_icon).setOnClickListener { retryLoad() }
        progressTrack = findViewById(R.id.word_progress_track)
        progressFill = findViewById(R.id.word_progress_fill)
        encounter = findViewById(R.id.tv_encounter)
        learnedTodayTv = findViewById(R.id.tv_learned_today)
        btnMastered = findViewById(R.id.btn_mastered)
        btnNext = findViewById(R.id.btn_next)
        bottomBar = findViewById(R.id.bottom_bar)
        btnMastered.setOnClickListener { onMasteredClick() }
        btnNext.setOnClickListener { goNext(manual = true) }
        showLoading()

        // The VIP predicate is a lambda, so later flag updates from refreshPronEvalVipFlags take
        // effect without recreating the controller.
        pronController = PronEvalController(this) { vipActive || skipVipCheck }
        pronController.attachOverlay()
        lifecycleScope.launch {
            refreshVipFlagsOnCreate()
        }

        bookCode = intent.getStringExtra(EXTRA_BOOK_CODE).orEmpty()
        bookName = intent.getStringExtra(EXTRA_BOOK_NAME) ?: getString(R.string.tab_practice)
        titleOverride = intent.getStringExtra(EXTRA_TITLE_OVERRIDE).orEmpty()
        entryWordId = intent.getIntExtra(EXTRA_WORD_ID, 0)
        listMode = intent.getBooleanExtra(EXTRA_LIST_MODE, false)
        reviewMode = intent.getBooleanExtra(EXTRA_REVIEW_MODE, false)

        // The override also replaces bookName, which onPause puts into the study reminder.
        if (titleOverride.isNotEmpty()) {
            bookName = titleOverride
        }
        toolbar.title = bookName
        // Review mode replaces the mastered listener set above with markReviewed and shows the
        // review-info menu item.
        if (reviewMode) {
            btnMastered.text = "✓ 已复习"
            btnMastered.setOnClickListener { markReviewed() }
            toolbar.menu?.findItem(R.id.action_failure)?.isVisible = true
        }

        val profileSvc = ServiceManager.getService(IProfileService::class.java)
        // With no profile service the goal is 0, which makes the progress ratio 0 in batch mode.
        dailyGoal = profileSvc?.dailyGoal ?: 0

        if (listMode) {
            val wordIds = intent.getIntArrayExtra(EXTRA_LIST_WORD_IDS) ?: intArrayOf()
            // An empty id list shows the error panel and stops here, so contentReady stays false.
            if (wordIds.isEmpty()) {
                val msg = getString(R.string.word_card_empty)
                showError(msg, "empty_word_list")
                return
            }
            val spells = intent.getStringArrayExtra(EXTRA_LIST_SPELLS) ?: emptyArray()
            val defs = intent.getStringArrayExtra(EXTRA_LIST_DEFS) ?: emptyArray()
            val mastered = intent.getBooleanArrayExtra(EXTRA_LIST_MASTERED) ?: booleanArrayOf()
            val favorite = intent.getBooleanArrayExtra(EXTRA_LIST_FAVORITE) ?: booleanArrayOf()
            val encounter = intent.getIntArrayExtra(EXTRA_LIST_ENCOUNTER) ?: intArrayOf()
            // Clamped to a valid index: a start of 7 with 5 ids becomes 4, and -2 becomes 0; the
            // range is valid because wordIds is non-empty here.
            val startPos = intent.getIntExtra(EXTRA_LIST_START, 0)
                .coerceIn(0, wordIds.size - 1)

            words.clear()
            wordIds.indices.forEach { i ->
                val wid = wordIds[i]
                val spell = spells.getOrElse(i) { "" }
                val defText = defs.getOrElse(i) { "" }
                // A missing or zero encounter count becomes 1.
                val enc = (encounter.getOrNull(i) ?: 0).coerceAtLeast(1)
                // A blank definition yields no Chinese definitions instead of one empty line.
                val zhDefs = if (defText.isBlank()) emptyList<String>()
                else listOf(defText)
                // Placeholder cards without audio urls, English definitions or examples;
                // prefetchListDetails requests details for the current card and its neighbours,
                // and those details replace these cards.
                words.add(
                    WordView(
                        localId = "w_$wid",
                        wordId = wid,
                        sortOrder = 0,
                        spell = spell,
                        uk = "",
                        us = "",
                        ukAudioUrl = null,
                        usAudioUrl = null,
                        userAudioUrl = null,
                        zhDefs = zhDefs,
                        enDefs = emptyList(),
                        exampleEn = "",
                        exampleZh = "",
                        exampleHighlight = null,
                        exampleSegs = emptyList(),
                        hasUserAudio = false,
                        advanced = null,
                        advancedLocked = false,
                        advancedEmpty = false,
                        encounterCount = enc,
                        isMastered = mastered.getOrElse(i) { false },
                        isFavorite = favorite.getOrElse(i) { false },
                    ),
                )
            }
            // currentIndex is set before the jump so header and duration code read the right card;
            // the jump is not animated.
            adapter.setWords(words)
            currentIndex = startPos
            pager.setCurrentItem(startPos, false)
            // hideError posts showContent, which marks content ready and binds the first card.
            hideError()
            prefetchListDetails(startPos)
            return
        }

        if (entryWordId > 0) {
            showLoading()
            loadDetail(entryWordId)
            return
        }
        // Batch mode needs a book code unless in review mode; without one the screen shows a toast
        // and closes.
        if (!reviewMode && bookCode.isEmpty()) {
            ToastUtils.showToast(this, "缺少参数")
            finish()
            return
        }
        loadBatch(null, BatchLoadMode.INITIAL)
    }

    /**
     * Ends the duration session and flushes its reporter, then releases audio and the
     * pronunciation controller before the superclass call.
     */
    override fun onDestroy() {
        durationTracker.endSession()
        StudyDurationReporter.flush()
        audio.releasePlayer()
        pronController.reset()
        super.onDestroy()
    }

    /**
     * Ends the duration session and flushes all three reporters on each pause, not just on exit.
     */
    override fun onPause() {
        super.onPause()
        val paused = durationTracker.endSession()
        StudyDurationReporter.flush()
        MarkMasteredReporter.flush()
        ReviewedRecordReporter.flush()
        if (paused > 0) {
            val userSvc = ServiceManager.getService(IUserService::class.java)
            val userId = userSvc?.userId ?: 0
            // Rounds up to a multiple of 60: paused 61 gives 2, 60 gives 1.
            val minutes = if (paused > 0) ((paused + 59) / 60) else 0
            val stats = HomeSummaryDelta(weekDurationMinDelta = minutes)
            HomeDashboardCache.applyDelta(userId, stats)
        }
        // Only in batch mode: the first unmastered loaded word is passed to dismissReminder along
        // with today's learned count.
        if (!listMode && entryWordId <= 0) {
            val firstUnmastered = words.firstOrNull { !it.isMastered }
            if (firstUnmastered != null) {
                val profileSvc = ServiceManager.getService(IProfileService::class.java)
                profileSvc?.dismissReminder(
                    StudyReminderWord(
                        wordId = firstUnmastered.wordId,
                        spell = firstUnmastered.spell,
                        uk = firstUnmastered.uk,
                        us = firstUnmastered.us,
                        meaning = StudyReminderText.toPlainText(firstUnmastered.zhDefs?.joinToString("\n")),
                        bookCode = bookCode,
                        bookName = bookName,
                    ),
                    learnedToday,
                )
            }
        }
        // When the screen is closing, WordChangeBus is told a refresh is pending.
        if (isFinishing) {
            WordChangeBus.markRefreshPending()
        }
    }

    /**
     * The duration session and VIP refresh resume only after content has been shown once.
     */
    override fun onResume() {
        super.onResume()
        if (contentReady) {
            words.getOrNull(currentIndex)?.let { durationTracker.startSession(it.wordId) }
        }
        if (!contentReady) return
        lifecycleScope.launch {
            refreshVipFlagsOnResume()
        }
    }

    /**
     * Pair of advanced quota used and limit (default 10).
     */
    override fun getCardList(): Pair<Int, Int> = Pair(advancedQuotaUsed, advancedQuotaLimit)

    override fun isReady(): Boolean = vipActive

    override fun showsEnDefs(): Boolean = showEnDefs

    override fun getWordView(position: Int): WordView? = words.getOrNull(position)

    /**
     * Opens the VIP purchase flow, or shows a toast if there is no VIP service.
     */
    override fun refresh() {
        val vipSvc = ServiceManager.getService(IVipService::class.java)
        if (vipSvc != null) {
            vipSvc.showVipPurchase(this, 0, null)
        } else {
            ToastUtils.showToast(this, "VIP 购买暂不可用")
        }
    }

    /**
     * An out-of-range position answers null at once, without starting a coroutine.
     */
    override fun generateAdvanced(position: Int, onResult: (Any?) -> Unit) {
        val view = words.getOrNull(position) ?: run {
            onResult(null)
            return
        }
        lifecycleScope.launch {
            generateAdvanced(view, position, onResult)
        }
    }

    /**
     * Like generateAdvanced: a missing word gives the handler null right away; otherwise the
     * unlock runs in a coroutine.
     */
    override fun showDetail(position: Int, handler: (Any?) -> Any?) {
        val view = words.getOrNull(position) ?: run {
            handler.invoke(null)
            return
        }
        lifecycleScope.launch {
            unlockAdvancedCoroutine(view, this@WordLearnActivity, position) { handler.invoke(it) }
        }
    }

    /**
     * Maps the tag to one of the card's urls; any other tag gives null and the no-audio toast.
     * Before each play, the previous job is cancelled, the player released, the failure reporter
     * reset and the retry state replaced with this url.
     */
    override fun playAudio(position: Int, tag: String) {
        val view = words.getOrNull(position) ?: return
        val url = when (tag) {
            "uk" -> view.ukAudioUrl
            "us" -> view.usAudioUrl
            "user" -> view.userAudioUrl
            else -> null
        }
        if (url.isNullOrBlank()) {
            ToastUtils.showToast(this, "暂无音频")
            return
        }
        playAudioJob?.cancel()
        audio.releasePlayer()
        playbackFailReporter.reset()
        playAttemptedLocal = false
        lastPlayRawUrl = url
        playAudioJob = lifecycleScope.launch {
            playAudioCoroutine(this, url, view, tag)
        }
    }

    /**
     * The header refresh runs inside the coroutine after applySpellResult returns. The
     * auto-advance is posted separately 600 ms later and does not wait for it.
     */
    override fun submitSpellResult(position: Int, correct: Boolean) {
        val view = words.getOrNull(position) ?: return
        AnalyticsTracker.trackEvent("word_spell_result", mapOf(
            "word_id" to view.wordId.toString(),
            "result" to if (correct) "correct" else "wrong",
            "review_mode" to reviewMode.toString(),
        ))
        durationTracker.reportSpellDuration()
        lifecycleScope.launch {
            applySpellResult(view, correct)
            refreshProgressHeader()
        }
        if (correct && autoAdvanceOnSpell) {
            pager.postDelayed({ goNext(manual = false) }, 600)
        }
    }

    /**
     * The word and WordChangeBus are updated before the request completes.
     */
    override fun setFavorite(position: Int, on: Boolean) {
        val view = words.getOrNull(position) ?: return
        AnalyticsTracker.trackEvent("word_favorite_click", mapOf(
            "word_id" to view.wordId.toString(),
            "favorite" to on.toString(),
        ))
        view.isFavorite = on
        WordChangeBus.applyPatch(view.wordId, WordPatch(favorite = on))
        lifecycleScope.launch {
            // The change is applied optimistically; on failure it is rolled back.
            applyFavoriteToggle(view, on, position)
        }
    }

    /**
     * The dismiss callback refreshes the card only if that slot still holds the same WordView
     * object, since the list may have been replaced in the meantime.
     */
    override fun openReport(position: Int) {
        val view = words.getOrNull(position) ?: return
        val bottomSheet = ReportDialog.newInstance(view.wordId) {
            if (words.getOrNull(position) === view) refreshCard(position)
        }
        ReportDialog.setListener(bottomSheet, ReportSubmitListener(this, view, position))
        bottomSheet.show(supportFragmentManager, "ReportDialog")
    }

    /**
     * The stored skipMasteredConfirm preference skips the confirmation dialog.
     */
    internal fun onMasteredClick() {
        val view = words.getOrNull(currentIndex) ?: return
        AnalyticsTracker.trackEvent("word_master_click", mapOf(
            "word_id" to view.wordId.toString(),
        ))
        if (PropertyStorage.getBoolean("skipMasteredConfirm")) {
            markMastered(view)
        } else {
            MasteredConfirmDialog.newInstance(WordLearnViewInvoker(this, view))
                .show(supportFragmentManager, "MasteredConfirmDialog")
        }
    }

    /**
     * A word that is already mastered just advances. Otherwise the patch and the delta are built
     * in one block synchronized on WordChangeBus. The first and third delta values are 1 only if
     * the word was not yet counted today (1,1,1 on first learn, 0,1,0 otherwise). The local
     * counter and the dashboard cache then get the same change.
     */
    fun markMastered(view: WordView) {
        if (view.isMastered) {
            goNext(manual = false)
            return
        }
        durationTracker.reportDuration("mastered")
        val alreadyBumped = learnedTodayBumped.contains(view.wordId)
        val userSvc = ServiceManager.getService(IUserService::class.java)
        val userId = userSvc?.userId ?: 0
        val delta = synchronized(WordChangeBus) {
            WordChangeBus.applyPatch(view.wordId, WordPatch(mastered = true))
            val newlyLearned = if (alreadyBumped) 0 else 1
            HomeSummaryDelta(newlyLearned, 1, newlyLearned)
        }
        if (!alreadyBumped) {
            learnedToday++
            learnedTodayBumped.add(view.wordId)
        }
        view.markMastered()
        HomeDashboardCache.applyDelta(userId, delta)

        MarkMasteredReporter.submit(
            MarkMasteredItem(
                wordId = view.wordId,
                bookCode = bookCode.ifEmpty { null },
                sortOrder = view.sortOrder,
                value = true,
            ),
        )

        refreshProgressHeader()
        goNext(manual = false)
    }

    /**
     * Possible outcomes: move to the next loaded card, a toast when nothing is left, wait for a
     * batch already loading, or start an APPEND_NAVIGATE load.
     */
    fun goNext(manual: Boolean) {
        if (manual) {
            words.getOrNull(currentIndex)?.let { view ->
                AnalyticsTracker.trackEvent("word_next_click", mapOf(
                    "word_id" to view.wordId.toString(),
                    "manual" to "true",
                    "review_mode" to reviewMode.toString(),
                ))
            }
        }
        val nextIdx = currentIndex + 1
        if (nextIdx < words.size) {
            pager.setCurrentItem(nextIdx, true)
            return
        }
        if (!hasMore) {
            ToastUtils.showToast(this, "本组已完成 🎉")
            return
        }
        // Waits for the running load, then reads currentIndex again, because the user may have
        // moved pages during the wait.
        if (loadingMore) {
            // A batch is already loading: advance once it has arrived
            lifecycleScope.launch {
                batchLoadJob?.join()
                val next = currentIndex + 1
                if (next < words.size) pager.setCurrentItem(next, true)
            }
            return
        }
        loadBatch(lastSortOrder, BatchLoadMode.APPEND_NAVIGATE)
    }

    /**
     * A second call while a load is running does nothing; loadingMore stays set until
     * clearLoadingMore is called.
     */
    fun loadBatch(sortOrder: Int?, mode: BatchLoadMode) {
        if (loadingMore) return
        loadingMore = true
        if (mode == BatchLoadMode.INITIAL) {
            showLoading()
        }
        batchLoadJob = lifecycleScope.launch {
            // Fetches, applies and clears loadingMore (WordLearnActivityLoadBatch.kt).
            fetchBatch(sortOrder, mode)
        }
    }

    internal fun clearLoadingMore() { loadingMore = false }

    internal fun resetCurrentIndex() { currentIndex = 0 }

    /**
     * The id is recorded after applyWordDetail returns; if that call throws, the id is not
     * recorded.
     */
    private fun loadDetail(wordId: Int) {
        lifecycleScope.launch {
            applyWordDetail(wordId)
            detailLoadedIds.add(wordId)
        }
    }

    private fun loadListWordDetail(wordId: Int, index: Int) {
        lifecycleScope.launch {
            // The slot is replaced only if it still holds the same word; a failed request is tried
            // again the next time the page is nearby (WordLearnActivityLoadListDetail.kt).
            applyListWordDetail(wordId, index)
        }
    }

    /**
     * List mode, or batch mode without a book code outside review, has nothing to retry, so a tap
     * on the icon does nothing.
     */
    private fun retryLoad() {
        if (entryWordId > 0) {
            showLoading()
            loadDetail(entryWordId)
            return
        }
        if (reviewMode || bookCode.isNotEmpty()) {
            loadBatch(null, BatchLoadMode.INITIAL)
        }
    }

    private fun bindPronFragment(fragment: WordCardFragment) {
        pronController.showOverlayNear(fragment.pronAnchor())
    }

    /**
     * In batch mode, landing on the second-to-last card starts a prefetch; for example, with 10
     * words it starts at index 8. Audio from the previous page is released and the pronunciation
     * controller moves to the new word.
     */
    internal fun onPageSelected(index: Int) {
        currentIndex = index
        words.getOrNull(currentIndex)?.let { durationTracker.startSession(it.wordId) }
        if (bookCode.isNotEmpty() && entryWordId == 0 && !listMode
            && hasMore && !loadingMore && words.size >= 2 && currentIndex == words.size - 2
        ) {
            loadBatch(lastSortOrder, BatchLoadMode.PREFETCH)
        }
        refreshProgressHeader()
        audio.releasePlayer()
        pronController.setWordAndId(
            words.getOrNull(currentIndex)?.spell.orEmpty(),
            words.getOrNull(currentIndex)?.wordId,
        )
        refreshCurrentCard()
        if (listMode) prefetchListDetails(currentIndex)
    }

    /**
     * Checks the current card first, then the next and the previous one, skipping indices out of
     * range, ids at or below 0, and ids already loaded.
     */
    fun prefetchListDetails(index: Int) {
        listOf(index, index + 1, index - 1)
            .filter { it >= 0 && it < words.size }
            .forEach { i ->
                val view = words.getOrNull(i) ?: return@forEach
                val wordId = view.wordId
                if (wordId > 0 && !detailLoadedIds.contains(wordId)) {
                    loadListWordDetail(wordId, i)
                }
            }
    }

    /**
     * The bar is full in single-word and list mode. Otherwise it shows the percentage of the daily
     * goal, clamped to 0..100: 7 of 20 gives 35, 25 of 20 gives 100, and a goal of 0 gives 0. The
     * fill is posted so the track has its measured width.
     */
    fun refreshProgressHeader() {
        val view = words.getOrNull(currentIndex)
        val ratio = if (entryWordId > 0 || listMode) {
            100f
        } else {
            (learnedToday.toFloat() * 100f / dailyGoal.toFloat())
                .takeIf { dailyGoal > 0 }?.coerceIn(0f, 100f) ?: 0f
        }
        progressTrack.post { updateProgressFill(ratio) }
        encounter.text = "✦ 第 ${view?.encounterCount ?: 1} 次与这个词相遇 ✦"
        learnedTodayTv.text = if (reviewMode) "今日已复习 ${reviewedToday} 个单词"
            else "今日已背 ${learnedToday} 个单词"
    }

    /**
     * Fill width is that share of the track width; for example, a 300 px track at 35 gives 105 px.
     */
    private fun updateProgressFill(ratio: Float) {
        val trackW = progressTrack.width
        val fillW = (trackW * ratio / 100f).toInt()
        val lp = progressFill.layoutParams as ConstraintLayout.LayoutParams
        lp.width = fillW
        progressFill.layoutParams = lp
    }

    /**
     * Leaves contentReady unchanged; only showContent and showError change it.
     */
    fun showLoading() {
        loading.visibility = View.VISIBLE
        panelError.visibility = View.GONE
        pager.visibility = View.INVISIBLE
        bottomBar.visibility = View.INVISIBLE
        progressTrack.visibility = View.INVISIBLE
        progressFill.visibility = View.INVISIBLE
        encounter.visibility = View.INVISIBLE
    }

    /**
     * Marks content ready and starts the duration session for the current card, which onResume
     * cannot do before this point.
     */
    private fun showContent() {
        loading.visibility = View.GONE
        pager.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
        progressTrack.visibility = View.VISIBLE
        progressFill.visibility = View.VISIBLE
        encounter.visibility = View.VISIBLE
        contentReady = true
        words.getOrNull(currentIndex)?.let { durationTracker.startSession(it.wordId) }
        pronController.setWordAndId(
            words.getOrNull(currentIndex)?.spell.orEmpty(),
            words.getOrNull(currentIndex)?.wordId,
        )
        refreshCurrentCard()
    }

    /**
     * Clears contentReady, so card refreshes and the duration session stop until content is shown
     * again, and reports the apm reason.
     */
    fun showError(msg: String, apm: String) {
        loading.visibility = View.GONE
        panelError.visibility = View.VISIBLE
        pager.visibility = View.INVISIBLE
        bottomBar.visibility = View.INVISIBLE
        progressTrack.visibility = View.INVISIBLE
        progressFill.visibility = View.INVISIBLE
        encounter.visibility = View.INVISIBLE
        tvError.text = msg
        contentReady = false
        ApmTracker.reportError("word_page_load_fail", apm)
    }

    /**
     * showContent is posted so it runs after the pager has laid out its pages.
     */
    fun hideError() {
        panelError.visibility = View.GONE
        refreshProgressHeader()
        pager.post { showContent() }
    }

    /**
     * The overlay is positioned after the fragment's view is laid out, by posting to it; nothing
     * happens if the fragment is not attached yet.
     */
    fun refreshCurrentCard() {
        if (!contentReady) return
        val tag = "f${adapter.getItemId(currentIndex)}"
        val current = supportFragmentManager.findFragmentByTag(tag) as? WordCardFragment ?: return
        current.view?.post { bindPronFragment(current) }
    }

    /**
     * Refreshes the card's content; the current card also gets the pronunciation overlay rebound.
     */
    internal fun refreshCard(index: Int) {
        val tag = "f${adapter.getItemId(index)}"
        (supportFragmentManager.findFragmentByTag(tag) as? WordCardFragment)?.refreshContent()
        if (index == currentIndex) {
            refreshCurrentCard()
        }
    }

    fun reportPlaybackFail(reason: String) {
        playbackFailReporter.report(reason)
    }

    /**
     * The share text contains the current spell in corner brackets, or no word if the list is
     * empty.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                val quoted = words.getOrNull(currentIndex)?.spell?.let { "「$it」" } ?: ""
                val shareText = "我正在看这个词$quoted，你也来试试吧"
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, shareText)
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                startActivity(Intent.createChooser(shareIntent, "分享到"))
                return true
            }
            R.id.action_failure -> {
                showReviewInfo(currentIndex)
                return true
            }
        }
        return false
    }

    /**
     * Does nothing for words without review data.
     */
    override fun showReviewInfo(position: Int) {
        val view = words.getOrNull(position) ?: return
        val rev = view.review ?: return
        WordReviewInfoDialog.newInstance(view.spell, rev).show(supportFragmentManager, "WordReviewInfoDialog")
    }

}
