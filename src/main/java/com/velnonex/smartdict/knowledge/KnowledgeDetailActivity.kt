/*
 * Shows one knowledge article in a Markdown list with an audio or video player, tracks reading
 * time, and lets the user rate, share and translate. onCreate reads the article id and starts
 * loadDetail, whose coroutine drives showContent or showError, bindArticle and bindMedia. A bound
 * KnowledgeAudioService plays audio and reports back through audioListener, which updates both the
 * audio card inside the list and the sticky bar above it. Reading time builds up in accumSec plus
 * a live span that starts at enterTs. A five-second tick on the main-thread Handler refreshes the
 * read footer, auto-marks the article as read and reports new seconds.
 */
package com.velnonex.smartdict.knowledge

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IWeChatService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.baselib.apm.ApmTracker
import com.velnonex.smartdict.baselib.apm.PlaybackFailReporter
import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.baselib.util.ViewShareCapture
import com.velnonex.smartdict.knowledge.markdown.Markdown
import com.velnonex.smartdict.knowledge.markdown.MarkdownAdapter
import com.velnonex.smartdict.knowledge.markdown.MdBlock
import com.velnonex.smartdict.network.model.ArticleDetailDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class KnowledgeDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key under which newIntent stores the article id and onCreate reads it.
         */
        private const val EXTRA_ID = "articleId"
        /**
         * Share of the recommended duration after which tick marks the article read; a 300-second
         * article is auto-marked at (300 * 0.7).toInt() = 210 seconds.
         */
        private const val AUTO_READ_RATIO = 0.7
        /**
         * Labels indexed by score, so entries 1 to 5 match ratings 1 to 5 and index 0 is left
         * empty for "no rating".
         */
        private val RATING_TEXT = arrayOf("", "不太有用", "一般", "还不错", "很有帮助", "非常有帮助")

        /**
         * Checks only the file extension: the URL is lowercased and everything from the first '?'
         * is cut off, so "A.MP3?t=1" becomes "a.mp3" and matches. Null input gives false.
         */
        fun isAudioUrl(url: String?): Boolean {
            val lower = url?.lowercase(Locale.ROOT) ?: return false
            val clean = lower.substringBefore('?')
            return clean.endsWith(".mp3") || clean.endsWith(".m4a")
                || clean.endsWith(".aac") || clean.endsWith(".wav")
        }

        /**
         * Builds the Intent that opens this screen. onCreate finishes at once when the id is
         * missing or not positive.
         */
        fun newIntent(articleId: Int, context: Context): Intent {
            return Intent(context, KnowledgeDetailActivity::class.java)
                .putExtra(EXTRA_ID, articleId)
        }
    }

    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnShare: ImageButton
    private lateinit var stickyAudio: View
    private lateinit var stickyToggle: View
    private lateinit var stickyPlayIcon: ImageView
    private lateinit var stickyPauseIcon: ImageView
    private lateinit var stickyBuffering: ProgressBar
    private lateinit var stickyProgressFill: View
    private lateinit var stickyTrack: View

    private lateinit var videoContainer: View
    lateinit var videoView: VideoView
    lateinit var videoPlaceholder: TextView

    private lateinit var contentList: RecyclerView
    private lateinit var loading: ProgressBar
    private lateinit var panelError: View
    private lateinit var tvError: TextView
    private lateinit var sharePreview: View

    /**
     * Main-thread handler used for the read tick and to move service callbacks onto the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The lambdas forward ratings, the manual "confirm read" action and selected text for
     * translation to the matching methods of this activity.
     */
    private val adapter = MarkdownAdapter(
        { onRate(it) },
        KnowledgeDetailDispatcher(this, 3),
        { markReadManually() },
        KnowledgeDetailDispatcher(this, 0),
        { translateSelection(it) },
    )

    /**
     * Set from the intent in onCreate; flushDuration and markRead send nothing while it is not
     * positive.
     */
    var articleId = 0
    var article: ArticleDetailDto? = null
    var readStatus = false
    var rating = 0
    /**
     * Stays true once the article has been marked read, automatically or by hand, so tick does not
     * mark it again.
     */
    var autoMarked = false
    var mediaType = "text"

    /**
     * Elapsed-realtime start of the current visible span; 0 means no span is running.
     * getReadSeconds adds the live span to accumSec.
     */
    private var enterTs = 0L
    private var accumSec = 0
    /**
     * Seconds already sent; flushDuration sends only when the total has grown past this by more
     * than 2 seconds.
     */
    var reportedSec = 0

    // Audio
    var audioService: KnowledgeAudioService? = null
    private var serviceBound = false
    var showAudioInList = false
    /**
     * True once playback has been prepared; onAudioToggle then only toggles play and pause instead
     * of asking for the audio URL again.
     */
    private var audioReady = false

    // Audio views (in-list)
    private var audioTitle: TextView? = null
    var audioTime: TextView? = null
    private var audioToggle: View? = null
    private var audioPlayIcon: ImageView? = null
    private var audioPauseIcon: ImageView? = null
    private var audioBuffering: ProgressBar? = null
    var audioSeek: SeekBar? = null
    private var audioBack15: TextView? = null
    private var audioFwd15: TextView? = null
    private var audioSpeed: TextView? = null
    private var audioCardRoot: View? = null
    /**
     * While the user drags the seek bar, onProgress leaves the bar alone so the thumb does not
     * jump back under the finger.
     */
    var audioSeekDragging = false
    /**
     * Index into speeds and speedLabels; syncAudioState applies it again on reconnect when it is
     * not 1x.
     */
    private var speedIndex = 0
    private val speeds = floatArrayOf(1f, 1.25f, 1.5f, 2f)
    private val speedLabels = arrayOf("1.0x", "1.25x", "1.5x", "2.0x")

    /**
     * Playback position as 0–100; updateProgressFill uses it to size the sticky bar's fill.
     */
    var audioProgressPercent = 0

    /**
     * Reposts itself every 5 seconds until onPause or onDestroy removes it. onResume and
     * startReadTimer remove any pending copy before posting again, so only one chain runs.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            tick()
            ui.postDelayed(this, 5000)
        }
    }

    /**
     * Service callbacks may come from any thread, so each one is posted to ui before it touches
     * views or state.
     */
    private val audioListener = object : KnowledgeAudioService.Listener {
        override fun onProgress(posMs: Int, durMs: Int) {
            ui.post {
                // Long math keeps posMs * 100 from overflowing Int on long tracks. At 30000 of
                // 120000 ms this gives 25 percent, the seek bar gets 250 of 1000, and the time
                // reads "0:30 / 2:00".
                audioProgressPercent = if (durMs > 0) (posMs * 100L / durMs).toInt() else 0
                if (!audioSeekDragging) {
                    audioSeek?.progress = if (durMs > 0) (posMs * 1000L / durMs).toInt() else 0
                }
                audioTime?.text = "${formatTime(posMs / 1000)} / ${formatTime(durMs / 1000)}"
                scheduleProgressUpdate()
            }
        }

        override fun onStateChanged(state: AudioPlayerController.State) {
            ui.post { updateAudioUi(state) }
        }

        // Playback was stopped from the service side, so the next toggle has to prepare the audio
        // again.
        override fun onStopped() {
            ui.post {
                audioReady = false
                audioProgressPercent = 0
                showAudioPaused()
            }
        }
    }

    /**
     * Asked for before playback starts on Android 13 and later. The result is ignored and playback
     * goes ahead whether or not the user grants it.
     */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    private var translateJob: Job? = null

    /**
     * Runs its block when it decides a failure should reach the user: the player is reset to
     * "paused" and a toast is shown. onAudioToggle calls reset before each new play request.
     */
    val playbackFailReporter = PlaybackFailReporter("knowledge_audio_play_fail") {
        audioReady = false
        showAudioPaused()
        ToastUtils.showToast(this, "播放失败，稍后重试")
    }

    /**
     * Accepts only a KnowledgeAudioService.LocalBinder. Any other binder, or a null service, is
     * ignored and audioService stays null.
     */
    private val serviceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as? KnowledgeAudioService.LocalBinder ?: return
            val svc = binder.getService() ?: return
            audioService = svc
            svc.setListener(audioListener)
            // The service can outlive this screen, so the UI is brought in line with playback that
            // may already be running.
            syncAudioState(svc)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            audioService = null
        }
    }

    /**
     * Views are looked up before the id check because loadDetail and the other view methods need
     * them. An invalid id shows a toast and finishes before any analytics or loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_detail)

        tvToolbarTitle = findViewById(R.id.tvToolbarTitle)
        btnShare = findViewById(R.id.btnShare)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        btnShare.setOnClickListener { shareArticle() }

        stickyAudio = findViewById(R.id.stickyAudio)
        stickyToggle = stickyAudio.findViewById(R.id.stickyToggle)
        stickyPlayIcon = stickyAudio.findViewById(R.id.stickyPlayIcon)
        stickyPauseIcon = stickyAudio.findViewById(R.id.stickyPauseIcon)
        stickyBuffering = stickyAudio.findViewById(R.id.stickyBuffering)
        stickyProgressFill = stickyAudio.findViewById(R.id.stickyProgressFill)
        // The fill's parent is the full-width track; updateProgressFill scales the fill against
        // its width.
        stickyTrack = stickyProgressFill.parent as View
        stickyToggle.setOnClickListener { onAudioToggle() }

        videoContainer = findViewById(R.id.videoContainer)
        videoView = findViewById(R.id.videoView)
        videoPlaceholder = findViewById(R.id.videoPlaceholder)

        contentList = findViewById(R.id.contentList)
        contentList.layoutManager = LinearLayoutManager(this)
        contentList.adapter = adapter
        // The sticky audio bar is shown or hidden again on every scroll, depending on where the
        // in-list card is.
        contentList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateStickyVisibility()
            }
        })

        loading = findViewById(R.id.loading)
        panelError = findViewById(R.id.panelError)
        tvError = findViewById(R.id.tvError)
        sharePreview = findViewById(R.id.sharePreview)
        findViewById<View>(R.id.btnRetry).setOnClickListener { loadDetail() }

        articleId = intent.getIntExtra(EXTRA_ID, 0)
        if (articleId <= 0) {
            ToastUtils.showToast(this, "参数错误")
            finish()
            return
        }
        AnalyticsTracker.trackEvent("knowledge_detail_open", mapOf("article_id" to articleId.toString()))
        loadDetail()
    }

    override fun onResume() {
        super.onResume()
        // Starts a new visible span; accumulateElapsed in onPause closed the previous one.
        enterTs = SystemClock.elapsedRealtime()
        ui.removeCallbacks(tickRunnable)
        ui.postDelayed(tickRunnable, 5000)
    }

    override fun onPause() {
        super.onPause()
        // Time must be folded into accumSec before the tick stops and flushDuration reads the
        // total, or the last span would be lost.
        accumulateElapsed()
        ui.removeCallbacks(tickRunnable)
        flushDuration()
        runCatching {
            if (videoView.isPlaying) {
                videoView.pause()
            }
        }
    }

    /**
     * Binds in onStart and unbinds in onStop, so the listener is attached only while the screen is
     * visible. serviceBound records whether bindService succeeded.
     */
    override fun onStart() {
        super.onStart()
        if (!serviceBound) {
            val svcIntent = Intent(this, KnowledgeAudioService::class.java)
            serviceBound = bindService(svcIntent, serviceConn, BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // The service is shut down only when the screen is closing for good; when the app just
        // goes to the background, it keeps playing.
        if (isFinishing) {
            audioService?.shutdown()
        }
        // The listener is detached before audioService is dropped, so the service no longer posts
        // UI updates to a stopped activity.
        audioService?.setListener(null)
        audioService = null
        if (serviceBound) {
            runCatching { unbindService(serviceConn) }
            serviceBound = false
        }
    }

    override fun onDestroy() {
        // If onPause already ran, enterTs is 0 and nothing is added twice.
        accumulateElapsed()
        ui.removeCallbacks(tickRunnable)
        stopVideo()
        super.onDestroy()
    }

    /**
     * PLAYING and PAUSED mean a track is loaded, so audioReady is set and the current position is
     * pushed through onProgress. LOADING only shows the spinner, and any other state keeps the
     * default UI.
     */
    private fun syncAudioState(svc: KnowledgeAudioService) {
        when (svc.getLastState()) {
            AudioPlayerController.State.PLAYING,
            AudioPlayerController.State.PAUSED -> {
                audioReady = true
                updateAudioUi(svc.getLastState())
                audioListener.onProgress(svc.engine.currentPosition(), svc.engine.duration())
            }
            AudioPlayerController.State.LOADING -> {
                updateAudioUi(svc.getLastState())
            }
            else -> {}
        }
        if (speedIndex > 0) svc.setSpeed(speeds[speedIndex])
    }

    /**
     * Resets the panels to the loading state and starts the remote load. The same method serves
     * the first load and the retry button.
     */
    fun loadDetail() {
        panelError.visibility = View.GONE
        loading.visibility = View.VISIBLE
        contentList.visibility = View.INVISIBLE
        videoContainer.visibility = View.GONE
        stickyAudio.visibility = View.GONE

        lifecycleScope.launch {
            loadDetailRemote()
        }
    }

    fun showContent() {
        panelError.visibility = View.GONE
        loading.visibility = View.GONE
        contentList.visibility = View.VISIBLE
    }

    /**
     * Hides the player views as well as the list and reports the failure along with the article
     * id.
     */
    fun showError(message: String) {
        loading.visibility = View.GONE
        panelError.visibility = View.VISIBLE
        contentList.visibility = View.INVISIBLE
        videoContainer.visibility = View.GONE
        stickyAudio.visibility = View.GONE
        tvError.text = message
        ApmTracker.reportError("knowledge_detail_load_fail", "articleId=$articleId")
    }

    /**
     * Restarts the reading span and tick. The footer is refreshed only when an article is present,
     * since buildReadFooter needs one.
     */
    fun startReadTimer() {
        enterTs = SystemClock.elapsedRealtime()
        ui.removeCallbacks(tickRunnable)
        ui.postDelayed(tickRunnable, 5000)
        if (article == null) return
        adapter.setReadFooter(buildReadFooter())
    }

    fun bindArticle(dto: ArticleDetailDto) {
        // A title that is blank after trimming falls back to the app name.
        tvToolbarTitle.text = dto.title?.trim()?.ifEmpty { null } ?: getString(R.string.app_name)

        adapter.setHead(MarkdownAdapter.Head(
            title = dto.title ?: "",
            tagText = dto.tagText ?: "",
            tagBg = dto.tagBg,
            tagColor = dto.tagColor,
            durationLabel = dto.duration.let { if (it > 0) "${it / 60}分钟" else "" },
            dateLabel = (dto.createdAt ?: "").take(10),
            readStatus = readStatus,
        ))
        adapter.replaceBlocks(Markdown.parseBlocks(dto.content))
        adapter.setCopyrightNote(dto.copyrightDesc)

        // Share preview
        val preview = sharePreview
        val cover = preview.findViewById<View>(R.id.sharePreviewCover)
        val coverTitle = preview.findViewById<TextView>(R.id.sharePreviewCoverTitle)
        val coverTag = preview.findViewById<TextView>(R.id.sharePreviewCoverTag)
        val coverDuration = preview.findViewById<TextView>(R.id.sharePreviewCoverDuration)
        val previewTitle = preview.findViewById<TextView>(R.id.sharePreviewTitle)
        val previewDate = preview.findViewById<TextView>(R.id.sharePreviewDate)
        val previewSummary = preview.findViewById<TextView>(R.id.sharePreviewSummary)

        // The cover block appears only for articles that show the in-list audio card.
        if (showAudioInList) {
            cover.visibility = View.VISIBLE
            coverTitle.text = dto.title?.trim()?.ifEmpty { null } ?: "音频课程"
        } else {
            cover.visibility = View.GONE
        }

        val tag = dto.tagText?.trim() ?: ""
        if (tag.isNotEmpty()) {
            coverTag.visibility = View.VISIBLE
            coverTag.text = tag
            // Tag colours come from the article. When a colour string can't be parsed, a colour
            // from app resources is used.
            coverTag.setTextColor(ArticleUiMapper.parseColorOrNull(dto.tagColor)
                ?: ContextCompat.getColor(preview.context, R.color.color_6))
            coverTag.setBackgroundColor(ArticleUiMapper.parseColorOrNull(dto.tagBg)
                ?: ContextCompat.getColor(preview.context, R.color.blue5))
        } else {
            coverTag.visibility = View.GONE
        }

        val dur = ArticleUiMapper.formatMinutes(dto.duration)
        if (dur.isNotEmpty()) {
            coverDuration.visibility = View.VISIBLE
            coverDuration.text = dur
        } else {
            coverDuration.visibility = View.GONE
        }

        previewTitle.text = dto.title?.trim()?.ifEmpty { null } ?: "每日知识"
        val previewDateText = (dto.createdAt ?: "").take(10)
        if (previewDateText.isNotEmpty()) {
            previewDate.visibility = View.VISIBLE
            previewDate.text = previewDateText
        } else {
            previewDate.visibility = View.GONE
        }

        // Takes the first non-blank of descLine1 and descLine2. Otherwise it uses the first
        // non-empty paragraph, heading, first callout line or first example line of the parsed
        // content, cut to 140 characters plus an ellipsis.
        val summary = dto.descLine1?.trim()?.ifEmpty { null }
            ?: dto.descLine2?.trim()?.ifEmpty { null }
            ?: run {
                var fallback = ""
                for (block in Markdown.parseBlocks(dto.content)) {
                    val raw = when (block) {
                        is MdBlock.P -> Markdown.join(block.inlines)
                        is MdBlock.H2 -> Markdown.join(block.inlines)
                        is MdBlock.Callout -> block.lines.firstOrNull()?.let { Markdown.join(it) } ?: ""
                        is MdBlock.Example -> block.lines.firstOrNull() ?: ""
                        else -> ""
                    }
                    val t = raw.trim()
                    if (t.isNotEmpty()) {
                        fallback = t.take(140) + if (t.length > 140) "…" else ""
                        break
                    }
                }
                fallback
            }
        // Summaries are cut again to 120 characters, so a 200-character paragraph first becomes
        // 141 characters here and then 121.
        val trimmedSummary = if (summary.length > 120) summary.take(120) + "…" else summary
        if (trimmedSummary.isNotEmpty()) {
            previewSummary.visibility = View.VISIBLE
            previewSummary.text = trimmedSummary
        } else {
            previewSummary.visibility = View.GONE
        }

        // Passing true makes the adapter add the read footer with the current rating instead of
        // updating an existing one.
        refreshFooter(true)
        // Posted so the track has been laid out and has a width before the fill is sized.
        contentList.post { scheduleProgressUpdate() }
    }

    /**
     * In video mode the audio card and the sticky bar are hidden, and the placeholder stays up
     * while prepareVideo runs. In any other mode video playback is stopped and the audio card is
     * shown only when showAudioInList is set.
     */
    fun bindMedia(dto: ArticleDetailDto) {
        if (mediaType == "video") {
            videoContainer.visibility = View.VISIBLE
            stickyAudio.visibility = View.GONE
            adapter.setAudioCard(false, null)
            val url = dto.contentUrl
            if (!url.isNullOrBlank()) {
                videoPlaceholder.visibility = View.VISIBLE
                videoView.visibility = View.GONE
                // A non-blank URL starts video preparation; with none, only the placeholder stays.
                lifecycleScope.launch { prepareVideo(url) }
            } else {
                videoPlaceholder.visibility = View.VISIBLE
                videoView.visibility = View.GONE
            }
        } else {
            videoContainer.visibility = View.GONE
            stopVideo()
            if (showAudioInList) {
                // The card's views are bound when the adapter calls back with the inflated root,
                // so audioTitle may still be null on the next line.
                adapter.setAudioCard(true) { bindAudioCardViews(it) }
                audioTitle?.let { tv -> tv.text = dto.title ?: "" }
            } else {
                adapter.setAudioCard(false, null)
                stickyAudio.visibility = View.GONE
            }
        }
    }

    private fun stopVideo() {
        // Wrapped in runCatching because onDestroy calls it even when no video was set up.
        runCatching { videoView.stopPlayback() }
    }

    /**
     * Does nothing until the article has loaded. The auto-mark check applies only when a
     * recommended duration exists and the article is not read yet.
     */
    private fun tick() {
        val a = article ?: return
        adapter.setReadFooter(buildReadFooter())
        if (!autoMarked && !readStatus && a.duration > 0) {
            if (getReadSeconds() >= (a.duration * AUTO_READ_RATIO).toInt()) {
                autoMarked = true
                markRead(true)
            }
        }
        flushDuration()
    }

    /**
     * The header read state is always refreshed. The rating label is empty for 0 and for scores
     * outside the label table.
     */
    fun refreshFooter(initial: Boolean) {
        adapter.updateHeadReadStatus(readStatus)
        val ratingText = if (rating > 0) RATING_TEXT.getOrElse(rating) { "" } else ""
        val footer = buildReadFooter()
        if (initial) {
            adapter.showReadFooter(footer, rating, ratingText)
            return
        }
        adapter.setReadFooter(footer)
        adapter.updateRating(rating, ratingText)
    }

    /**
     * Adds closed spans to the live span. With accumSec = 40 and 25 seconds since enterTs, it
     * returns 65.
     */
    private fun getReadSeconds(): Int {
        val live = if (enterTs > 0) ((SystemClock.elapsedRealtime() - enterTs) / 1000).toInt() else 0
        return accumSec + live
    }

    /**
     * Requires article to be set. The hint appears only after reading; it uses the larger of the
     * reported and the current seconds, so it never shows less than was already sent.
     */
    private fun buildReadFooter(): MarkdownAdapter.ReadFooter {
        val a = article!!
        val ds = getReadSeconds()
        val meta = StringBuilder("已阅读 ${formatDuration(ds)}")
        if (a.duration > 0) meta.append(" / 推荐 ${a.duration / 60}分钟")
        val hint = if (readStatus) {
            val readDs = maxOf(reportedSec, getReadSeconds())
            if (a.duration > 0) {
                "阅读时长 ${formatDuration(readDs)} · 已超过推荐时长 70%，自动标记"
            } else if (readDs > 0) {
                "阅读时长 ${formatDuration(readDs)}"
            } else ""
        } else ""
        return MarkdownAdapter.ReadFooter(readStatus, meta.toString(), hint)
    }

    /**
     * Moves the live span into accumSec and clears enterTs, so repeated calls never count the same
     * seconds twice.
     */
    private fun accumulateElapsed() {
        if (enterTs > 0) {
            accumSec += ((SystemClock.elapsedRealtime() - enterTs) / 1000).toInt()
            enterTs = 0
        }
    }

    /**
     * With reportedSec = 10, a total of 12 sends nothing and 13 sends. reportedSec is updated
     * before the launch, so the next tick doesn't send the same value again.
     */
    private fun flushDuration() {
        if (articleId <= 0) return
        val sec = getReadSeconds()
        if (sec <= reportedSec + 2) return
        reportedSec = sec
        lifecycleScope.launch { flushDurationRecord(articleId, sec) }
    }

    /**
     * The seconds sent with the mark become reportedSec, so flushDuration does not send them
     * again.
     */
    private fun markRead(auto: Boolean) {
        if (articleId <= 0) return
        AnalyticsTracker.trackEvent("knowledge_detail_mark_read", mapOf("article_id" to articleId.toString(), "auto" to auto.toString()))
        val sec = getReadSeconds()
        reportedSec = sec
        lifecycleScope.launch { markRead(articleId, sec, auto) }
    }

    /** "Confirm read" in the read footer. */
    fun markReadManually() {
        // Setting autoMarked stops tick from sending an automatic mark afterwards.
        autoMarked = true
        markRead(false)
    }

    /**
     * Scores outside 1–5 are ignored. The rating UI updates at once, before the submission
     * finishes.
     */
    private fun onRate(score: Int) {
        if (score < 1 || score > 5) return
        AnalyticsTracker.trackEvent("knowledge_detail_rate", mapOf("article_id" to articleId.toString(), "rating" to score.toString()))
        rating = score
        adapter.updateRating(score, RATING_TEXT.getOrElse(score) { "" })
        lifecycleScope.launch { submitRating(score) }
    }

    /**
     * Needs a loaded article. The preview is captured before WeChat availability is checked, and a
     * failed capture sends an empty thumbnail.
     */
    fun shareArticle() {
        val a = article
        if (a == null) {
            ToastUtils.showToast(this, getString(R.string.knowledge_share_not_ready))
            return
        }
        val jpeg = ViewShareCapture.captureViewAsJpeg(sharePreview, 1.25f)

        val id = articleId
        val title = a.title
        val summary = a.descLine1

        val wechat = ServiceManager.getService(IWeChatService::class.java)
        if (wechat == null || !wechat.isInstalled) {
            ToastUtils.showToast(this, getString(R.string.knowledge_wechat_not_installed))
            return
        }
        if (!wechat.isApiAvailable) {
            ToastUtils.showToast(this, getString(R.string.knowledge_share_failed))
            return
        }
        // WeChat fields are cut by UTF-8 byte length, not character count: 512 bytes for the title
        // and 1024 for the description.
        val title512 = KnowledgeShare.truncateUtf8(512,
            title?.trim()?.ifEmpty { null } ?: getString(R.string.knowledge_share_default_title))
        val summary1024 = KnowledgeShare.truncateUtf8(1024,
            summary?.trim() ?: "")
        val path = "pages/knowledge-detail/knowledge-detail?id=$id"
        // The web host sent with the mini-program share is picked by the prefix of
        // ClientContext.isp.
        val host = if (ClientContext.isp.startsWith("CN") == true)
            "https://sg.app.example"
        else
            "https://www.app.example"

        if (!wechat.shareMiniProgram(title512, summary1024, path, host, jpeg ?: ByteArray(0))) {
            ToastUtils.showToast(this, getString(R.string.knowledge_share_failed))
        }
    }

    /**
     * action is worked out before toggling, so analytics records what the tap asked for. Without
     * prepared audio, the spinner shows, notification permission is requested on Android 13 and
     * later, and a fresh URL request starts.
     */
    fun onAudioToggle() {
        val a = article ?: return
        val url = a.contentUrl ?: return
        val action = if (audioReady && audioService?.engine?.isPlaying() == true) "pause" else "play"
        AnalyticsTracker.trackEvent("knowledge_detail_audio_click", mapOf("article_id" to articleId.toString(), "action" to action))
        if (audioReady) {
            audioService?.engine?.togglePlayPause()
        } else {
            showAudioBuffering()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            playbackFailReporter.reset()
            lifecycleScope.launch { requestAudioUrl(url) }
        }
    }

    /**
     * Resets the player to a playable state and hands the error to playbackFailReporter, which
     * decides whether the user sees a toast.
     */
    fun onPlaybackError() {
        audioReady = false
        showAudioPaused()
        playbackFailReporter.report("media_player_error articleId=$articleId")
    }

    /**
     * Each state updates both the in-list card and the sticky bar. The card views are nullable
     * because the card may not be inflated yet.
     */
    private fun updateAudioUi(state: AudioPlayerController.State) {
        when (state) {
            AudioPlayerController.State.PLAYING -> {
                audioReady = true
                audioPlayIcon?.visibility = View.GONE
                audioPauseIcon?.visibility = View.VISIBLE
                audioBuffering?.visibility = View.GONE
                stickyPlayIcon.visibility = View.GONE
                stickyPauseIcon.visibility = View.VISIBLE
                stickyBuffering.visibility = View.GONE
            }
            AudioPlayerController.State.PAUSED -> {
                showAudioPaused()
            }
            AudioPlayerController.State.LOADING -> {
                showAudioBuffering()
            }
            // A finished track sends the seek bar and the sticky fill back to the start.
            AudioPlayerController.State.ENDED -> {
                showAudioPaused()
                audioSeek?.progress = 0
                audioProgressPercent = 0
                scheduleProgressUpdate()
            }
            AudioPlayerController.State.IDLE -> {
                showAudioPaused()
            }
            AudioPlayerController.State.ERROR -> onPlaybackError()
        }
    }

    private fun showAudioBuffering() {
        audioPlayIcon?.visibility = View.GONE
        audioPauseIcon?.visibility = View.GONE
        audioBuffering?.visibility = View.VISIBLE
        stickyPlayIcon.visibility = View.GONE
        stickyPauseIcon.visibility = View.GONE
        stickyBuffering.visibility = View.VISIBLE
    }

    fun showAudioPaused() {
        audioPlayIcon?.visibility = View.VISIBLE
        audioPauseIcon?.visibility = View.GONE
        audioBuffering?.visibility = View.GONE
        stickyPlayIcon.visibility = View.VISIBLE
        stickyPauseIcon.visibility = View.GONE
        stickyBuffering.visibility = View.GONE
    }

    fun scheduleProgressUpdate() {
        stickyTrack.post { updateProgressFill() }
    }

    /**
     * The fill width is the same share of the track width, so at 25 percent a 400-pixel track gets
     * a 100-pixel fill.
     */
    fun updateProgressFill() {
        val lp = stickyProgressFill.layoutParams
        val w = (stickyTrack.width * audioProgressPercent / 100f).toInt()
        lp.width = w.coerceAtLeast(0)
        stickyProgressFill.layoutParams = lp
    }

    /**
     * Visible when the first visible row is past the audio card. When the card is itself the first
     * row, the bar shows only once the card's bottom is no more than 4 pixels below the list's top
     * padding. When the card is below the first row, the bar stays hidden.
     */
    fun updateStickyVisibility() {
        if (!showAudioInList) {
            stickyAudio.visibility = View.GONE
            return
        }
        val pos = adapter.getAudioPosition()
        if (pos < 0) {
            stickyAudio.visibility = View.GONE
            return
        }
        val lm = contentList.layoutManager as? LinearLayoutManager ?: return
        val firstVisible = lm.findFirstVisibleItemPosition()
        val vh = lm.findViewByPosition(pos)
        // Shown once the in-list audio card has scrolled above the top of the list
        val visible = if (firstVisible > pos) true
            else if (firstVisible < pos) false
            else vh == null || vh.bottom <= contentList.paddingTop + 4
        stickyAudio.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // ====================================================================
    // Audio binding (in-list) — called after card is inflated
    // ====================================================================

    private fun bindAudioCardViews(root: View) {
        // The card's views can be inflated again, so every reference and listener is replaced each
        // time this runs.
        audioCardRoot = root
        audioTitle = root.findViewById(R.id.audioTitle)
        audioTime = root.findViewById(R.id.audioTime)
        audioToggle = root.findViewById(R.id.audioToggle)
        audioPlayIcon = root.findViewById(R.id.audioPlayIcon)
        audioPauseIcon = root.findViewById(R.id.audioPauseIcon)
        audioBuffering = root.findViewById(R.id.audioBuffering)
        audioSeek = root.findViewById(R.id.audioSeek)
        audioBack15 = root.findViewById(R.id.audioBack15)
        audioFwd15 = root.findViewById(R.id.audioFwd15)
        audioSpeed = root.findViewById(R.id.audioSpeed)
        audioTitle?.text = article?.title ?: ""

        audioToggle?.setOnClickListener { onAudioToggle() }

        audioBack15?.setOnClickListener { seekBackward() }
        audioFwd15?.setOnClickListener { seekForward() }
        audioSpeed?.setOnClickListener { cycleSpeed() }

        audioSeek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                if (fromUser && audioService != null) {
                    val eng = audioService!!.engine
                    // The bar runs from 0 to 1000, so with a 200000 ms track, progress 500 seeks
                    // to 100000 ms. Only user changes seek; updates from onProgress pass fromUser
                    // = false.
                    eng.seekTo((eng.duration().toLong() * p / 1000.0).toInt())
                }
            }
            override fun onStartTrackingTouch(s: SeekBar) { audioSeekDragging = true }
            override fun onStopTrackingTouch(s: SeekBar) { audioSeekDragging = false }
        })
    }

    fun seekBackward() {
        val svc = audioService ?: return
        // Does nothing while no service is connected; the seek step comes from the service's
        // FAST_SEEK_MS.
        svc.engine.seekBy(-KnowledgeAudioService.FAST_SEEK_MS)
    }

    fun seekForward() {
        val svc = audioService ?: return
        svc.engine.seekBy(KnowledgeAudioService.FAST_SEEK_MS)
    }

    fun cycleSpeed() {
        // Wraps around, so from 2.0x (index 3) the next tap returns to 1.0x. The label and service
        // speed follow the new index.
        speedIndex = (speedIndex + 1) % speeds.size
        audioSpeed?.text = speedLabels[speedIndex]
        audioService?.setSpeed(speeds[speedIndex])
    }

    /**
     * Minutes and zero-padded seconds: 125 gives "2:05". Negative input is shown as 0:00.
     */
    fun formatTime(seconds: Int): String {
        val s = if (seconds < 0) 0 else seconds
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    /**
     * Leaves out minutes under one minute: 45 gives "45秒" and 125 gives "2分05秒".
     */
    private fun formatDuration(seconds: Int): String {
        val s = if (seconds < 0) 0 else seconds
        val m = s / 60
        val sec = s % 60
        if (m <= 0) return "${sec}秒"
        return "${m}分${sec.toString().padStart(2, '0')}秒"
    }

    /**
     * The dialog opens at once with a placeholder text view that the translation coroutine fills.
     * translated is captured by the copy button and set through the callback, so copying does
     * nothing until a result has arrived.
     */
    fun translateSelection(selected: String) {
        val text = selected.trim()
        if (text.isEmpty()) return
        val density = resources.displayMetrics.density
        fun Int.dp() = (this * density).toInt()
        val tv = TextView(this).apply {
            setTextIsSelectable(true)
            setTextColor(ContextCompat.getColor(context, R.color.color_3))
            textSize = 15f
            setText("翻译中…")
        }
        val scroll = ScrollView(this).apply {
            setPadding(20.dp(), 8.dp(), 20.dp(), 0)
            addView(tv)
        }
        var translated = ""
        val dialog = AlertDialog.Builder(this)
            .setTitle("翻译")
            .setView(scroll)
            .setNegativeButton("关闭", null)
            .setNeutralButton("复制译文") { _, _ ->
                if (translated.isNotEmpty()) {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("translation", translated))
                    ToastUtils.showToast(this@KnowledgeDetailActivity, "译文已复制")
                }
            }
            .create()
        dialog.show()
        // The copy button stays hidden until a translation is available
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = View.GONE

        // Cancels any earlier translation so a late result can't write into the new dialog's text.
        translateJob?.cancel()
        translateJob = lifecycleScope.launch { translateSelection(text, { translated = it }, tv, dialog) }
    }
}
