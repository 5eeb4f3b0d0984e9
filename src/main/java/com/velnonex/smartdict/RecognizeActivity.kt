/*
 * Shows a picked or relayed image, runs on-device ML Kit analysis on it, and fills three word
 * cards: original text, detected objects, and a translation when the text is Chinese. A separate
 * button sends the same bitmap to the Zhipu recognizer, which is gated by a server quota and VIP
 * state, and overlays the returned labels on the image. pickedBitmap is the shared "current image"
 * marker. Each coroutine compares its own bitmap against it after suspending, and stops if another
 * image has been shown since. Tapping any word, whether in a card or in an overlay label, opens
 * the search service.
 */
package com.velnonex.smartdict

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.baselib.RecognizeImageRelay
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.model.RecognizedObjectDto
import com.velnonex.smartdict.profile.IVipService
import com.velnonex.smartdict.recognize.FlowLayout
import com.velnonex.smartdict.recognize.MlKitRecognizer
import com.velnonex.smartdict.recognize.RecognizeAnnotationView
import com.velnonex.smartdict.recognize.RecognizeRepository
import com.velnonex.smartdict.search.ISearchService
import kotlinx.coroutines.launch
import java.text.BreakIterator

/**
 * 识图结果页：端侧 ML Kit 识别文字/物体；按钮触发智谱识别，物体标注叠加到图片上。
 *
 * 点识别到的词查词。
 */
class RecognizeActivity : AppCompatActivity() {

    /**
     * EXTRA_FROM_WIDGET is read only on first creation, so a recreated activity does not report
     * the widget click twice.
     */
    companion object {
        const val EXTRA_FROM_WIDGET = "from_widget"
        private const val DAILY_LIMIT = 5  // 配额未载入前的默认可用次数
    }

    /**
     * 一块识别结果卡：词块展示在 FlowLayout 中，点词查词，拖动选词，
     * 「复制」按钮复制选中的词；无选中时复制全部。
     */
    inner class RecognizeCard(
        private val card: View,
        private val flow: FlowLayout,
        private val copyBtn: TextView,
    ) {
        /**
         * Chip i in flow is built from words[i], so selected indices are both word indices and
         * child indices.
         */
        private var words: List<String> = emptyList()
        private var fullText: String = ""
        /**
         * Holds the indices of selected chips. Duplicates are ignored, which keeps drag-select
         * from reprocessing a chip it passes over again.
         */
        private val selected = LinkedHashSet<Int>()

        init {
            // 复制选中或全部
            copyBtn.setOnClickListener {
                // Indices are sorted so copied text follows reading order, whatever order the drag
                // took. For example, selected {3, 1} copies "words[1] words[3]". getOrNull drops
                // any index that no longer exists.
                val text = if (selected.isNotEmpty()) {
                    selected.sorted().mapNotNull { words.getOrNull(it) }.joinToString(" ")
                } else {
                    fullText
                }
                // Nothing is copied, tracked or toasted when the result is blank, e.g. a card that
                // was reset.
                if (text.isBlank()) return@setOnClickListener
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("recognize", text))
                AnalyticsTracker.trackEvent(
                    "recognize_copy_click",
                    mapOf("mode" to if (selected.isNotEmpty()) "selected" else "all"),
                )
                ToastUtils.showToast(
                    this@RecognizeActivity,
                    if (selected.isNotEmpty()) "已复制选中" else "已复制全部",
                )
            }

            // 拖动选词：把滑过的词加到选中集合
            flow.setOnDragSelect { index -> selectIndex(index) }
        }

        fun selectIndex(index: Int) {
            // add returns false for an index that is already selected, so the chip state and
            // button text are touched only once per chip.
            if (selected.add(index)) {
                (flow.getChildAt(index) as? TextView)?.isSelected = true
                updateCopyButton()
            }
        }

        /** 绑定数据：每个词渲染成一个词块放进 FlowLayout，点词查词。title 未使用。 */
        fun bind(title: String, words: List<String>, fullText: String) {
            // Rebinding drops the old selection and chips before the new words are shown, so stale
            // indices cannot survive.
            this.words = words
            this.fullText = fullText
            selected.clear()
            flow.removeAllViews()
            // A card with no words stays hidden. fullText is still stored, but hasWords reports
            // false.
            if (words.isEmpty()) {
                card.visibility = View.GONE
                return
            }
            card.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(this@RecognizeActivity)
            for (word in words) {
                val chip = inflater.inflate(R.layout.item_recognize_word, flow, false) as TextView
                chip.text = word
                chip.setOnClickListener { openWordSearch(word, "card") }
                flow.addView(chip)
            }
            updateCopyButton()
        }

        /** 整卡清空并隐藏（区别于 clearSelection 仅清除选中）。 */
        fun reset() {
            // Also clears words, so hasWords turns false and updateHintVisibility stops counting
            // this card.
            card.visibility = View.GONE
            flow.removeAllViews()
            words = emptyList()
            fullText = ""
            selected.clear()
        }

        /** 更新复制按钮文案：无选中 → 复制全部。 */
        fun updateCopyButton() {
            copyBtn.text = if (selected.isNotEmpty()) "复制选中" else "复制全部"
        }

        fun clearSelection() {
            // Skips walking the children when nothing is selected, since a click on empty space
            // calls this for all three cards.
            if (selected.isEmpty()) return
            selected.clear()
            for (i in 0 until flow.childCount) flow.getChildAt(i).isSelected = false
            updateCopyButton()
        }

        fun hasWords(): Boolean = words.isNotEmpty()
    }

    private lateinit var annotatedView: RecognizeAnnotationView
    private lateinit var placeholder: TextView
    private lateinit var btnZhipu: TextView
    private lateinit var tvProgress: TextView
    private lateinit var tvError: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvEmptyHint: TextView

    private lateinit var cardText: RecognizeCard
    private lateinit var cardObjects: RecognizeCard
    private lateinit var cardTranslation: RecognizeCard

    /**
     * The image currently on screen. Async results are applied only while it still refers to the
     * bitmap they were started with.
     */
    private var pickedBitmap: Bitmap? = null
    /**
     * The latest Zhipu labels. They are cleared whenever a new image is shown.
     */
    private var annotations: List<RecognizedObjectDto> = emptyList()
    /**
     * Blocks a second Zhipu request while one is running. It is reset when the request returns,
     * even if the image changed.
     */
    private var recognizing = false
    // 服务端下发的智谱识图配额/会员状态
    private var vipActive = false
    /**
     * Before the server answers, the gate treats the user as having DAILY_LIMIT uses left.
     */
    private var quotaRemaining = DAILY_LIMIT
    /**
     * Set by loadQuota even when the fetch fails, so a failed fetch leaves quotaRemaining at the
     * default of 5 and the gate does not block.
     */
    private var quotaLoaded = false

    /**
     * TakePicturePreview hands back a preview bitmap directly, or null if the user cancels.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) showPickedImage(bmp)
    }
    /**
     * A null Uri means the picker was cancelled. A Uri that fails to decode is ignored without
     * telling the user.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) loadBitmap(uri)?.let { showPickedImage(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recognize)

        annotatedView = findViewById(R.id.annotatedView)
        placeholder = findViewById(R.id.tvPlaceholder)
        btnZhipu = findViewById(R.id.btnZhipu)
        tvProgress = findViewById(R.id.tvProgress)
        tvError = findViewById(R.id.tvError)
        tvHint = findViewById(R.id.tvHint)
        tvEmptyHint = findViewById(R.id.tvEmptyHint)

        cardText = RecognizeCard(
            findViewById(R.id.cardText),
            findViewById(R.id.flowText),
            findViewById(R.id.btnCopyWords),
        )
        cardObjects = RecognizeCard(
            findViewById(R.id.cardObjects),
            findViewById(R.id.flowObjects),
            findViewById(R.id.btnCopyObjects),
        )
        cardTranslation = RecognizeCard(
            findViewById(R.id.cardTranslation),
            findViewById(R.id.flowTranslation),
            findViewById(R.id.btnCopyTranslation),
        )

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<View>(R.id.btnTakePhoto).setOnClickListener { onTakePhotoClick() }
        findViewById<View>(R.id.btnPickPhoto).setOnClickListener { onPickPhotoClick() }
        btnZhipu.setOnClickListener { recognizeByZhipu() }
        annotatedView.setOnWordClick { word -> openWordSearch(word, "annotation") }
        // 点空白区域清除所有卡的选中
        findViewById<View>(R.id.rootScroll).setOnClickListener { clearAllSelections() }

        // Analytics for a widget launch fire only on first creation, not after a configuration
        // change.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_FROM_WIDGET, false)) {
            AnalyticsTracker.trackEvent("widget_click", mapOf("action" to "recognize"))
        }

        // 拉服务端下发的配额/会员状态（决定「使用智谱识别」按钮的文案）
        lifecycleScope.launch { loadQuota() }

        if (savedInstanceState == null) {
            // A relayed bitmap takes precedence over a relayed Uri. The relay is cleared right
            // away so a later launch does not show the same image again.
            val bmp = RecognizeImageRelay.bitmap ?: RecognizeImageRelay.uri?.let { loadBitmap(it) }
            RecognizeImageRelay.clear()
            if (bmp != null) showPickedImage(bmp)
        }
    }

    /** 相机拍照。 */
    private fun onTakePhotoClick() {
        AnalyticsTracker.trackEvent("recognize_pick_click", mapOf("source" to "camera"))
        // TakePicturePreview takes no input, hence null.
        takePhoto.launch(null)
    }

    /** 从相册选图。 */
    private fun onPickPhotoClick() {
        AnalyticsTracker.trackEvent("recognize_pick_click", mapOf("source" to "album"))
        pickPhoto.launch("image/*")
    }

    /**
     * 从 Uri 解码 Bitmap；失败返回 null。
     */
    private fun loadBitmap(uri: Uri): Bitmap? = runCatching {
        // On API 28 and above, ImageDecoder is forced to the software allocator, so the result is
        // not a hardware bitmap whose pixels the CPU cannot read. Older versions decode the stream
        // with BitmapFactory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val src = ImageDecoder.createSource(contentResolver, uri)
            ImageDecoder.decodeBitmap(src) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // A null stream from the resolver also yields null. runCatching turns any decode
            // exception into null as well.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
    }.getOrNull()

    /** 展示选中的图片并在端侧（ML Kit）识别文字/物体，必要时翻译原文。 */
    private fun showPickedImage(bitmap: Bitmap) {
        // Setting pickedBitmap first is what invalidates any analysis or Zhipu request still in
        // flight for the previous image.
        pickedBitmap = bitmap
        annotations = emptyList()
        // Old overlay labels are cleared before the new image is drawn, so they never appear on
        // the wrong picture.
        annotatedView.setObjects(annotations)
        annotatedView.setImage(bitmap)
        placeholder.visibility = View.GONE
        tvEmptyHint.visibility = View.GONE
        btnZhipu.visibility = View.VISIBLE
        tvError.visibility = View.GONE
        cardText.reset()
        cardObjects.reset()
        cardTranslation.reset()
        tvHint.visibility = View.GONE
        showProgress("识别中…")

        lifecycleScope.launch {
            val r = suspendRunCatching { MlKitRecognizer.analyze(bitmap) }.getOrNull()
            // A newer image has been shown: leave its progress text and cards untouched.
            if (pickedBitmap != bitmap) return@launch
            hideProgress()
            if (r == null) {
                tvError.text = "本地识别失败，请重试"
                tvError.visibility = View.VISIBLE
                return@launch
            }
            // splitWords is skipped for empty text, which leaves the card hidden.
            val textWords = if (r.text.isEmpty()) emptyList() else splitWords(r.text)
            cardText.bind("原文", textWords, r.text)
            cardObjects.bind("识别到的物体", r.objects, r.objects.joinToString(" "))
            updateHintVisibility()
            // Translation runs only for Chinese text. It replaces the progress message and needs a
            // second staleness check after the network call.
            if (r.isChinese && r.text.isNotEmpty()) {
                showProgress("翻译中…")
                val translation = RecognizeRepository.translate(r.text)
                if (pickedBitmap != bitmap) return@launch
                hideProgress()
                val transWords = if (translation.isEmpty()) emptyList() else splitWords(translation)
                cardTranslation.bind("翻译", transWords, translation)
                updateHintVisibility()
            }
        }
    }

    /** 用智谱识别图片中的物品并标注到图片上。 */
    private fun recognizeByZhipu() {
        val bitmap = pickedBitmap
        // A request is ignored when there is no image or another request is still running.
        if (bitmap == null || recognizing) return
        AnalyticsTracker.trackEvent("recognize_zhipu_click", emptyMap())
        // 配额未用完/已是 VIP 才允许调用；用完且非 VIP → 直接弹开通面板。
        // （额度未载入时不拦截）
        if (quotaLoaded && !vipActive && quotaRemaining <= 0) {
            ServiceManager.getService(IVipService::class.java)?.showVipPurchase(this, 0, "开通 VIP 无限识图")
            return
        }
        recognizing = true
        btnZhipu.isEnabled = false
        btnZhipu.alpha = 0.6f
        tvError.visibility = View.GONE
        showProgress("智谱识别中…")

        lifecycleScope.launch {
            val result = RecognizeRepository.recognize(bitmap)
            // The button is re-enabled before the staleness check, so it works again for the new
            // image.
            recognizing = false
            btnZhipu.isEnabled = true
            btnZhipu.alpha = 1f
            // Progress is hidden only for the same image. Otherwise it belongs to the new image's
            // analysis.
            if (pickedBitmap == bitmap) hideProgress()
            when (result) {
                is RecognizeRepository.RecognizeResult.Locked -> {
                    // Locked updates the quota and opens the purchase panel even if the image has
                    // changed since.
                    updateQuota(result.resp.vipActive, result.resp.quotaRemaining)
                    // 后端返回配额用完/需 VIP → 弹开通面板
                    ServiceManager.getService(IVipService::class.java)?.showVipPurchase(this@RecognizeActivity, 0, "开通 VIP 无限识图")
                }
                is RecognizeRepository.RecognizeResult.Success -> {
                    updateQuota(result.resp.vipActive, result.resp.quotaRemaining)
                    // The photo was replaced while the server answered: its labels belong to the old one.
                    if (pickedBitmap != bitmap) return@launch
                    annotations = result.resp.words
                    annotatedView.setObjects(annotations)
                    // An empty result shows a message instead of an empty overlay.
                    // updateHintVisibility still counts the card words.
                    if (annotations.isEmpty()) {
                        tvError.text = "未识别到明显的物品，换个角度再试试"
                        tvError.visibility = View.VISIBLE
                    }
                    updateHintVisibility()
                }
                is RecognizeRepository.RecognizeResult.Error -> {
                    if (pickedBitmap != bitmap) return@launch
                    tvError.text = result.message
                    tvError.visibility = View.VISIBLE
                }
            }
        }
    }

    /** 文本拆词：按 Unicode 单词边界切分，只保留含字母或数字的词。 */
    private fun splitWords(text: String): List<String> {
        val words = mutableListOf<String>()
        val iterator = BreakIterator.getWordInstance()
        iterator.setText(text)
        var start = iterator.first()
        // BreakIterator yields boundary offsets, and each pair (start, end) is one segment. For
        // "Hi, you", the boundaries are 0, 2, 3, 4, 7, giving "Hi", ",", " " (trimmed to empty)
        // and "you". Only "Hi" and "you" are kept.
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            val token = text.substring(start, end).trim()
            if (token.isNotEmpty() && token.any { c -> c.isLetterOrDigit() }) {
                words.add(token)
            }
            start = end
            end = iterator.next()
        }
        return words
    }

    /** 拉取智谱识图配额/会员状态并更新按钮文案。拉取失败时不拦截。 */
    private suspend fun loadQuota() {
        // A null response counts as a failed fetch.
        val resp = RecognizeRepository.quota()
        if (resp != null) {
            vipActive = resp.vipActive
            quotaRemaining = resp.quotaRemaining
            quotaLoaded = true
            updateZhipuButtonText()
        } else {
            // 拉取失败：保守处理，不强拦；按钮保持默认文案即可
            quotaLoaded = true
        }
    }

    /**
     * Called with the counts the server returns after each Zhipu request, so the gate and the
     * button text follow the server rather than a local count.
     */
    private fun updateQuota(vip: Boolean, remaining: Int) {
        vipActive = vip
        quotaRemaining = remaining
        updateZhipuButtonText()
    }

    /** 「使用智谱识别物品」按钮文案：VIP → 仅功能名；非 VIP → 「功能名（可用 N 次）」。 */
    private fun updateZhipuButtonText() {
        btnZhipu.text = if (vipActive) {
            "使用智谱识别物品"
        } else {
            // A negative remaining count shows as 0. For example, -1 displays "可用 0 次".
            val left = if (quotaRemaining < 0) 0 else quotaRemaining
            "使用智谱识别（可用 $left 次）"
        }
    }

    private fun showProgress(msg: String) {
        tvProgress.text = msg
        tvProgress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        tvProgress.visibility = View.GONE
    }

    /** 查词：去掉首尾空白后交给搜索服务，并上报来源。 */
    internal fun openWordSearch(word: String, source: String) {
        // Whitespace-only words are dropped before analytics, so they are never tracked or
        // searched.
        val w = word.trim()
        if (w.isEmpty()) return
        AnalyticsTracker.trackEvent("recognize_word_click", mapOf("source" to source))
        // Nothing happens if the search service is not registered.
        ServiceManager.getService(ISearchService::class.java)?.startSearch(this, w)
    }

    /** 清除所有卡的选中。 */
    private fun clearAllSelections() {
        cardText.clearSelection()
        cardObjects.clearSelection()
        cardTranslation.clearSelection()
    }

    /** 有任一识别结果（卡片词或物体标注）时显示提示，否则隐藏。 */
    private fun updateHintVisibility() {
        // Overlay annotations count too, so the hint can appear when only the Zhipu recognition
        // found anything.
        val anyResult = cardText.hasWords() || cardObjects.hasWords()
            || cardTranslation.hasWords() || annotations.isNotEmpty()
        tvHint.visibility = if (anyResult) View.VISIBLE else View.GONE
    }
}
