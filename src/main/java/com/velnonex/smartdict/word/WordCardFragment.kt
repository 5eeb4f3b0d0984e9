/*
 * A Fragment page that shows one word card in the learning pager. Besides the inflated root, its
 * only state is the position argument. Every read goes through cardHost.getWordView(position), so
 * refreshContent always redraws from the host's current data. Views pass clicks through listener
 * objects into the companion's static handlers, which call back into the host or the hosting
 * activity. The advanced section chooses one of four states from the word's advanced data, its
 * lock flag, the host's readiness, and today's used and limit counts.
 */
package com.velnonex.smartdict.word

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.model.UnlockAdvancedResp
import com.velnonex.smartdict.network.model.WordAdvancedDto

/**
 * One page of the learning pager: the word at [position] of its [WordCardHost]. Every action goes
 * back to the host by position (play audio, spelling result, favorite, report, advanced content).
 */
class WordCardFragment : Fragment() {

    /**
     * Read from the arguments on every access. requireArguments throws if the fragment was created
     * without newInstance.
     */
    private val position: Int get() = requireArguments().getInt(ARG_POSITION)

    /** The host screen; the purchase button calls its refresh (the VIP sheet). */
    val cardHost: WordCardHost get() = requireActivity() as WordCardHost

    /**
     * Cleared in onDestroyView. Every later callback checks it and does nothing once the view is
     * gone.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_word_card, container, false)
        root = view
        // Returning false lets the touch go on to the card's children after the input's focus is
        // cleared.
        view.setOnTouchListener { _, ev -> onCardTouch(this, ev); false }
        view.findViewById<View>(R.id.tv_spell).setOnClickListener(WordCardClickListener(this, 0))
        view.findViewById<View>(R.id.btn_vip).setOnClickListener(WordCardClickListener(this, 1))
        view.findViewById<View>(R.id.btn_user_audio).setOnClickListener(WordCardClickListener(this, 2))
        view.findViewById<View>(R.id.btn_report).setOnClickListener(WordCardClickListener(this, 4))
        view.findViewById<View>(R.id.btn_favorite).setOnClickListener(WordCardClickListener(this, 5))
        // The uk and us tags pass true and the accent name, which are the arguments onTagClick
        // uses to play that accent.
        view.findViewById<View>(R.id.tv_uk).setOnClickListener(WordCardTagClickListener(true, this, "uk", requireContext()))
        view.findViewById<View>(R.id.tv_us).setOnClickListener(WordCardTagClickListener(true, this, "us", requireContext()))
        val input = view.findViewById<EditText>(R.id.et_spell)
        input.setOnFocusChangeListener { _, hasFocus -> onInputFocusChange(this, hasFocus) }
        input.setOnEditorActionListener { _, actionId, _ -> onEditorAction(this, actionId) }
        // Binds the card once at creation. Later updates come through refreshCard or
        // refreshVipState.
        refreshContent()
        return view
    }

    override fun onDestroyView() {
        root = null
        super.onDestroyView()
    }

    /** The view the pronunciation overlay is placed next to. */
    fun pronAnchor(): View = root?.findViewById(R.id.tv_spell) ?: requireView()

    fun refreshCard() = refreshContent()

    /**
     * Redraws only the advanced section and leaves the spelling input and its result as they are.
     */
    fun refreshVipState() {
        val w = cardHost.getWordView(position) ?: return
        bindAdvancedSection(w)
    }

    /** Binds the whole card from the host's current word at this position. */
    fun refreshContent() {
        val view = root ?: return
        val w = cardHost.getWordView(position) ?: return
        val metrics = SpellLayoutMetrics.forSpell(w.spell)
        view.findViewById<TextView>(R.id.tv_spell).apply {
            text = w.spell
            textSize = metrics.spellTextSp
        }
        // A blank phonetic still shows the accent and the play arrow, so the tag stays tappable.
        view.findViewById<TextView>(R.id.tv_uk).text = if (w.uk.isBlank()) "英 ▶" else "英 /${w.uk}/ ▶"
        view.findViewById<TextView>(R.id.tv_us).text = if (w.us.isBlank()) "美 ▶" else "美 /${w.us}/ ▶"
        view.findViewById<View>(R.id.btn_user_audio).visibility = if (w.hasUserAudio) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.tv_zh_defs).text = w.zhDefs.joinToString("\n")
        view.findViewById<TextView>(R.id.tv_en_defs).apply {
            text = w.enDefs.joinToString("\n")
            // English definitions appear only when the host enables them and the word has some.
            visibility = if (cardHost.showsEnDefs() && w.enDefs.isNotEmpty()) View.VISIBLE else View.GONE
        }
        val example = SpannableStringBuilder()
        // Segments are appended in order, and each highlighted one gets bold and the highlight
        // color over exactly its own characters. Example: segments "I ", "run", " fast" with the
        // middle one highlighted style characters 2 to 5.
        w.exampleSegs.forEach { seg ->
            val start = example.length
            example.append(seg.text)
            if (seg.highlight) {
                example.setSpan(StyleSpan(Typeface.BOLD), start, example.length, 0)
                example.setSpan(ForegroundColorSpan(color(R.color.word_highlight)), start, example.length, 0)
            }
        }
        view.findViewById<TextView>(R.id.tv_example_en).text = example
        view.findViewById<TextView>(R.id.tv_example_zh).text = w.exampleZh
        view.findViewById<TextView>(R.id.btn_favorite).text = if (w.isFavorite) "★ 已收藏" else "☆ 收藏"
        bindAdvancedSection(w)
    }

    private fun bindAdvancedSection(w: WordView) {
        val view = root ?: return
        val status = view.findViewById<TextView>(R.id.tv_advanced)
        val action = view.findViewById<TextView>(R.id.btn_advanced)
        val vip = view.findViewById<View>(R.id.btn_vip)
        // Each bind resets the section: old advanced cards are removed and both buttons hidden
        // before one branch shows what it needs.
        view.findViewById<LinearLayout>(R.id.advanced_container).removeAllViews()
        action.visibility = View.GONE
        vip.visibility = View.GONE
        status.visibility = View.VISIBLE
        // The host's card-list call is destructured into today's used unlocks and the daily limit.
        val (used, limit) = cardHost.getCardList()
        // Branch order matters. Unlocked content comes first. A locked word shows the VIP prompt
        // only when the host is not ready and the quota is spent, for example 3/3. Any other
        // locked word offers an unlock. A word with no advanced data and no lock offers
        // generation.
        when {
            w.advanced != null && !w.advancedLocked -> bindAdvancedContent(status, this, w.advanced)
            w.advancedLocked && !cardHost.isReady() && used >= limit -> {
                status.text = "今日免费解锁次数已用完（$used/$limit），开通会员可查看全部进阶内容"
                vip.visibility = View.VISIBLE
            }
            w.advancedLocked -> {
                status.text = "进阶内容：词根、词源与发音规则"
                // When the host is ready, the button text leaves out the count.
                action.text = if (cardHost.isReady()) "解锁进阶内容" else "解锁进阶内容（今日 $used/$limit）"
                action.visibility = View.VISIBLE
                action.setOnClickListener {
                    // The button stays disabled until the unlock callback refreshes the card, so
                    // repeated taps do not send more unlock requests.
                    action.isEnabled = false
                    cardHost.showDetail(position) { resp -> onAdvancedUnlocked(this, resp as UnlockAdvancedResp?) }
                }
            }
            else -> {
                status.text = "暂无进阶内容"
                action.text = "生成进阶内容"
                action.visibility = View.VISIBLE
                action.setOnClickListener {
                    action.isEnabled = false
                    status.text = "正在生成…"
                    // The button stays disabled and the status reads generating until a result is
                    // bound to this card.
                    cardHost.generateAdvanced(position, WordActionDispatcher(status, 1, this))
                }
            }
        }
        // Runs after every branch, so a button left disabled by an earlier tap becomes usable
        // again on each rebind. The click listeners disable it again.
        action.isEnabled = true
    }

    /**
     * Adds the root-breakdown, etymology and pronunciation cards in that order. The root card
     * needs only a root object, the etymology card needs non-blank text, and the pronunciation
     * card appears whenever a rule object exists, even if it ends up with only its label.
     */
    private fun renderAdvanced(dto: WordAdvancedDto) {
        val view = root ?: return
        val ctx = requireContext()
        val box = view.findViewById<LinearLayout>(R.id.advanced_container)
        box.removeAllViews()
        dto.root?.let { root ->
            val card = AdvancedRenderer.createRoundedCard(ctx, R.color.book_tip_card_background, R.color.book_tip_divider)
            card.addView(AdvancedRenderer.createLabelView(R.color.word_label, "词根拆解", ctx))
            root.pieces.forEach { piece ->
                card.addView(AdvancedRenderer.createKeyValueRow(ctx, piece.en, piece.zh).apply {
                    // Tapping a root piece passes flag false, so its "en：zh" text is shown as a
                    // toast instead of being played.
                    setOnClickListener(WordCardTagClickListener(false, this@WordCardFragment, "${piece.en}：${piece.zh}", ctx))
                })
            }
            if (root.derive.isNotBlank()) card.addView(AdvancedRenderer.createKeyValueRow(ctx, "派生", root.derive))
            root.related?.takeIf { it.isNotBlank() }?.let { card.addView(AdvancedRenderer.createKeyValueRow(ctx, "相关", it)) }
            box.addView(card)
        }
        dto.etymology?.takeIf { it.isNotBlank() }?.let { text ->
            val card = AdvancedRenderer.createRoundedCard(ctx, R.color.book_tip_card_background, R.color.book_tip_divider)
            card.addView(AdvancedRenderer.createLabelView(R.color.word_label, "词源", ctx))
            card.addView(AdvancedRenderer.createTextView(ctx, text, color(R.color.book_tip_text), 12f, false).apply {
                layoutParams = AdvancedRenderer.createMarginParams(6, ctx)
            })
            box.addView(card)
        }
        dto.pronounceRule?.let { rule ->
            val card = AdvancedRenderer.createRoundedCard(ctx, R.color.book_tip_card_background, R.color.book_tip_divider)
            card.addView(AdvancedRenderer.createLabelView(R.color.word_label, "发音规则", ctx))
            rule.stress?.takeIf { it.isNotBlank() }?.let { card.addView(AdvancedRenderer.createKeyValueRow(ctx, "重音", it)) }
            rule.variant?.takeIf { it.isNotBlank() }?.let { card.addView(AdvancedRenderer.createKeyValueRow(ctx, "变体", it)) }
            // When parse returns null, the pronunciation card keeps only its stress and variant
            // rows.
            PronounceTipNormalizer.parse(rule.tip)?.let { tip ->
                val items = tip.items.orEmpty()
                if (items.isNotEmpty()) {
                    card.addView(AdvancedRenderer.createTipLayout(ctx, listOf("音节", "结构", "元音", "发音", "规则"), true, false))
                    items.forEachIndexed { i, item ->
                        val cells = listOf(item.syllable, item.structure, item.vowel, item.sound, item.rule)
                        // The last argument is true for every row except the final one. With three
                        // items, rows 0 and 1 get true.
                        card.addView(AdvancedRenderer.createTipLayout(ctx, cells, false, i < items.size - 1))
                    }
                }
                tip.summary?.let { s ->
                    card.addView(AdvancedRenderer.createTextView(ctx, s, color(R.color.book_tip_text), 12f, false).apply {
                        layoutParams = AdvancedRenderer.createMarginParams(6, ctx)
                    })
                }
            }
            box.addView(card)
        }
    }

    private fun checkSpelling(actionId: Int): Boolean {
        // Only Done or a hardware Enter (IME_NULL) checks the spelling. Other actions return false
        // so the editor handles them itself.
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL) return false
        val view = root ?: return false
        val w = cardHost.getWordView(position) ?: return false
        val input = view.findViewById<EditText>(R.id.et_spell)
        val typed = input.text.toString().trim()
        // An empty entry consumes the action without showing a result or reporting anything to the
        // host.
        if (typed.isEmpty()) return true
        // The comparison ignores case and surrounding spaces, so " Apple" matches "apple".
        val correct = typed.equals(w.spell.trim(), ignoreCase = true)
        view.findViewById<TextView>(R.id.tv_spell_result).apply {
            text = if (correct) "✓ 拼写正确" else "✗ 正确拼写：${w.spell}"
            setTextColor(color(if (correct) R.color.spell_correct else R.color.spell_wrong))
            visibility = View.VISIBLE
        }
        // Every check is reported, so submitting the same entry twice sends two results.
        cardHost.submitSpellResult(position, correct)
        return true
    }

    private fun hideKeyboard() {
        val input = root?.findViewById<EditText>(R.id.et_spell) ?: return
        val imm = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(input.windowToken, 0)
    }

    private fun color(id: Int) = ContextCompat.getColor(requireContext(), id)

    companion object {
        private const val ARG_POSITION = "position"

        // The position is stored in the arguments so that it survives the fragment being
        // recreated.
        fun newInstance(position: Int) = WordCardFragment().apply {
            arguments = Bundle().apply { putInt(ARG_POSITION, position) }
        }

        /** Tapping the word plays it: UK when the word has UK audio, else US. */
        @JvmStatic
        fun onCardClick(fragment: WordCardFragment) {
            val w = fragment.cardHost.getWordView(fragment.position) ?: return
            // Example: no UK URL but a US URL plays "us". When both are blank it still asks for
            // "uk".
            fragment.cardHost.playAudio(fragment.position, if (w.ukAudioUrl.isNullOrBlank() && !w.usAudioUrl.isNullOrBlank()) "us" else "uk")
        }

        /** The user's own recording. */
        @JvmStatic
        fun onSpeakClick(fragment: WordCardFragment) = fragment.cardHost.playAudio(fragment.position, "user")

        // Acts only when the host is a WordLearnActivity; under any other activity the tap does
        // nothing. onNextClick behaves the same way.
        @JvmStatic
        fun onMasteredClick(fragment: WordCardFragment) {
            (fragment.activity as? WordLearnActivity)?.onMasteredClick()
        }

        @JvmStatic
        fun onReportClick(fragment: WordCardFragment) = fragment.cardHost.openReport(fragment.position)

        /** Optimistic: the button changes at once; the host rolls back and redraws on failure. */
        @JvmStatic
        fun onFavoriteClick(fragment: WordCardFragment) {
            val w = fragment.cardHost.getWordView(fragment.position) ?: return
            // Sets the inverse of the current state, then refreshContent reads it back from the
            // host.
            fragment.cardHost.setFavorite(fragment.position, !w.isFavorite)
            fragment.refreshContent()
        }

        @JvmStatic
        fun onNextClick(fragment: WordCardFragment) {
            (fragment.activity as? WordLearnActivity)?.goNext(manual = true)
        }

        /** flag: a pronunciation tag ("uk", "us", "user") to play; otherwise the tag's text is shown. */
        @JvmStatic
        fun onTagClick(flag: Boolean, fragment: WordCardFragment, text: String, context: Context) {
            if (flag) fragment.cardHost.playAudio(fragment.position, text) else ToastUtils.showToast(context, text)
        }

        @JvmStatic
        fun onInputFocusChange(fragment: WordCardFragment, hasFocus: Boolean) {
            if (!hasFocus) fragment.hideKeyboard()
        }

        /** A touch on the card outside the input ends typing. */
        @JvmStatic
        fun onCardTouch(fragment: WordCardFragment, event: MotionEvent) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Only a focused input loses focus. Losing focus then hides the keyboard through
                // onInputFocusChange.
                fragment.root?.findViewById<EditText>(R.id.et_spell)?.takeIf { it.hasFocus() }?.clearFocus()
            }
        }

        /** Result of generating: the content, or null when it failed. */
        @JvmStatic
        fun bindAdvancedContent(status: TextView, fragment: WordCardFragment, dto: WordAdvancedDto?) {
            // On failure the status stays visible with the error text, and the action button is
            // enabled again so generation can be retried.
            if (dto == null) {
                status.text = "进阶内容生成失败，请稍后重试"
                fragment.root?.findViewById<View>(R.id.btn_advanced)?.isEnabled = true
                return
            }
            status.visibility = View.GONE
            fragment.renderAdvanced(dto)
        }

        /** Result of unlocking; the host has already stored it and redrawn the cards. */
        @JvmStatic
        fun onAdvancedUnlocked(fragment: WordCardFragment, resp: UnlockAdvancedResp?) {
            // The callback can arrive after the fragment has left its activity. requireContext
            // would throw then, so the method returns early.
            if (!fragment.isAdded) return
            when {
                resp == null -> ToastUtils.showToast(fragment.requireContext(), "解锁失败，请稍后重试")
                // A response that is still locked means today's quota ran out. In every case the
                // card is then redrawn from the host's data.
                resp.advancedLocked -> ToastUtils.showToast(fragment.requireContext(), "今日免费解锁次数已用完")
            }
            fragment.refreshContent()
        }

        @JvmStatic
        fun onEditorAction(fragment: WordCardFragment, actionId: Int): Boolean = fragment.checkSpelling(actionId)
    }
}
