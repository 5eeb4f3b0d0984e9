/*
 * Builds the book tab: it shows a guest prompt when nobody is logged in, and otherwise loads and
 * shows the active book, the mistake and favorite cards and the grouped book list. Lifecycle
 * drives loading. onResume registers a login callback and decides between a full load, a
 * progress-only refresh or nothing, and onPause unregisters the callback. loadData binds cached
 * data first and then fresh data through bindBooks, guarded by the token check on loadJob. The
 * flags boundUserId and initialLoaded are shared by onResume, handleLoginChange, loadData and
 * showLoggedOut. Together they decide when a reload is needed.
 */
package com.velnonex.smartdict.book

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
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
import com.velnonex.smartdict.home.TabAppHeaderBinder
import com.velnonex.smartdict.network.BookUiMapper
import com.velnonex.smartdict.network.bindBookCover
import com.velnonex.smartdict.network.bindDownloadProgress
import com.velnonex.smartdict.profile.IProfileService
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch

/**
 * Book tab: guest state, active book header, my-book cards, and book list.
 */
class BookFragment : Fragment() {
    /**
     * The adapter is created with the fragment, not with the view. Each tap builds a new
     * BookActionHandler for this fragment and invokes it with the tapped book.
     */
    private val adapter = BookListAdapter { book -> BookActionHandler(this, 0).invoke(book) }

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var loginHint: TextView
    private lateinit var headerActive: LinearLayout
    private lateinit var activeCoverWrap: View
    private lateinit var tvActiveName: TextView
    private lateinit var tvActiveProgress: TextView
    private lateinit var btnContinue: MaterialButton
    private lateinit var btnReview: MaterialButton
    private lateinit var list: RecyclerView
    private lateinit var tvActiveCoverMain: TextView
    private lateinit var tvActiveCoverSub: TextView
    private lateinit var tvActivePercent: TextView
    private lateinit var progressActive: ProgressBar
    private lateinit var tvMistakeTitle: TextView
    private lateinit var tvMistakeCount: TextView
    private lateinit var tvFavoriteTitle: TextView
    private lateinit var tvFavoriteCount: TextView
    private lateinit var cardMistake: View
    private lateinit var cardFavorite: View
    private lateinit var lblActive: View
    private lateinit var lblMyBooks: View
    private lateinit var rowMyBooks: View
    private lateinit var tabHeader: TabAppHeaderBinder
    private lateinit var tabLoad: TabLoadStateBinder

    /**
     * Set once bindBooks has shown data and cleared by showLoggedOut. It is passed to
     * PullRefreshToast when a network load fails.
     */
    private var hasDisplayData = false
    /**
     * True after a network load finishes, whether it succeeded or not. While false, onResume
     * starts a full load.
     */
    private var initialLoaded = false
    /**
     * The user id the shown data belongs to, or 0 when logged out. If onResume sees a different
     * positive id, it forces a full reload.
     */
    private var boundUserId: Int = 0
    /**
     * Holds the last bound active book, which the continue, review and open-book handlers read.
     */
    private var activeBook: BookUiMapper.ActiveBookView = BookUiMapper.ActiveBookView()
    private var reviewDueCount: Int = 0
    /**
     * Lazy, so FragmentLoadJob is created on its first launch. Every load in this class goes
     * through this one job.
     */
    private val loadJob: FragmentLoadJob by lazy { FragmentLoadJob(this) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_book, container, false)

        refresh = view.findViewById(R.id.book_refresh)
        loginHint = view.findViewById(R.id.book_login_hint)
        headerActive = view.findViewById(R.id.book_header_active)
        activeCoverWrap = view.findViewById(R.id.book_active_cover_wrap)
        tvActiveName = view.findViewById(R.id.book_active_name)
        tvActiveProgress = view.findViewById(R.id.book_active_progress_text)
        btnContinue = view.findViewById(R.id.book_active_continue)
        btnReview = view.findViewById(R.id.book_active_review)

        list = view.findViewById(R.id.book_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        tvActiveCoverMain = view.findViewById(R.id.book_active_cover_main)
        tvActiveCoverSub = view.findViewById(R.id.book_active_cover_sub)
        tvActivePercent = view.findViewById(R.id.book_active_percent)
        progressActive = view.findViewById(R.id.book_active_progress)
        tvMistakeTitle = view.findViewById(R.id.book_mistake_title)
        tvMistakeCount = view.findViewById(R.id.book_mistake_count)
        tvFavoriteTitle = view.findViewById(R.id.book_favorite_title)
        tvFavoriteCount = view.findViewById(R.id.book_favorite_count)
        cardMistake = view.findViewById(R.id.book_card_mistake)
        cardFavorite = view.findViewById(R.id.book_card_favorite)
        lblActive = view.findViewById(R.id.book_label_active)
        lblMyBooks = view.findViewById(R.id.book_label_my_books)
        rowMyBooks = view.findViewById(R.id.book_my_books_row)

        val headerGroup = view.findViewById<View>(R.id.book_tab_header)
        tabHeader = TabAppHeaderBinder(this, headerGroup)
        tabHeader.bindListeners()
        tabHeader.setTitle(getString(R.string.book_tab_title))
        tabHeader.applyStyle(
            TabAppHeaderBinder.Style(
                plainSearchIcon = false,
                showSearch = false,
                showStreak = true
            )
        )

        view.findViewById<TextView>(R.id.book_feedback).setOnClickListener { openFeedback() }

        val hint = view.findViewById<TextView>(R.id.book_login_prompt)
        val clickable = getString(R.string.book_guest_login_clickable)
        // The plain hint text is followed by the clickable phrase in the primary color. The click
        // listener is on the whole TextView, not only on the colored span.
        hint.text = SpannableStringBuilder(getString(R.string.book_guest_login_hint))
            .append(clickable, ForegroundColorSpan(requireContext().getColor(R.color.color_primary)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        hint.setOnClickListener {
            ServiceManager.getService(IUserService::class.java)?.showLoginDialog(requireActivity())
        }

        cardMistake.setOnClickListener {
            ServiceManager.getService(IWordService::class.java)?.openWordList(requireContext(), WordListLaunch.mistakeLaunch())
        }
        cardFavorite.setOnClickListener {
            ServiceManager.getService(IWordService::class.java)?.openWordList(requireContext(), WordListLaunch.favoriteLaunch())
        }

        // A retry from the load-state binder and a swipe both call loadData with userPullRefresh =
        // true.
        tabLoad = TabLoadStateBinder(view, refresh) { loadData(userPullRefresh = true) }
        refresh.setOnRefreshListener { loadData(userPullRefresh = true) }

        loginHint.setOnClickListener {
            ServiceManager.getService(IUserService::class.java)?.showLoginDialog(requireActivity())
        }
        btnContinue.setOnClickListener { continueLearning() }
        btnReview.setOnClickListener { startReview() }
        headerActive.setOnClickListener { openActiveBook() }

        return view
    }

    /**
     * Kept as a property so the same lambda reference is passed to both addStateCallback and
     * removeStateCallback. Any value other than true counts as logged out.
     */
    private val loginCb: (Any?) -> Unit = { isLoggedIn -> handleLoginChange(isLoggedIn == true) }

    /**
     * The callback is removed here and added again in onResume, so login changes are received only
     * while the fragment is resumed.
     */
    override fun onPause() {
        ServiceManager.getService(IUserService::class.java)?.removeStateCallback(loginCb)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ServiceManager.getService(IUserService::class.java)?.addStateCallback(loginCb)
        val user = ServiceManager.getService(IUserService::class.java)
        if (user?.isLoggedIn == true) {
            val uid = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
            when {
                // Example: boundUserId is 0 and the service reports uid 42, so the fragment binds
                // to 42 and does a full load. A logged-in uid of 0 skips this branch.
                uid > 0 && uid != boundUserId -> {
                    boundUserId = uid
                    initialLoaded = false
                    loadData(false)
                }

                // The when branches are tested in order. consumeBookRefreshPending is therefore
                // called only when neither the user changed nor the first load is pending.
                !initialLoaded -> loadData(false)
                // This path fetches only refreshBooksProgress and does not show the refresh
                // spinner. A null result leaves the current display unchanged.
                WordChangeBus.consumeBookRefreshPending() -> {
                    val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
                    loadJob.launch { token ->
                        val data = BookRepository.refreshBooksProgress(userId)
                        if (loadJob.isCurrent(token) && data != null) {
                            bindBooks(data)
                        }
                    }
                }
            }
        } else {
            // Also reset inside showLoggedOut. Clearing it here means the next login on resume
            // always triggers a full load.
            boundUserId = 0
            showLoggedOut()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        trackAnalyticsPage("page_main_books")
    }

    /**
     * A login always clears initialLoaded and reloads, even for the same user. A logout only
     * switches the UI to the guest state.
     */
    fun handleLoginChange(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            initialLoaded = false
            loadData(false)
        } else {
            showLoggedOut()
        }
    }

    /**
     * The user service is checked again here because loadData can be called from a swipe or a
     * retry at any time.
     */
    fun loadData(userPullRefresh: Boolean) {
        val user = ServiceManager.getService(IUserService::class.java)
        if (user == null || !user.isLoggedIn) {
            showLoggedOut()
            return
        }
        // The logged-in sections are restored before any data arrives, reversing what
        // showLoggedOut hid. bindBooks may hide the my-books row again.
        loginHint.visibility = View.GONE
        headerActive.visibility = View.VISIBLE
        lblActive.visibility = View.VISIBLE
        lblMyBooks.visibility = View.VISIBLE
        rowMyBooks.visibility = View.VISIBLE
        list.visibility = View.VISIBLE
        tabLoad.hideError()

        val userId = ServiceManager.getService(IUserService::class.java)?.userId ?: 0
        boundUserId = userId
        // The spinner is cleared only after the network load, or by showLoggedOut. A superseded
        // launch returns without clearing it.
        refresh.isRefreshing = true
        loadJob.launch { token ->
            BookRepository.loadCachedBooksTab(userId)?.let { cached ->
                if (loadJob.isCurrent(token)) bindBooks(cached)
            }
            val data = BookRepository.loadBooksTab(userId)
            // Once this launch is no longer current, it touches neither the spinner nor the flags.
            if (!loadJob.isCurrent(token)) return@launch
            refresh.isRefreshing = false
            // Set even when the load failed. onResume then stops retrying on its own, and only a
            // pull or a retry reloads.
            initialLoaded = true
            // A failed load leaves whatever is already shown, cached or older data, in place.
            // PullRefreshToast decides what feedback to show.
            if (data == null) {
                PullRefreshToast.showRefreshFeedback(
                    this@BookFragment, userPullRefresh, hasDisplayData, tabLoad
                )
                return@launch
            }
            bindBooks(data)
        }
    }

    /**
     * Called with cached, fresh or progress-only data. Each call replaces activeBook and
     * reviewDueCount, which the click handlers read.
     */
    private fun bindBooks(data: BooksTabData) {
        hasDisplayData = true
        tabLoad.hideError()
        activeBook = data.activeBook
        activeBook.bindBookCover(tvActiveName, tvActiveCoverMain, tvActiveCoverSub)
        activeCoverWrap.setBackgroundResource(BookDetailRes.coverBackgroundRes(activeBook.cover))
        activeBook.bindDownloadProgress(
            tvActiveProgress,
            progressActive,
            tvActivePercent,
            getString(
                R.string.book_download_progress,
                NumberFormatUtils.formatNumber(activeBook.total),
                NumberFormatUtils.formatNumber(activeBook.learned)
            ),
            btnContinue,
            true
        )
        reviewDueCount = data.reviewDueCount
        // Example: with a book and 3 due, the button shows with the count 3. With 0 due, or with
        // no active book, it is hidden.
        btnReview.visibility = if (activeBook.hasBook && reviewDueCount > 0) View.VISIBLE else View.GONE
        // When the count is 0 the text is not updated. The button is hidden in that case anyway.
        if (reviewDueCount > 0) {
            btnReview.text = getString(R.string.book_btn_review, reviewDueCount)
        }

        // Only the first card of each kind is used. A missing card falls back to the default title
        // and a count of 0.
        val mistake = data.systemHalfCards.firstOrNull { it.kind == "mistake" }
        val favorite = data.systemHalfCards.firstOrNull { it.kind == "favorite" }
        tvMistakeTitle.text = mistake?.name ?: getString(R.string.book_system_mistake_title)
        tvFavoriteTitle.text = favorite?.name ?: getString(R.string.book_system_favorite_title)
        tvMistakeCount.text = getString(R.string.book_system_word_count, mistake?.wordCount ?: 0)
        tvFavoriteCount.text = getString(R.string.book_system_word_count, favorite?.wordCount ?: 0)

        // The row depends on whether there are any system cards, even if none has the kind mistake
        // or favorite. The label follows the row.
        rowMyBooks.visibility = if (data.systemHalfCards.isNotEmpty()) View.VISIBLE else View.GONE
        lblMyBooks.visibility = rowMyBooks.visibility

        adapter.setGroups(data.bookGroups)
    }

    fun continueLearning() {
        // With no active book, this and openActiveBook do nothing and log no event.
        if (!activeBook.hasBook) return
        trackItemClick("continue_learn", buildBookParams(activeBook.bookId, activeBook.bookCode))
        ServiceManager.getService(IWordService::class.java)?.openWordBook(
            requireContext(),
            activeBook.bookCode,
            activeBook.name
        )
    }

    fun startReview() {
        // Uses the count from the last bind. The review opens the word home screen, not the active
        // book.
        if (reviewDueCount <= 0) return
        trackItemClick("start_review", buildBookParams(activeBook.bookId, activeBook.bookCode))
        ServiceManager.getService(IWordService::class.java)?.openWordHome(requireContext())
    }

    fun openActiveBook() {
        if (!activeBook.hasBook) return
        trackItemClick("active_book", buildBookParams(activeBook.bookId, activeBook.bookCode))
        openBookDetail(activeBook.bookCode, activeBook.name, activeBook.cover)
    }

    fun openBookDetail(bookCode: String, bookName: String, cover: String) {
        BookServiceImpl.openBookDetail(requireContext(), bookCode, bookName, cover)
    }

    fun openFeedback() {
        trackItemClick("new_book_feedback", emptyMap())
        ServiceManager.getService(IProfileService::class.java)?.showBookFeedback(requireActivity())
    }

    /**
     * Resets all load state so that the next login performs a full first load. The adapter keeps
     * its last groups, but the list is hidden.
     */
    private fun showLoggedOut() {
        refresh.isRefreshing = false
        loginHint.visibility = View.VISIBLE
        headerActive.visibility = View.GONE
        lblActive.visibility = View.GONE
        lblMyBooks.visibility = View.GONE
        rowMyBooks.visibility = View.GONE
        list.visibility = View.GONE
        tabLoad.hideError()
        hasDisplayData = false
        initialLoaded = false
        boundUserId = 0
    }

    companion object {
        /**
         * Blank codes and ids of 0 or less are left out. Example: id 7 with code "abc" gives both
         * keys, while id 0 with a blank code gives an empty map.
         */
        fun buildBookParams(bookId: Int, bookCode: String): Map<String, String> = buildMap {
            if (!bookCode.isBlank()) {
                put("book_code", bookCode)
            }
            if (bookId > 0) {
                put("book_id", bookId.toString())
            }
        }

        /**
         * The params are added after item_type, so a params key named item_type would replace the
         * event type.
         */
        fun trackItemClick(itemType: String, params: Map<String, String>) {
            AnalyticsTracker.trackEvent(
                "books_item_click",
                buildMap {
                    put("item_type", itemType)
                    putAll(params)
                }
            )
        }
    }
}
