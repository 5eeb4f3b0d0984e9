/*
 * Shows the detail page for one word book, looked up by the code passed in the launch intent.
 * onCreate binds the views and shows the intent's name and cover as placeholders, then loadDetail
 * fetches the book in lifecycleScope. A successful load is kept in detail and passed to
 * bindDetailView, which maps it once to a DetailView (kept in uiView) and hands both to the bind
 * helpers that fill each section. The action handlers (primary button, more sheet, stop, reset)
 * read detail and uiView, return early while they are null, change state through BookRepository,
 * mark WordChangeBus as pending and then reload through loadDetail.
 */
package com.velnonex.smartdict.book

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.MaterialToolbar
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.ui.SubPageOverlayBinder
import com.velnonex.smartdict.baselib.util.PullRefreshToast
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.WordChangeBus
import com.velnonex.smartdict.baselib.util.NumberFormatUtils
import com.velnonex.smartdict.network.BookUiMapper
import com.velnonex.smartdict.network.model.BookCoverageItemDto
import com.velnonex.smartdict.network.model.PlatformBookDetailDto
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch
import kotlinx.coroutines.launch

/**
 * Acts as the more sheet's Listener, so onViewAllWords, onStopLearning and onResetProgress arrive
 * here from BookDetailMoreBottomSheet.
 */
class BookDetailActivity : AppCompatActivity(), BookDetailMoreBottomSheet.Listener {

    private lateinit var refresh: SwipeRefreshLayout
    /**
     * Hides the refresh layout and scroll content behind a loading or error state; its retry
     * action calls loadDetail(false).
     */
    private lateinit var overlay: SubPageOverlayBinder

    private lateinit var heroCard: FrameLayout
    private lateinit var heroProgressBlock: View
    private lateinit var progressHero: ProgressBar
    private lateinit var tvProgressNum: TextView
    private lateinit var tvPercentLabel: TextView
    private lateinit var sectionStudyStats: View
    private lateinit var tvOverlapHint: TextView
    private lateinit var audienceContainer: FlexboxLayout
    private lateinit var coverageList: LinearLayout
    private lateinit var tvCoverageTitle: TextView
    private lateinit var relatedList: RecyclerView
    private lateinit var btnPrimary: TextView
    private lateinit var btnSecondary: View
    private lateinit var tvSecondaryLine1: TextView
    private lateinit var tvSecondaryLine2: TextView
    private lateinit var tvMoreDots: TextView
    private lateinit var tvMoreLabel: TextView

    /**
     * Tapping a related book opens a new detail screen for that book's code and name on top of
     * this one, with an empty cover extra.
     */
    private val relatedAdapter = BookDetailRelatedAdapter { related ->
        startActivity(createIntent(this@BookDetailActivity, related.code, related.name, ""))
    }

    /**
     * Empty when the launch intent has no code extra; loadDetail then returns at once and the
     * screen keeps its placeholders.
     */
    private var bookCode: String = ""
    /**
     * Cover key used before any load and whenever the loaded book's cover is blank.
     */
    private var fallbackCover: String = "cover-violet"
    /**
     * Assigned from every load result, failures included, so a failed refresh sets it back to null
     * and the handlers that need it return early until a later load succeeds.
     */
    private var detail: PlatformBookDetailDto? = null
    /**
     * Mapped view state from the last successful bind; unlike detail, a failed load does not clear
     * it.
     */
    private var uiView: BookDetailUiMapper.DetailView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_detail)
        // orEmpty turns a missing extra into an empty string, which loadDetail treats as "nothing
        // to load".
        bookCode = intent.getStringExtra(EXTRA_CODE).orEmpty()
        fallbackCover = BookUiMapper.normalizeCover(intent.getStringExtra(EXTRA_COVER))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        refresh = findViewById(R.id.refreshLayout)
        overlay = SubPageOverlayBinder(
            findViewById(R.id.overlayRoot),
            findViewById(R.id.tvOverlayMessage),
            findViewById(R.id.progressOverlay),
            listOf(refresh),
            listOf(findViewById<View>(R.id.scrollContent)),
            { loadDetail(false) }
        )

        heroCard = findViewById(R.id.heroCard)
        heroProgressBlock = findViewById(R.id.heroProgressBlock)
        progressHero = findViewById(R.id.progressHero)
        tvProgressNum = findViewById(R.id.tvProgressNum)
        tvPercentLabel = findViewById(R.id.tvPercentLabel)
        sectionStudyStats = findViewById(R.id.sectionStudyStats)
        tvOverlapHint = findViewById(R.id.tvOverlapHint)
        audienceContainer = findViewById(R.id.audienceContainer)
        coverageList = findViewById(R.id.coverageList)
        tvCoverageTitle = findViewById(R.id.tvCoverageTitle)
        relatedList = findViewById(R.id.relatedList)
        btnPrimary = findViewById(R.id.btnPrimary)
        btnSecondary = findViewById(R.id.btnSecondary)
        tvSecondaryLine1 = findViewById(R.id.tvSecondaryLine1)
        tvSecondaryLine2 = findViewById(R.id.tvSecondaryLine2)
        tvMoreDots = findViewById(R.id.tvMoreDots)
        tvMoreLabel = findViewById(R.id.tvMoreLabel)

        relatedList.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        relatedList.adapter = relatedAdapter

        // Placeholder shown before the network result; the hero cover gets the first three
        // characters, so "Oxford" shows "Oxf".
        intent.getStringExtra(EXTRA_NAME).orEmpty().let { initialName ->
            if (!initialName.isBlank()) {
                findViewById<TextView>(R.id.tvBookName).text = initialName
                findViewById<TextView>(R.id.tvHeroCover).text = initialName.take(3)
            }
        }
        // Paints the hero card right away so it is not left without a background while the first
        // load runs.
        setHeroCover(fallbackCover)

        refresh.setOnRefreshListener { loadDetail(true) }
        btnPrimary.setOnClickListener { onPrimaryAction() }
        btnSecondary.setOnClickListener { showMoreSheet() }

        // First load: detail is still null here, so the full-screen overlay is shown, not the pull
        // spinner.
        loadDetail(false)
    }

    /**
     * pullToRefresh only decides whether a failed reload may show a toast; the choice between
     * overlay and spinner depends on whether a book is already loaded.
     */
    fun loadDetail(pullToRefresh: Boolean) {
        if (bookCode.isBlank()) return
        // Decided before the coroutine starts, so the failure branch below matches the indicator
        // that was shown.
        val needOverlay = detail == null
        // Reloads after an action, such as switchAndLearn, also run the swipe spinner, because
        // detail is already set then.
        if (needOverlay) overlay.showLoading() else refresh.isRefreshing = true
        lifecycleScope.launch {
            detail = BookRepository.loadBookDetail(bookCode)
            // Cleared on both success and failure so the spinner never stays on.
            refresh.isRefreshing = false
            val data = detail
            if (data == null) {
                // No content exists yet, so the overlay shows an error; its retry action calls
                // loadDetail again.
                if (needOverlay) {
                    overlay.showError(getString(R.string.load_failed))
                } else {
                    // Old content stays on screen; PullRefreshToast is given the pull flag to
                    // decide whether to tell the user.
                    PullRefreshToast.showToastIfNeeded(this@BookDetailActivity, pullToRefresh)
                }
                return@launch
            }
            overlay.showContent()
            bindDetailView(data)
        }
    }

    /**
     * Maps the DTO once, stores the result in uiView for showMoreSheet, then fills the header and
     * calls each section binder with the same data.
     */
    private fun bindDetailView(book: PlatformBookDetailDto) {
        val view = BookDetailUiMapper.mapDetail(book)
        uiView = view

        // Blank cover falls back to the intent's cover, and the chosen key is normalized before it
        // is matched in setHeroCover.
        setHeroCover(BookUiMapper.normalizeCover(book.cover.ifBlank { fallbackCover }))
        // Title uses the cover tag and falls back to the main cover text when the tag is blank.
        findViewById<TextView>(R.id.tvHeroTitle).text =
            book.coverTag.ifBlank { book.coverMain }
        // With a blank coverMain the first three characters of the name are shown, matching the
        // placeholder set in onCreate.
        findViewById<TextView>(R.id.tvHeroCover).text =
            book.coverMain.ifBlank { book.name.take(3) }
        findViewById<TextView>(R.id.tvHeroSub).apply {
            text = book.coverSub
            visibility = if (book.coverSub.isBlank()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.tvHeroStatus).apply {
            text = book.coverTag
            visibility = if (book.coverTag.isBlank()) View.GONE else View.VISIBLE
        }

        findViewById<TextView>(R.id.tvBookName).text = book.name
        findViewById<TextView>(R.id.tvLevel).apply {
            text = book.level
            visibility = if (book.level.isBlank()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.tvStatus).apply {
            text = view.statusLabel
            // Status strings other than learning, completed and stopped, including blank, get the
            // not-started style.
            setBackgroundResource(
                when (view.status) {
                    "learning" -> R.drawable.bg_status_in_progress
                    "completed" -> R.drawable.bg_status_done
                    "stopped" -> R.drawable.bg_status_stopped
                    else -> R.drawable.bg_status_not_started
                }
            )
            setTextColor(
                getColor(
                    when (view.status) {
                        "learning" -> R.color.status_in_progress_fg
                        "completed" -> R.color.status_done_fg
                        "stopped" -> R.color.status_stopped_fg
                        else -> R.color.app_muted
                    }
                )
            )
        }
        findViewById<TextView>(R.id.tvTotal).text =
            NumberFormatUtils.formatNumber(book.total)

        // The whole progress block is hidden when the mapper says there is no progress to show,
        // and the values inside are then left as they were.
        heroProgressBlock.visibility =
            if (view.showProgressBar) View.VISIBLE else View.GONE
        if (view.showProgressBar) {
            // The percent is cut to an integer and clamped to the bar's range, so 104.7 shows as
            // 100 and -3 as 0.
            progressHero.progress = book.percent.toInt().coerceIn(0, 100)
            // Raw counts, e.g. "120 / 3000", not passed through NumberFormatUtils as tvTotal is.
            tvProgressNum.text = "${book.learned} / ${book.total}"
            tvPercentLabel.text = view.percentLabel
            // The percent label is hidden when the study stats section is shown.
            tvPercentLabel.visibility =
                if (view.showStudyStats) View.GONE else View.VISIBLE
        }

        // Each binder clears or overwrites what it fills, so calling bindDetailView again after a
        // reload replaces the earlier content.
        bindStudyStats(book, view)
        bindAudienceTags(view)
        bindCoverage(book.coverage, view.showStudyStats)
        bindRelated(book)
        bindActionButtons(book, view)
    }

    /**
     * Maps a normalized cover key to a background; any key not listed, blank included, gets the
     * violet background.
     */
    private fun setHeroCover(cover: String) {
        heroCard.setBackgroundResource(
            when (cover) {
                "cover-green" -> R.drawable.bg_cover_green
                "cover-orange" -> R.drawable.bg_cover_orange
                "cover-blue" -> R.drawable.bg_cover_blue
                "cover-pink" -> R.drawable.bg_cover_pink
                else -> R.drawable.bg_cover_violet
            }
        )
    }

    /**
     * For the current book this opens the word book directly; otherwise it checks for another
     * current book first, since only the confirm path switches.
     */
    fun onPrimaryAction() {
        val book = detail ?: return
        if (book.isCurrent) {
            openWordBook(book.code, book.name)
            return
        }
        lifecycleScope.launch {
            // A non-null name means a different book is current, so switching needs confirmation.
            val otherName = BookRepository.otherCurrentBookName(book.code)
            if (otherName != null) {
                // The confirm button's listener gets this activity and the book; cancelling leaves
                // everything unchanged.
                AlertDialog.Builder(this@BookDetailActivity)
                    .setTitle(getString(R.string.book_detail_switch_title))
                    .setMessage(
                        getString(R.string.book_detail_switch_message, book.name, otherName)
                    )
                    .setPositiveButton(
                        "确认开始",
                        BookDetailSwitchListener(this@BookDetailActivity, book)
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                return@launch
            }
            switchAndLearn(book)
        }
    }

    /**
     * If saving the current book fails, the user gets a toast and nothing else happens; on success
     * the page reloads and the word book opens.
     */
    fun switchAndLearn(book: PlatformBookDetailDto) {
        lifecycleScope.launch {
            val success = BookRepository.setCurrentBook(book.code)
            if (!success) {
                ToastUtils.showToast(
                    this@BookDetailActivity,
                    getString(R.string.book_detail_save_failed)
                )
                return@launch
            }
            // Marked only after the save succeeded, before the reload and navigation.
            WordChangeBus.markRefreshPending()
            // loadDetail launches its own coroutine and returns at once, so openWordBook is called
            // without waiting for the reload.
            loadDetail(false)
            openWordBook(book.code, book.name)
        }
    }

    /**
     * When the mapped view has no action menu, the secondary button opens the full word list
     * directly instead of the sheet.
     */
    fun showMoreSheet() {
        val view = uiView ?: return
        if (!view.showActionMenu) {
            onViewAllWords()
            return
        }
        val book = detail ?: return
        // The stop option is offered only for the book that is currently being learned.
        BookDetailMoreBottomSheet.newInstance(
            bookName = book.name,
            level = book.level,
            total = book.total,
            showStop = book.isCurrent
        ).show(supportFragmentManager, "book_more")
    }

    /**
     * Opens the word list only when a book is loaded.
     */
    override fun onViewAllWords() {
        detail?.let { book ->
            openWordList(book.code, book.name)
        }
    }

    /**
     * Asks for confirmation first; the stop request runs only from the dialog's positive button.
     */
    override fun onStopLearning() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.book_more_stop))
            .setMessage(getString(R.string.book_detail_stop_message))
            .setPositiveButton("结束") { _, _ ->
                lifecycleScope.launch { stopLearningAndReload() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Same confirm-then-run pattern as onStopLearning, for resetting progress.
     */
    override fun onResetProgress() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.book_more_reset))
            .setMessage(getString(R.string.book_detail_reset_message))
            .setPositiveButton("确认重置") { _, _ ->
                lifecycleScope.launch { resetProgressAndReload() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Uses bookCode from the intent rather than detail, so it works even after a failed refresh
     * cleared detail; on failure nothing is shown.
     */
    suspend fun stopLearningAndReload() {
        val success = BookRepository.stopCurrentBook(bookCode)
        if (success) {
            WordChangeBus.markRefreshPending()
            ToastUtils.showToast(this, "已结束学习")
            loadDetail(false)
        }
    }

    /**
     * Like stopLearningAndReload: on success it marks WordChangeBus, shows a toast and reloads; on
     * failure nothing is shown.
     */
    suspend fun resetProgressAndReload() {
        val success = BookRepository.resetBookProgress(bookCode)
        if (success) {
            WordChangeBus.markRefreshPending()
            ToastUtils.showToast(this, "已重置")
            loadDetail(false)
        }
    }

    /**
     * The same three title/value pairs serve two layouts: learning counts when study stats are
     * shown, or score range, estimated days and learner count otherwise.
     */
    private fun bindStudyStats(book: PlatformBookDetailDto, view: BookDetailUiMapper.DetailView) {
        // Shown in place of a blank score range or blank estimated days.
        val defStudyStatsValue = "—"
        val tvStatsTitle = findViewById<TextView>(R.id.tvStatsTitle)
        val tvStatsValue = findViewById<TextView>(R.id.tvStatsValue)
        val tvScoreRangeLabel = findViewById<TextView>(R.id.tvScoreRangeLabel)
        val tvScoreRange = findViewById<TextView>(R.id.tvScoreRange)
        val tvEstimatedDaysLabel = findViewById<TextView>(R.id.tvEstimatedDaysLabel)
        val tvEstimatedDays = findViewById<TextView>(R.id.tvEstimatedDays)

        // Study mode: mastered, learning and unlearned counts, each in its own colour.
        if (view.showStudyStats) {
            tvStatsTitle.text = getString(R.string.book_detail_mastered)
            tvStatsValue.apply {
                text = book.mastered.toString()
                setTextAppearance(R.style.TextAppearance_App_CardMess)
                setTextColor(getColor(R.color.app_success))
            }
            tvScoreRangeLabel.text = getString(R.string.book_detail_learning_words)
            tvScoreRange.apply {
                text = book.learning.toString()
                setTextAppearance(R.style.TextAppearance_App_CardMess)
                setTextColor(getColor(R.color.app_primary))
            }
            tvEstimatedDaysLabel.text = getString(R.string.book_detail_unlearned)
            tvEstimatedDays.apply {
                text = book.todo.toString()
                setTextAppearance(R.style.TextAppearance_App_CardMess)
                setTextColor(getColor(R.color.app_accent))
            }
            applyStatWeights(true)
        } else {
            tvStatsTitle.text = getString(R.string.book_detail_score_range)
            val scoreRange = book.scoreRange
            tvStatsValue.apply {
                text = if (scoreRange.isBlank()) defStudyStatsValue else scoreRange
                setTextAppearance(R.style.TextAppearance_App_TitleSmall)
                setTextColor(getColor(R.color.app_muted))
            }
            tvScoreRangeLabel.text = getString(R.string.book_detail_estimated_days)
            val estimatedDays = book.estimatedDays
            tvScoreRange.apply {
                text = if (!estimatedDays.isBlank()) estimatedDays else defStudyStatsValue
                setTextAppearance(R.style.TextAppearance_App_CardMess)
                setTextColor(getColor(R.color.app_muted))
            }
            tvEstimatedDaysLabel.text = getString(R.string.book_detail_learners)
            tvEstimatedDays.apply {
                text = view.learnerCountLabel
                setTextAppearance(R.style.TextAppearance_App_TitleSmall)
                setTextColor(getColor(R.color.app_muted))
            }
            applyStatWeights(false)
        }

        // The stat cards and overlap hint are filled only in study mode; otherwise the section is
        // hidden and its old values stay.
        sectionStudyStats.visibility = if (view.showStudyStats) View.VISIBLE else View.GONE
        if (!view.showStudyStats) {
            return
        }
        // Four fixed cards, each filled with one value, a label, a sub-line and a colour.
        bindStatCard(findViewById(R.id.cardStudiedDays), book.studiedDays.toString(), "已学天数", "日均 ${book.dailyAvg} 词", R.color.stat_studied_days)
        bindStatCard(findViewById(R.id.cardAccuracy), "${book.accuracy}%", "正确率", "优秀", R.color.app_success)
        bindStatCard(findViewById(R.id.cardReview), book.reviewAvg.toString(), "平均背诵", "次/词", R.color.app_primary)
        bindStatCard(findViewById(R.id.cardErrors), book.errorWords.toString(), "易错词", "需巩固", R.color.app_danger)
        // A blank hint hides the line so it leaves no empty gap.
        if (!view.overlapHint.isBlank()) {
            tvOverlapHint.text = view.overlapHint
            tvOverlapHint.visibility = View.VISIBLE
        } else {
            tvOverlapHint.visibility = View.GONE
        }
    }

    /**
     * Gives the three stat blocks equal width in study mode, and in info mode weights of 1.4, 0.85
     * and 1 so the left block is widest.
     */
    private fun applyStatWeights(showFull: Boolean) {
        val weights = if (showFull) floatArrayOf(1f, 1f, 1f) else floatArrayOf(1.4f, 0.85f, 1f)
        listOf(R.id.statBlockLeft, R.id.statBlockCenter, R.id.statBlockRight).forEachIndexed { index, id ->
            val card = findViewById<View>(id)
            // The cast requires each stat block to sit directly in a LinearLayout.
            val lp = card.layoutParams as LinearLayout.LayoutParams
            lp.weight = weights[index]
            // The weight is changed on the existing params object, so a layout request is needed
            // for the new weight to take effect.
            card.requestLayout()
        }
    }

    /**
     * Expects card to contain tvValue, tvLabel and tvSub; only the value text is coloured.
     */
    private fun bindStatCard(
        card: View,
        value: String,
        label: String,
        sub: String,
        colorRes: Int
    ) {
        card.findViewById<TextView>(R.id.tvValue).apply {
            text = value
            setTextColor(getColor(colorRes))
        }
        card.findViewById<TextView>(R.id.tvLabel).text = label
        card.findViewById<TextView>(R.id.tvSub).text = sub
    }

    /**
     * Clears old chips first so a reload does not add duplicates; each tag's tone picks both the
     * background and the text colour.
     */
    private fun bindAudienceTags(view: BookDetailUiMapper.DetailView) {
        audienceContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        view.audienceTags.forEach { tag ->
            val chip = inflater.inflate(R.layout.item_platform_pill, audienceContainer, false) as TextView
            chip.text = tag.text
            chip.setBackgroundResource(BookDetailRes.toneBackgroundRes(tag.tone))
            chip.setTextColor(getColor(BookDetailRes.toneColorRes(tag.tone)))
            audienceContainer.addView(chip)
        }
        // An extra gray chip counts the tags the mapper left out, e.g. "+3 更多".
        if (view.audienceMore > 0) {
            val chip = inflater.inflate(R.layout.item_platform_pill, audienceContainer, false) as TextView
            chip.text = "+${view.audienceMore} 更多"
            chip.setBackgroundResource(BookDetailRes.toneBackgroundRes("gray"))
            chip.setTextColor(getColor(BookDetailRes.toneColorRes("gray")))
            audienceContainer.addView(chip)
        }
    }

    /**
     * useGrid is the study stats flag, so the same coverage data is shown as a two-column grid in
     * study mode and as full-width rows otherwise.
     */
    private fun bindCoverage(
        coverage: List<BookCoverageItemDto>,
        useGrid: Boolean
    ) {
        tvCoverageTitle.text =
            if (useGrid) getString(R.string.book_detail_coverage_progress) else getString(R.string.book_detail_coverage)

        // Removes old rows before the empty check, so an empty list leaves nothing behind.
        coverageList.removeAllViews()
        if (coverage.isEmpty()) {
            coverageList.visibility = View.GONE
            return
        }
        coverageList.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(this)
        if (useGrid) {
            // Two columns; five items give three rows, the last holding one item.
            val grid = GridLayout(this).apply {
                columnCount = 2
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            coverage.forEach { item ->
                val row = inflater.inflate(R.layout.item_platform_stat_bar, grid, false)
                bindCoverageItem(row, item)
                // Width 0 with column weight 1 splits the grid width evenly between the two
                // columns.
                row.layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    // setMargins takes pixels, so this spacing does not scale with screen density.
                    setMargins(0, 6, 0, 6)
                }
                grid.addView(row)
            }
            coverageList.addView(grid)
        } else {
            coverage.forEach { item ->
                val row = inflater.inflate(
                    R.layout.item_platform_stat_bar_full,
                    coverageList,
                    false
                )
                bindCoverageItem(row, item)
                coverageList.addView(row)
            }
        }
    }

    /**
     * Fills one coverage row; any colour other than green, violet or orange, blank included, falls
     * back to blue for both the text and the fill.
     */
    private fun bindCoverageItem(row: View, item: BookCoverageItemDto) {
        row.findViewById<TextView>(R.id.tvName).text = item.label
        row.findViewById<TextView>(R.id.tvPercent).apply {
            text = "${item.percent}%"
            setTextColor(
                getColor(
                    when (item.color) {
                        "green" -> R.color.coverage_green
                        "violet" -> R.color.coverage_violet
                        "orange" -> R.color.coverage_orange
                        else -> R.color.coverage_blue
                    }
                )
            )
        }
        row.findViewById<View>(R.id.userFill).apply {
            setBackgroundResource(
                when (item.color) {
                    "green" -> R.drawable.bg_progress_green
                    "violet" -> R.drawable.bg_progress_violet
                    "orange" -> R.drawable.bg_progress_orange
                    else -> R.drawable.bg_progress_blue
                }
            )
            // Posted so the width update runs on a later main-thread pass, after the new row has
            // been added and had a chance to be measured.
            post(CoverWidthUpdater(this, item))
        }
    }

    /**
     * When the list is empty the list view is only hidden; the adapter keeps its earlier items.
     */
    private fun bindRelated(book: PlatformBookDetailDto) {
        if (book.related.isEmpty()) {
            relatedList.visibility = View.GONE
            return
        }
        relatedList.visibility = View.VISIBLE
        relatedAdapter.setItems(book.related)
    }

    /**
     * The primary label follows isCurrent, and the secondary button shows either the two text
     * lines or the more menu, never both.
     */
    private fun bindActionButtons(book: PlatformBookDetailDto, view: BookDetailUiMapper.DetailView) {
        btnPrimary.text =
            if (book.isCurrent)
                getString(R.string.book_detail_continue_study)
            else
                getString(R.string.book_detail_mark_current)

        if (view.showActionMenu) {
            tvSecondaryLine1.visibility = View.GONE
            tvSecondaryLine2.visibility = View.GONE
            tvMoreDots.visibility = View.VISIBLE
            tvMoreLabel.visibility = View.VISIBLE
        } else {
            tvSecondaryLine1.visibility = View.VISIBLE
            tvSecondaryLine2.visibility = View.VISIBLE
            tvMoreDots.visibility = View.GONE
            tvMoreLabel.visibility = View.GONE
        }
    }

    /**
     * Returns silently when no IWordService is registered.
     */
    private fun openWordList(code: String, name: String) {
        ServiceManager.getService(IWordService::class.java)?.openWordList(
            this,
            WordListLaunch(name, code, true, "all")
        )
    }

    /**
     * Like openWordList, this does nothing if the word service is missing.
     */
    private fun openWordBook(code: String, name: String) {
        ServiceManager.getService(IWordService::class.java)?.openWordBook(this,code,name)
    }

    /**
     * Extra keys shared by createIntent and onCreate; the two must stay the same.
     */
    companion object {
        private const val EXTRA_CODE = "code"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_COVER = "cover"

        /**
         * The cover may be any string; onCreate normalizes it before use.
         */
        fun createIntent(context: Context, code: String, name: String, cover: String): Intent {
            return Intent(context, BookDetailActivity::class.java)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_COVER, cover)
        }
    }
}
