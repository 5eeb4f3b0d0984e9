/*
 * Runs the dictionary search screen. Typed text is searched after a 250 ms pause without being
 * recorded. Keyboard search, history chips, suggestion chips, retry and an initial intent keyword
 * search at once, save the keyword to history and send an analytics event. The counter searchSeq
 * goes up with each new search, edit or clear, and every coroutine result is compared with it, so
 * replies to older searches are dropped. When a reply says a follow-up is pending, a loop polls
 * the repository for up to four rounds. The loop may put a ready entry at the top of the list,
 * show suggestion chips, offer a tap to try again, or give up. The show* methods switch panel
 * visibility between history, loading, status, error and results.
 */
package com.velnonex.smartdict.search

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.RecognizeImageRelay
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.word.IWordService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity() {

    private lateinit var etKeyword: EditText
    private lateinit var btnClear: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvResultHeader: TextView
    private lateinit var list: RecyclerView
    private lateinit var panelError: View
    private lateinit var llDeepseek: LinearLayout
    private lateinit var pbDeepseek: View
    private lateinit var tvDeepseekText: TextView
    private lateinit var svSuggestions: View
    private lateinit var llSuggestions: LinearLayout
    private lateinit var llHistory: LinearLayout
    private lateinit var llHistoryChips: LinearLayout
    private lateinit var llRecognizeEntry: View

    /**
     * The launcher is created as a field because registerForActivityResult must be called before
     * the activity starts. TakePicturePreview gives null when the user cancels, and that case does
     * nothing.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            SearchRecognizeController.onTakePhotoResult(this@SearchActivity, bitmap)
        }
    }
    /**
     * GetContent gives a null Uri when the user backs out without picking, and nothing is passed
     * on then.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            SearchRecognizeController.onPickPhotoResult(this@SearchActivity, uri)
        }
    }

    /**
     * Taps on a result go to onSearchResultClick in the companion.
     */
    private val adapter = SearchResultAdapter { item -> onSearchResultClick(this, item) }

    /**
     * Holds the delayed typed search. Every edit replaces it, and immediate searches cancel it.
     */
    private var debounceJob: Job? = null
    /**
     * Holds the running follow-up poll loop. A new search, edit or clear cancels it so an old loop
     * cannot update the panel.
     */
    private var pollJob: Job? = null
    // Incremented on every new search so results of older searches are ignored
    private var searchSeq = 0
    /**
     * Mirrors what the adapter shows. A Ready poll outcome merges into it, and the None outcome
     * checks whether it is empty.
     */
    private var currentItems: List<SearchResultItem> = emptyList()
    /**
     * Trimmed keyword of the latest non-empty runSearch. Retry and result clicks use it, and
     * clearSearch resets it.
     */
    private var lastSearchKeyword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        etKeyword = findViewById(R.id.et_keyword)
        btnClear = findViewById(R.id.btn_clear)
        tvStatus = findViewById(R.id.tv_status)
        tvResultHeader = findViewById(R.id.tv_result_header)
        list = findViewById(R.id.list)
        panelError = findViewById(R.id.panel_error)
        llDeepseek = findViewById(R.id.ll_deepseek)
        pbDeepseek = findViewById(R.id.pb_deepseek)
        tvDeepseekText = findViewById(R.id.tv_deepseek_text)
        svSuggestions = findViewById(R.id.sv_suggestions)
        llSuggestions = findViewById(R.id.ll_suggestions)
        llHistory = findViewById(R.id.ll_history)
        llHistoryChips = findViewById(R.id.ll_history_chips)
        llRecognizeEntry = findViewById(R.id.ll_recognize_entry)

        findViewById<View>(R.id.btn_retry).setOnClickListener { retrySearch() }
        findViewById<View>(R.id.btn_show_history).setOnClickListener(SearchActionListener(this, 3))
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_clear_history).setOnClickListener(SearchActionListener(this, 5))

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<TextView>(R.id.btn_take_photo).setOnClickListener {
            onTakePhotoClick(this@SearchActivity)
        }
        findViewById<TextView>(R.id.btn_pick_photo).setOnClickListener {
            onPickPhotoClick(this@SearchActivity)
        }

        btnClear.setOnClickListener {
            clearSearch(this@SearchActivity)
        }

        panelError.setOnClickListener { retrySearch() }

        etKeyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // Whitespace-only text still shows the clear button, because only emptiness is
                // checked.
                btnClear.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
                // Runs on every edit, including programmatic setText. That is why the callers that
                // set text call cancelDebounce right after it.
                scheduleSearch(this@SearchActivity, text)
            }
        })

        etKeyword.setOnEditorActionListener(SearchEditorActionListener(this, 0))

        etKeyword.requestFocus()
        showHistory()

        // Auto-search when an initial keyword is provided
        val initialKeyword = intent.getStringExtra(EXTRA_INITIAL_KEYWORD)?.trim().orEmpty()
        if (initialKeyword.isNotEmpty()) {
            etKeyword.setText(initialKeyword)
            etKeyword.setSelection(initialKeyword.length)
            // setText above fired the watcher and queued a debounced search. Cancelling it leaves
            // one immediate search that is recorded in history.
            cancelDebounce()
            runSearch(initialKeyword, SOURCE_INPUT, analytics = true)
        }
    }

    private fun cancelDebounce() {
        debounceJob?.cancel()
    }

    /**
     * Trims the keyword and shows the hint instead of searching when the result is empty. Only
     * callers that pass analytics=true record history and send the trigger event, and the source
     * key is left out when null or blank, as it is for typed searches.
     */
    private fun runSearch(rawKeyword: String, searchSource: String?, analytics: Boolean) {
        val keyword = rawKeyword.trim()
        if (keyword.isEmpty()) {
            showStatus(getString(R.string.search_hint))
            return
        }
        lastSearchKeyword = keyword
        if (analytics) {
            SearchHistoryStore.addHistory(this, keyword)
            AnalyticsTracker.trackEvent(
                "search_trigger",
                buildMap<String, String> {
                    put("keyword", keyword)
                    if (!searchSource.isNullOrBlank()) {
                        put("source", searchSource)
                    }
                }
            )
        }
        // The token for this run. If the user types "ab" (seq 5) and then "abc" (seq 6) before the
        // reply arrives, the reply for 5 fails seq == searchSeq and is ignored.
        val seq = ++searchSeq
        pollJob?.cancel()
        hideSuggestions()
        showLoading()
        lifecycleScope.launch {
            when (val o = SearchRepository.search(keyword, analytics)) {
                SearchOutcome.Failed -> if (seq == searchSeq) showError()
                is SearchOutcome.Empty -> if (seq == searchSeq) {
                    showStatus(getString(R.string.search_no_results))
                    if (!o.deepseekPending) {
                        hideSuggestions()
                    } else {
                        // A blank spelling from the repository falls back to the keyword: spell ""
                        // with keyword "teh" polls with "teh".
                        val spell = o.deepseekSpell.ifBlank { keyword }
                        startDeepseekPoll(seq, spell, keyword)
                    }
                }
                is SearchOutcome.Results -> if (seq == searchSeq) {
                    showResults(o.total, o.items)
                    if (!o.deepseekPending) {
                        hideSuggestions()
                    } else {
                        val spell = o.deepseekSpell.ifBlank { keyword }
                        startDeepseekPoll(seq, spell, keyword)
                    }
                }
            }
        }
    }

    /**
     * Does nothing until a search has stored a keyword, or after clearSearch has reset it.
     */
    internal fun retrySearch() {
        if (lastSearchKeyword.isNotBlank()) {
            runSearch(lastSearchKeyword, SOURCE_RETRY, analytics = true)
        }
    }

    /**
     * Also clears currentItems, so a later None poll outcome treats the screen as having no
     * results.
     */
    private fun showStatus(message: String) {
        panelError.visibility = View.GONE
        llRecognizeEntry.visibility = View.GONE
        llHistory.visibility = View.GONE
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = message
        tvResultHeader.visibility = View.GONE
        list.visibility = View.GONE
        currentItems = emptyList()
        adapter.updateItems(currentItems)
    }

    private fun showError() {
        panelError.visibility = View.VISIBLE
        llRecognizeEntry.visibility = View.GONE
        llHistory.visibility = View.GONE
        tvStatus.visibility = View.GONE
        tvResultHeader.visibility = View.GONE
        list.visibility = View.GONE
        adapter.updateItems(emptyList())
    }

    /**
     * Reloads stored history on every call. The chips are rebuilt from an emptied container, so
     * repeated calls do not duplicate them. With no history, the hint text is shown instead.
     */
    internal fun showHistory() {
        panelError.visibility = View.GONE
        tvResultHeader.visibility = View.GONE
        list.visibility = View.GONE
        hideSuggestions()
        currentItems = emptyList()
        adapter.updateItems(currentItems)
        llRecognizeEntry.visibility = View.VISIBLE
        val history = SearchHistoryStore.loadHistory(this)
        if (history.isEmpty()) {
            llHistory.visibility = View.GONE
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = getString(R.string.search_hint)
            return
        }
        tvStatus.visibility = View.GONE
        llHistoryChips.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (word in history) {
            val chip = inflater.inflate(R.layout.item_history_chip, llHistoryChips, false) as TextView
            chip.text = word
            chip.setOnClickListener { onHistoryClick(this@SearchActivity, word) }
            (chip.layoutParams as? LinearLayout.LayoutParams)?.marginEnd = (8 * resources.displayMetrics.density).toInt()
            llHistoryChips.addView(chip)
        }
        llHistory.visibility = View.VISIBLE
    }

    /**
     * The parameter list shadows the RecyclerView field, so the view is reached as this.list
     * below.
     */
    private fun showResults(total: Int, list: List<SearchResultItem>) {
        panelError.visibility = View.GONE
        llRecognizeEntry.visibility = View.GONE
        llHistory.visibility = View.GONE
        tvStatus.visibility = View.GONE
        tvResultHeader.visibility = View.VISIBLE
        tvResultHeader.text = getString(R.string.search_result_header, total)
        this.list.visibility = View.VISIBLE
        currentItems = list
        adapter.updateItems(currentItems)
    }

    /**
     * Leaves the adapter and currentItems unchanged; only visibility and the status text change.
     */
    private fun showLoading() {
        panelError.visibility = View.GONE
        llRecognizeEntry.visibility = View.GONE
        llHistory.visibility = View.GONE
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = getString(R.string.loading)
        tvResultHeader.visibility = View.GONE
        list.visibility = View.GONE
    }

    /**
     * Shows a spinner in a panel that cannot be tapped. The "no results" status is hidden only
     * when there are no items, so the spinner takes its place. Any earlier loop is cancelled and
     * polling starts at round 0.
     */
    private fun startDeepseekPoll(seq: Int, deepseekSpell: String, highlightKeyword: String) {
        llDeepseek.visibility = View.VISIBLE
        llDeepseek.isClickable = false
        llDeepseek.setOnClickListener(null)
        pbDeepseek.visibility = View.VISIBLE
        svSuggestions.visibility = View.GONE
        tvDeepseekText.text = getString(R.string.search_deepseek_loading)
        if (currentItems.isEmpty()) {
            tvStatus.visibility = View.GONE
        }
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            pollDeepseek(deepseekSpell, highlightKeyword, seq, 0)
        }
    }

    /**
     * Each call asks the repository once. On Timeout it calls itself with the next round, so
     * rounds 0 to 3 make at most four requests before it gives up. Every branch checks seq again
     * after the suspending call, because a newer search may have started meanwhile.
     */
    private suspend fun pollDeepseek(
        deepseekSpell: String,
        highlightKeyword: String,
        seq: Int,
        round: Int,
    ) {
        when (val outcome = SearchRepository.pollDeepSeek(deepseekSpell, highlightKeyword)) {
            is DeepSeekPollOutcome.Ready -> {
                if (seq != searchSeq) return
                // Removes any current item with the same wordId and then puts the ready item
                // first. For example, [A(7), B(9)] with ready id 9 becomes [9, A], with total 2.
                // The total is counted from the list, not taken from the earlier reply.
                val filtered = currentItems.filter { it.wordId != outcome.item.wordId }
                showResults(filtered.size + 1, listOf(outcome.item) + filtered)
                hideSuggestions()
            }
            is DeepSeekPollOutcome.Suggestion -> {
                if (seq != searchSeq) return
                val suggestions = outcome.words
                llDeepseek.visibility = View.VISIBLE
                llDeepseek.isClickable = false
                llDeepseek.setOnClickListener(null)
                pbDeepseek.visibility = View.GONE
                tvDeepseekText.text = getString(R.string.search_deepseek_suggestions)
                svSuggestions.visibility = View.VISIBLE
                llSuggestions.removeAllViews()
                val inflater = LayoutInflater.from(this)
                for (word in suggestions) {
                    val chip = inflater.inflate(R.layout.item_suggestion_chip, llSuggestions, false) as TextView
                    chip.text = word
                    chip.setOnClickListener { onSuggestionClick(this@SearchActivity, word) }
                    (chip.layoutParams as? LinearLayout.LayoutParams)?.marginEnd = (8 * resources.displayMetrics.density).toInt()
                    llSuggestions.addView(chip)
                }
            }
            DeepSeekPollOutcome.Timeout -> {
                if (seq != searchSeq) return
                val nextRound = round + 1
                // Round 3 times out, nextRound becomes 4, 4 >= 4, and the loop stops here.
                if (nextRound >= MAX_DEEPSEEK_POLL_ROUNDS) {
                    // Give up polling; let the user tap to start again
                    llDeepseek.visibility = View.VISIBLE
                    pbDeepseek.visibility = View.GONE
                    svSuggestions.visibility = View.GONE
                    tvDeepseekText.text = getString(R.string.search_deepseek_timeout)
                    llDeepseek.isClickable = true
                    // A tap restarts polling from round 0 with the same spelling, tied to whatever
                    // search is current when tapped.
                    llDeepseek.setOnClickListener { restartDeepseekPoll(this@SearchActivity, deepseekSpell, highlightKeyword) }
                } else {
                    pollDeepseek(deepseekSpell, highlightKeyword, seq, nextRound)
                }
            }
            DeepSeekPollOutcome.None -> {
                if (seq != searchSeq) return
                hideSuggestions()
                // No results and nothing from the follow-up: say so rather than leave the screen blank.
                if (currentItems.isEmpty()) showStatus(getString(R.string.search_no_results))
            }
        }
    }

    /**
     * Hides the whole follow-up panel, spinner and chips included, and drops the chip views.
     */
    private fun hideSuggestions() {
        llDeepseek.visibility = View.GONE
        svSuggestions.visibility = View.GONE
        llSuggestions.removeAllViews()
    }

    companion object {
        const val EXTRA_INITIAL_KEYWORD = "initial_keyword"

        /**
         * Values sent as the "source" of search_trigger events.
         */
        const val SOURCE_INPUT = "input"
        const val SOURCE_HISTORY = "history"
        const val SOURCE_SUGGESTION = "suggestion"
        const val SOURCE_RETRY = "retry"

        private const val MAX_DEEPSEEK_POLL_ROUNDS = 4

        /**
         * Raises searchSeq at once, so a reply already in flight is discarded even before the
         * delay ends. Empty text shows history and searches nothing; otherwise loading shows right
         * away. The untrimmed text is passed on, and runSearch trims it.
         */
        private fun scheduleSearch(activity: SearchActivity, keyword: String) {
            activity.searchSeq++
            activity.debounceJob?.cancel()
            activity.pollJob?.cancel()
            activity.hideSuggestions()
            val k = keyword.trim()
            if (k.isEmpty()) {
                activity.showHistory()
                return
            }
            activity.showLoading()
            activity.debounceJob = activity.lifecycleScope.launch {
                // Each edit cancels the previous job, so only text left unchanged for 250 ms is
                // searched.
                delay(250)
                activity.runSearch(keyword, searchSource = null, analytics = false)
            }
        }

        @JvmStatic
        fun clearSearch(activity: SearchActivity) {
            activity.searchSeq++
            activity.debounceJob?.cancel()
            activity.pollJob?.cancel()
            activity.hideSuggestions()
            activity.etKeyword.setText("")
            activity.btnClear.visibility = View.GONE
            activity.lastSearchKeyword = ""
            activity.showHistory()
            activity.etKeyword.requestFocus()
        }

        @JvmStatic
        fun onHistoryClick(activity: SearchActivity, word: String) {
            // A blank chip word is ignored, with no event and no search.
            val keyword = word.trim()
            if (keyword.isEmpty()) return
            AnalyticsTracker.trackEvent(
                "search_history_click",
                mapOf("keyword" to keyword),
            )
            activity.etKeyword.setText(keyword)
            activity.etKeyword.setSelection(keyword.length)
            activity.cancelDebounce()
            activity.runSearch(keyword, SOURCE_HISTORY, analytics = true)
        }

        @JvmStatic
        fun onSuggestionClick(activity: SearchActivity, word: String) {
            val keyword = word.trim()
            if (keyword.isEmpty()) return
            activity.hideSuggestions()
            activity.etKeyword.setText(keyword)
            activity.etKeyword.setSelection(keyword.length)
            activity.cancelDebounce()
            activity.runSearch(keyword, SOURCE_SUGGESTION, analytics = true)
        }

        @JvmStatic
        fun onEditorAction(activity: SearchActivity, actionId: Int): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                activity.cancelDebounce()
                activity.runSearch(activity.etKeyword.text?.toString().orEmpty(), SOURCE_INPUT, analytics = true)
                return true
            }
            return false
        }

        /** The history button: empties the box, shows history and brings up the keyboard. */
        fun onExtraActionClick(activity: SearchActivity) {
            // The watcher fires on this setText, and scheduleSearch then cancels the pending
            // search and polling.
            activity.etKeyword.setText("")
            activity.showHistory()
            val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(activity.etKeyword, 0)
        }

        @JvmStatic
        fun onSearchResultClick(activity: SearchActivity, item: SearchResultItem) {
            if (item.wordId <= 0) {
                ToastUtils.showToast(activity, "缺少单词信息")
                return
            }
            AnalyticsTracker.trackEvent(
                "search_result_click",
                buildMap<String, String> {
                    put("word_id", item.wordId.toString())
                    if (activity.lastSearchKeyword.isNotBlank()) {
                        put("keyword", activity.lastSearchKeyword)
                    }
                }
            )
            if (activity.lastSearchKeyword.isNotBlank()) {
                SearchHistoryStore.addHistory(activity, activity.lastSearchKeyword)
            }
            ServiceManager.getService(IWordService::class.java)?.openWordBook(
                activity, "", item.bookName, item.wordId,
            )
        }

        @JvmStatic
        fun onTakePhotoClick(activity: SearchActivity) {
            AnalyticsTracker.trackEvent(
                "search_recognize_pick_click",
                mapOf("source" to "camera"),
            )
            // Clears the relay before each capture so an earlier image is not carried into this
            // one.
            RecognizeImageRelay.clear()
            activity.takePhoto.launch(null)
        }

        private fun onPickPhotoClick(activity: SearchActivity) {
            AnalyticsTracker.trackEvent(
                "search_recognize_pick_click",
                mapOf("source" to "album"),
            )
            RecognizeImageRelay.clear()
            // The MIME filter limits the picker to images.
            activity.pickPhoto.launch("image/*")
        }

        @JvmStatic
        fun restartDeepseekPoll(activity: SearchActivity, deepseekSpell: String, highlightKeyword: String) {
            activity.startDeepseekPoll(activity.searchSeq, deepseekSpell, highlightKeyword)
        }
    }
}
