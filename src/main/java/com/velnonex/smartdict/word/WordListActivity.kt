/*
 * Shows a word list screen: a loading, error or empty state, with search, an optional status
 * filter, time or alphabetical sort, collapsible date groups, an A–Z side index and page-by-page
 * loading as the user scrolls. onCreate reads the launch settings from the intent, wires the views
 * and starts the first load through reloadList. Loads run as coroutines that compare a generation
 * counter, so only the latest request updates the screen. Every change to data or settings ends in
 * renderList, which rebuilds rows through WordListGrouping and hands them to the adapter.
 */
package com.velnonex.smartdict.word

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.util.NumberFormatUtils
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.word.list.WordListAdapter
import com.velnonex.smartdict.word.list.WordListGrouping
import com.velnonex.smartdict.word.list.WordListItem
import com.velnonex.smartdict.word.list.WordListRepository
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns all list state itself; rawList holds the loaded items, and displayRows is the grouped,
 * filtered view of them that the adapter, the letter index and the learn screen all read.
 */
class WordListActivity : AppCompatActivity() {
    /**
     * The static helpers only forward to instance methods, so callers holding the activity can
     * reach its private click, letter and touch handlers.
     */
    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BOOK_CODE = "bookCode"
        private const val EXTRA_SOURCE_PLATFORM = "sourcePlatform"
        private const val EXTRA_LIST_MODE = "listMode"
        private const val EXTRA_FILTER = "filter"

        @JvmStatic
        fun onWordItemClick(activity: WordListActivity, item: WordListItem) = activity.openWordLearn(item)

        @JvmStatic
        fun onLetterSelected(activity: WordListActivity, letter: String) = activity.onLetterSelected(letter)

        @JvmStatic
        fun onAlphaIndexTouch(activity: WordListActivity, event: MotionEvent): Boolean = activity.onAlphaIndexTouch(event)
    }

    /**
     * Built once in onCreate from the intent extras and never replaced, so its filter is only the
     * starting value of activeFilter.
     */
    private lateinit var launch: WordListLaunch
    private lateinit var tvCount: TextView
    private lateinit var list: RecyclerView
    private lateinit var panelLoading: View
    private lateinit var panelError: View
    private lateinit var panelEmpty: View
    private lateinit var tvError: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var etSearch: EditText
    private lateinit var btnSortTime: FrameLayout
    private lateinit var ivSortClock: ImageView
    private lateinit var btnSortAlpha: TextView
    private lateinit var alphaIndex: LinearLayout
    private lateinit var filterScroll: HorizontalScrollView
    private lateinit var filterChips: LinearLayout

    private lateinit var adapter: WordListAdapter

    /**
     * Holds one of the chip keys "all", "mastered", "learning", "new" or "wrong"; the chip order
     * in buildFilterChips and updateFilterChips depends on these same keys.
     */
    private var activeFilter = "all"
    private var sortMode = "time" // time | alpha
    private var keyword = ""
    /**
     * Date keys the user has folded; the set survives reloads and is passed to buildRows on every
     * render.
     */
    private val collapsedDates = mutableSetOf<String>()

    /**
     * One of "loading", "success" or "error"; renderList and loadMoreIfNeeded do nothing past the
     * count text unless it is "success".
     */
    private var listStatus = "loading"
    private var displayRows: List<WordListGrouping.Row> = emptyList()

    private val rawList = mutableListOf<WordListItem>()
    private var totalCount = 0
    private var paged = false
    private var hasMore = false
    /**
     * Raised by every reloadList; each async load keeps the value it started with and drops its
     * result if a newer reload has happened since.
     */
    private var listGeneration = 0
    private var listLoadJob: Job? = null
    private var loadingMore = false
    /**
     * Last page fetched from each source; loadMore asks for the counter plus one and only moves it
     * forward after a successful fetch, so a failed page is retried on the next scroll.
     */
    private var platformPage = 1
    private var recordsPage = 1
    /**
     * Taken once as an ISO date such as 2024-03-05, so date grouping keeps the day the screen
     * opened even if it stays open past midnight.
     */
    private val todayIso = LocalDate.now().toString()
    private var lastIndexLetter: String? = null
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_list)

        // A missing or blank title falls back to the fixed label, and an absent list mode or
        // filter falls back to "recent" or "all".
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "词表" }
        launch = WordListLaunch(
            title = title,
            bookCode = intent.getStringExtra(EXTRA_BOOK_CODE).orEmpty(),
            sourcePlatform = intent.getBooleanExtra(EXTRA_SOURCE_PLATFORM, false),
            listMode = intent.getStringExtra(EXTRA_LIST_MODE) ?: "recent",
            filter = intent.getStringExtra(EXTRA_FILTER) ?: "all",
        )
        activeFilter = launch.filter

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_nav_title).text = launch.title

        tvCount = findViewById(R.id.tv_count)
        panelLoading = findViewById(R.id.panel_loading)
        panelError = findViewById(R.id.panel_error)
        panelEmpty = findViewById(R.id.panel_empty)
        tvError = findViewById(R.id.tv_error)
        tvEmpty = findViewById(R.id.tv_empty)
        btnSortTime = findViewById(R.id.btn_sort_time)
        ivSortClock = findViewById(R.id.iv_sort_clock)
        btnSortAlpha = findViewById(R.id.btn_sort_alpha)
        etSearch = findViewById(R.id.et_search)
        filterScroll = findViewById(R.id.filter_scroll)
        filterChips = findViewById(R.id.filter_chips)
        alphaIndex = findViewById(R.id.alpha_index)
        etSearch.hint = getString(if (launch.isFavorite) R.string.hint_search_favorite else R.string.hint_search_list)
        list = findViewById(R.id.list)

        // Both callbacks run on the adapter's rows: a date header toggles its fold, and a word row
        // opens the learn screen.
        adapter = WordListAdapter(
            onDateToggle = { toggleDateCollapsed(it.key) },
            onWordClick = { openWordLearn(it) },
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        alphaIndex.setOnTouchListener { _, event -> onAlphaIndexTouch(event) }

        // Only downward scrolls are checked; loading starts once the last visible row is within
        // four of the end, e.g. with 40 rows, position 36 triggers loadMoreIfNeeded.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val last = lm.findLastVisibleItemPosition()
                if (last >= adapter.itemCount - 4) loadMoreIfNeeded()
            }
        })

        btnSortTime.setOnClickListener { setSortMode("time") }
        btnSortAlpha.setOnClickListener { setSortMode("alpha") }
        panelError.setOnClickListener(WordListClickListener(this, 3))
        // Clearing resets keyword at once and reloads from the network, skipping the cache and not
        // waiting for the search delay.
        findViewById<View>(R.id.btn_clear_search).setOnClickListener {
            etSearch.setText("")
            keyword = ""
            reloadList(false)
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit cancels the pending job, so only text left unchanged for 350 ms triggers a
            // reload or re-render.
            override fun afterTextChanged(s: Editable?) {
                keyword = s?.toString()?.trim().orEmpty()
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    delay(350)
                    if (WordListRepository.isServerPagedLaunch(launch)) {
                        reloadList(false)
                    } else {
                        renderList()
                    }
                }
            }
        })

        // The status chips exist only for the favorites view; other launches never build them, so
        // updateFilterChips finds no children there.
        if (!launch.isFavorite) {
            filterScroll.visibility = View.GONE
        } else {
            filterScroll.visibility = View.VISIBLE
            buildFilterChips()
            updateFilterChips()
        }

        updateSortButtons()
        reloadList(true)
    }

    /**
     * Converts dp to whole pixels by truncating, e.g. 14 dp at density 2.75 gives 38.5, stored as
     * 38.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Chip order here must match the key list in updateFilterChips, which maps children to keys by
     * index.
     */
    private fun buildFilterChips() {
        filterChips.removeAllViews()
        val filters = listOf(
            "all" to R.string.filter_all,
            "mastered" to R.string.filter_mastered,
            "learning" to R.string.filter_learning,
            "new" to R.string.filter_new,
            "wrong" to R.string.filter_wrong,
        )
        for ((value, labelRes) in filters) {
            val tv = TextView(this).apply {
                text = getString(labelRes)
                textSize = 13f
                setPadding(dp(14), dp(8), dp(14), dp(8))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(8) }
                setOnClickListener { applyFilter(value) }
            }
            filterChips.addView(tv)
        }
    }

    /**
     * Reads children by index against the same five keys, so it assumes buildFilterChips ran first
     * and added exactly these chips in this order.
     */
    private fun updateFilterChips() {
        val keys = listOf("all", "mastered", "learning", "new", "wrong")
        for (i in 0 until filterChips.childCount) {
            val tv = filterChips.getChildAt(i) as TextView
            val key = keys[i]
            val active = activeFilter == key
            tv.setBackgroundResource(if (active) R.drawable.bg_filter_chip_active else R.drawable.bg_filter_chip)
            tv.setTextColor(
                getColor(
                    if (active) android.R.color.white else R.color.text_2
                )
            )
        }
    }

    /**
     * Choosing the active chip again does nothing; otherwise the new filter either refetches or
     * only re-renders, depending on the launch type.
     */
    private fun applyFilter(key: String) {
        if (activeFilter == key) return
        activeFilter = key
        updateFilterChips()
        if (WordListRepository.isServerPagedLaunch(launch)) {
            reloadList(false)
        } else {
            renderList()
        }
    }

    /**
     * Resets paging and clears the shown rows before the new load starts, so no rows from the old
     * settings stay visible while it runs.
     */
    fun reloadList(preferCache: Boolean) {
        listLoadJob?.cancel()
        val gen = ++listGeneration
        loadingMore = false
        hasMore = false
        paged = false
        rawList.clear()
        platformPage = 1
        recordsPage = 1

        listStatus = "loading"
        panelLoading.visibility = View.VISIBLE
        panelError.visibility = View.GONE
        panelEmpty.visibility = View.GONE
        list.visibility = View.GONE
        adapter.setRows(emptyList())
        tvCount.text = getString(R.string.list_loading)
        alphaIndex.visibility = View.GONE

        // The job is kept so the next reload can cancel it, and gen lets loadList detect if it has
        // been overtaken anyway.
        listLoadJob = lifecycleScope.launch { loadList(gen, preferCache) }
    }

    /**
     * Fills the first page: optionally shows a cached copy at once, then fetches page 1 and
     * replaces it, leaving later pages to loadMore.
     */
    private suspend fun loadList(gen: Int, preferCache: Boolean) {
        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        // The platform source is used only for platform launches whose book code counts as a
        // custom list, and only while the filter is "all"; every other case reads records pages.
        val usePlatform = launch.sourcePlatform &&
            WordListRepository.isCustomListCode(launch.bookCode) && activeFilter == "all"

        // No request is made on this path; it marks the list ready and renders whatever rawList
        // holds.
        if (!WordListRepository.isServerPagedLaunch(launch)) {
            if (gen != listGeneration) return
            listStatus = "success"
            panelLoading.visibility = View.GONE
            list.visibility = View.VISIBLE
            renderList()
            return
        }

        // The cache is read only when asked for, which onCreate does; setting changes and retries
        // go straight to the network.
        val cached = if (preferCache) {
            WordListRepository.readCachedPage(
                userId = userId,
                page = 1,
                launch = launch,
                filter = activeFilter,
                sortMode = sortMode,
                keyword = keyword,
            )
        } else {
            null
        }
        // A cached page is shown right away, but the fetch below still runs and overwrites it when
        // it returns.
        if (cached != null && gen == listGeneration) {
            applyPagedResult(cached, paged = usePlatform)
            panelLoading.visibility = View.GONE
            renderList()
        }

        val result = if (usePlatform) {
            WordListRepository.loadPlatformPage(
                userId = userId,
                bookCode = launch.bookCode,
                page = 1,
                pageSize = WordListRepository.PLATFORM_PAGE_SIZE,
                sortMode = sortMode,
                launch = launch,
                filter = activeFilter,
                keyword = keyword,
            )
        } else {
            WordListRepository.loadRecordsPage(
                userId = userId,
                page = 1,
                launch = launch.copy(filter = activeFilter),
                keyword = keyword,
                sortMode = sortMode,
                filter = activeFilter,
            )
        }
        // A reload started during the fetch makes this result stale, so it is dropped without
        // touching any state.
        if (gen != listGeneration) return
        if (!result.ok) {
            // The error panel appears only when nothing was drawn from the cache; if cached rows
            // are on screen, a failed refresh keeps them and stays silent.
            if (cached == null) {
                listStatus = "error"
                panelLoading.visibility = View.GONE
                panelError.visibility = View.VISIBLE
                tvError.text = result.msg
                adapter.setRows(emptyList())
            }
            return
        }
        applyPagedResult(result, paged = usePlatform)
        panelLoading.visibility = View.GONE
        renderList()
    }

    /**
     * Replaces rawList with a first page and resets both page counters to 1; hasMore follows from
     * the sizes, e.g. 50 items of a total of 120 leaves hasMore true.
     */
    private fun applyPagedResult(result: WordListRepository.PagedResult, paged: Boolean) {
        rawList.clear()
        rawList.addAll(result.list)
        totalCount = result.total
        hasMore = rawList.size < totalCount
        // Paged mode is on for server-paged launches and for platform results; it goes to
        // buildRows as pagedMode.
        this.paged = WordListRepository.isServerPagedLaunch(launch) || paged
        platformPage = 1
        recordsPage = 1
        listStatus = "success"
        list.visibility = View.VISIBLE
    }

    /**
     * Guards against a second concurrent load, an exhausted list and a screen not in "success";
     * rendering before the fetch lets the footer show its loading state.
     */
    private fun loadMoreIfNeeded() {
        if (loadingMore || !hasMore || listStatus != "success") return
        val gen = listGeneration
        loadingMore = true
        renderList()
        lifecycleScope.launch { loadMore(gen) }
    }

    /**
     * Appends the next page from the same source loadList chose; the source is worked out again
     * from the current filter, with the same rule.
     */
    private suspend fun loadMore(gen: Int) {
        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        val usePlatform = launch.sourcePlatform &&
            WordListRepository.isCustomListCode(launch.bookCode) && activeFilter == "all"
        val nextPage = if (usePlatform) {
            platformPage + 1
        } else {
            recordsPage + 1
        }
        val result = if (usePlatform) {
            WordListRepository.loadPlatformPage(
                userId = userId,
                bookCode = launch.bookCode,
                page = nextPage,
                pageSize = WordListRepository.PLATFORM_PAGE_SIZE,
                sortMode = sortMode,
                launch = launch,
                filter = activeFilter,
                keyword = keyword,
            )
        } else {
            WordListRepository.loadRecordsPage(
                userId = userId,
                page = nextPage,
                launch = launch.copy(filter = activeFilter),
                keyword = keyword,
                sortMode = sortMode,
                filter = activeFilter,
            )
        }
        // If a reload has happened, this page belongs to old settings and is dropped; the reload
        // has already cleared loadingMore.
        if (gen != listGeneration) return
        loadingMore = false
        if (!result.ok) {
            renderList()
            return
        }
        rawList.addAll(result.list)
        if (usePlatform) {
            platformPage = nextPage
        } else {
            recordsPage = nextPage
        }
        // A total of 0 in the response keeps the earlier total, e.g. 100 items held against a
        // total of 120 still leaves hasMore true.
        hasMore = rawList.size < if (result.total > 0) result.total else totalCount
        totalCount = if (result.total > 0) result.total else totalCount
        renderList()
    }

    /**
     * Picking the current mode again does nothing; otherwise the list jumps to the top before the
     * refetch or re-render.
     */
    fun setSortMode(mode: String) {
        if (sortMode == mode) return
        sortMode = mode
        updateSortButtons()
        if (WordListRepository.isServerPagedLaunch(launch)) {
            list.scrollToPosition(0)
            reloadList(false)
        } else {
            list.scrollToPosition(0)
            renderList()
        }
    }

    /**
     * Runs on every render, so the letter index is rebuilt from scratch each time and only shown
     * in alpha mode once loading has succeeded.
     */
    private fun updateSortButtons() {
        val time = sortMode == "time"
        btnSortTime.setBackgroundResource(if (time) R.drawable.bg_card else 0)
        btnSortAlpha.setBackgroundResource(if (time) 0 else R.drawable.bg_card)
        ivSortClock.setColorFilter(
            getColor(if (time) R.color.primary else R.color.text_3)
        )
        btnSortAlpha.setTextColor(
            getColor(if (!time) R.color.primary else R.color.text_3)
        )
        val alpha = sortMode == "alpha" && listStatus == "success"
        alphaIndex.visibility = if (alpha) View.VISIBLE else View.GONE
        // The wider right padding in alpha mode leaves room for the letter index over the list.
        list.setPadding(dp(16), list.paddingTop, dp(if (alpha) 44 else 16), list.paddingBottom)
        alphaIndex.removeAllViews()
        if (alpha) {
            // Each item adds its first letter in upper case, or "#" when the spell is empty; e.g.
            // "apple", "Banana" and "" give A, B and #.
            val letters = rawList.map { item ->
                item.spell.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
            }.toSet()
            // The full alphabet is always listed in sorted order, and letters with no loaded word
            // are drawn in the inactive color.
            for (letter in (WordListGrouping.alphabet + letters).toSortedSet()) {
                val tv = TextView(this).apply {
                    text = letter
                    textSize = 9f
                    setPadding(0, dp(2), 0, dp(2))
                    setTextColor(
                        this@WordListActivity.getColor(
                            if (letters.contains(letter)) R.color.alpha_index_active else R.color.alpha_index_inactive,
                        )
                    )
                    gravity = android.view.Gravity.CENTER
                }
                alphaIndex.addView(tv)
            }
        }
    }

    /**
     * Always updates the count and the sort controls; the rows are rebuilt only in the "success"
     * state.
     */
    private fun renderList() {
        val countText = when (listStatus) {
            "loading" -> getString(R.string.list_loading)
            "success" -> getString(R.string.list_count, NumberFormatUtils.formatNumber(totalCount))
            else -> "—"
        }
        tvCount.text = countText
        updateSortButtons()

        if (listStatus != "success") return

        val empty = rawList.isEmpty()
        panelEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // The favorites text wins over the recent text, and any other mode gets the generic empty
        // text.
        tvEmpty.text = when {
            launch.isFavorite -> getString(R.string.list_empty_favorite)
            launch.listMode == "recent" -> getString(R.string.list_empty_recent)
            else -> getString(R.string.list_empty_list)
        }
        if (empty) {
            adapter.setRows(emptyList())
            return
        }

        // skipSearchFilter is set for server-paged launches, and the footer's spinner follows
        // loadingMore.
        val serverPaged = WordListRepository.isServerPagedLaunch(launch)
        displayRows = WordListGrouping.buildRows(
            pool = rawList,
            sortMode = sortMode,
            todayIso = todayIso,
            collapsedDates = collapsedDates,
            bookMode = launch.sourcePlatform,
            bookModeExpanded = launch.sourcePlatform,
            favoritesView = launch.isFavorite,
            filter = activeFilter,
            keyword = keyword,
            skipSearchFilter = serverPaged,
            showStar = launch.isFavorite,
            hasMore = hasMore,
            pagedMode = paged,
            showLoadFooter = true,
            footerLoading = loadingMore,
        )
        adapter.setRows(displayRows)
    }

    /**
     * Flips the fold state of one date and re-renders; no data is fetched.
     */
    private fun toggleDateCollapsed(dateIso: String) {
        if (collapsedDates.contains(dateIso)) collapsedDates.remove(dateIso)
        else collapsedDates.add(dateIso)
        renderList()
    }

    /**
     * Touches are read from the index itself; down and move ask the parent not to intercept, so
     * the drag stays on the index.
     */
    private fun onAlphaIndexTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                alphaIndex.parent?.requestDisallowInterceptTouchEvent(true)
                val y = event.y
                // A touch that maps to no letter is still consumed, and a letter is acted on only
                // when it changes, so one drag over "C" scrolls once.
                val letter = alphaIndexLetterAt(y) ?: return true
                if (letter != lastIndexLetter) {
                    lastIndexLetter = letter
                    onLetterSelected(letter)
                }
                return true
            }
            // Lifting or cancelling clears the last letter, so touching the same letter again
            // scrolls again, and performClick lets click handling on the index run.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastIndexLetter = null
                alphaIndex.parent?.requestDisallowInterceptTouchEvent(false)
                alphaIndex.performClick()
                return true
            }
        }
        return false
    }

    /**
     * Scrolls so the header of the letter sits at the top; if that letter has no header, it uses
     * the nearest earlier letter that has one.
     */
    private fun onLetterSelected(letter: String) {
        val lm = list.layoutManager as? LinearLayoutManager ?: return
        var idx = displayRows.indexOfFirst {
            it is WordListGrouping.Row.AlphaHeader && it.letter == letter
        }
        if (idx < 0) {
            // Fall back to the nearest preceding letter that has a header
            val below = WordListGrouping.alphabet.filter { it <= letter }
            val fallback = if (below.size > 1) below.reversed() else below
            for (l in fallback) {
                idx = displayRows.indexOfFirst {
                    it is WordListGrouping.Row.AlphaHeader && it.letter == l
                }
                if (idx >= 0) break
            }
        }
        // When no earlier letter has a header either, nothing scrolls and there is no haptic tick.
        if (idx < 0) return
        lm.scrollToPositionWithOffset(idx, 0)
        alphaIndex.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
    }

    /**
     * Maps a y inside the index to a child's letter; above the first child gives the first letter,
     * below the last gives the last, and a gap between children gives null.
     */
    private fun alphaIndexLetterAt(y: Float): String? {
        val first = if (alphaIndex.childCount > 0) alphaIndex.getChildAt(0) else return null
        val last = alphaIndex.getChildAt(alphaIndex.childCount - 1)
        return when {
            y <= first.top -> (first as TextView).text.toString()
            y >= last.bottom -> (last as TextView).text.toString()
            else -> {
                for (i in 0 until alphaIndex.childCount) {
                    val child = alphaIndex.getChildAt(i)
                    if (y >= child.top && y <= child.bottom) {
                        return (child as TextView).text.toString()
                    }
                }
                null
            }
        }
    }

    /**
     * Items without a positive word id only show a toast; otherwise the learn screen gets the rows
     * as displayed, in display order, starting at the tapped word.
     */
    private fun openWordLearn(item: WordListItem) {
        if (item.wordId <= 0) {
            ToastUtils.showToast(this, getString(R.string.toast_practice_no_pass))
            return
        }
        // Only word rows are taken, so headers and footers never shift the start index; a word not
        // found starts at 0.
        val ordered = displayRows.mapNotNull {
            (it as? WordListGrouping.Row.Word)?.item
        }
        val start = ordered.indexOfFirst { it.wordId == item.wordId }.let { if (it >= 0) it else 0 }
        // If no word rows are displayed, the tapped item alone is sent with start 0.
        val listItems = if (ordered.isNotEmpty()) ordered else listOf(item)
        val startIdx = if (ordered.isNotEmpty()) start else 0
        startActivity(
            Intent(this, WordLearnActivity::class.java).apply {
                putExtra("listMode", true)
                putExtra("titleOverride", launch.title)
                putExtra("listStart", startIdx)
                // All the arrays come from listItems in the same order, so index listStart names
                // the same word in each of them.
                putExtra("listWordIds", listItems.map { it.wordId }.toIntArray())
                putExtra("listSpells", listItems.map { it.spell }.toTypedArray())
                putExtra("listDefs", listItems.map { it.shortDef }.toTypedArray())
                putExtra("listMastered", listItems.map { it.isMastered }.toBooleanArray())
                putExtra("listFavorite", listItems.map { it.isFavorite }.toBooleanArray())
                putExtra("listEncounter", listItems.map { it.encounterCount }.toIntArray())
            }
        )
    }
}
