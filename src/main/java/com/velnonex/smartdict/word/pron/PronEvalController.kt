/*
 * Drives the word card's pronunciation check. attachOverlay builds the floating ball and its box
 * and wires their buttons, showOverlayNear places the ball beside an anchor view, and setWordAndId
 * switches the word and clears the rounds when the spelling changes. A record tap checks the
 * microphone permission and launches startRecording. The engine listener then ends the recording
 * UI, which appends a pending round, and in a lifecycle coroutine either saves the SDK score or
 * falls back to WebAPI scoring. state, rounds and currentAudioPath are shared by all these paths,
 * and updateButtons blocks recording until the state is idle and no round is pending.
 */
package com.velnonex.smartdict.word.pron

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.R
import com.velnonex.smartdict.baselib.analytics.AnalyticsTracker
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.storage.cache.PronEvalEntity
import com.velnonex.smartdict.word.ise.IseEngine
import com.velnonex.smartdict.word.ise.PronEvalResult
import kotlinx.coroutines.launch

/**
 * The pronunciation-evaluation controller of the word card: the draggable ball (PronEvalOverlayView) placed next to
 * the card's anchor, the history of rounds for the current word, and a recorded round scored by IseEngine, or by the
 * WebAPI when the SDK fails or the platform forces it (`pron_eval_force_webapi`).
 */
class PronEvalController(val activity: AppCompatActivity, private val isVip: () -> Boolean) {
    /**
     * Compared with the incoming spelling in setWordAndId and with the loaded word in
     * reloadHistoryAndIdle; reset empties it, and onRecordClick refuses a blank word.
     */
    var currentWord: String = ""
    /**
     * addWordIdParam adds this as word_id to analytics parameters only when it is not null.
     */
    var currentWordId: Int? = null
    /**
     * Cached result of isVip, refreshed by attachOverlay and refreshVipState and handed to the
     * tooltip calls.
     */
    private var vip = false
    private var anchor: View? = null

    /**
     * Only RECORDING makes the listener callbacks and the time button end the recording UI first,
     * and makes cancelRecording cancel the engine.
     */
    enum class State { IDLE, RECORDING }

    /**
     * Pending marks a round appended by finishRecording that still awaits its score; a Done round
     * must carry a result, because describe unwraps it; Error carries the message shown in its
     * row.
     */
    sealed class RoundState {
        object Done : RoundState()
        object Pending : RoundState()
        data class Error(val msg: String) : RoundState()
    }

    /**
     * round is the number shown at the head of the row; result is null for Pending rows.
     */
    data class RoundItem(val round: Int, val result: PronEvalResult?, val state: RoundState)

    var state = State.IDLE
    /**
     * Replaced as a whole by reloadHistoryAndIdle and cleared on a word change; any Pending item
     * in it keeps the record button disabled.
     */
    val rounds = mutableListOf<RoundItem>()
    var currentRound = 0
    /**
     * The listener ignores any callback while this is null, so cancelRecording, which nulls it,
     * makes a late engine result do nothing.
     */
    var currentAudioPath: String? = null

    private var overlay: PronEvalOverlayView? = null
    private lateinit var roundsList: LinearLayout
    private lateinit var btnRecord: TextView
    lateinit var recordingPanel: View
    lateinit var btnTime: TextView
    private lateinit var mic: View
    private val bars = ArrayList<View>()
    /**
     * The timer and both animators belong to the recording UI, and stopRecordingUi cancels all
     * three.
     */
    private var timer: PronEvalControllerCountdownTimer? = null
    private var waveAnimator: ValueAnimator? = null
    private var micAnimator: ObjectAnimator? = null

    /**
     * Word and round are copied into locals before the coroutine starts, so a word change while it
     * is suspended cannot attach the score to the wrong word or round.
     */
    val engineListener = object : IseEngine.Listener {
        override fun onSuccess(result: PronEvalResult) {
            val path = currentAudioPath ?: return
            if (state == State.RECORDING) finishRecording()
            val word = currentWord
            val round = currentRound
            activity.lifecycleScope.launch {
                // The flag is read on each result: when it is set, the SDK score is thrown away
                // and the recording goes to WebAPI scoring with forced = true and no SDK message.
                if (PropertyStorage.getBoolean(FORCE_WEBAPI)) {
                    runWebApiScoring(word, path, null, forced = true, round = round)
                    return@launch
                }
                Log.i("PronEval", "评测来源：SDK ✅ word=$word round=$round overall=${result.overall}")
                AnalyticsTracker.trackEvent("pron_eval_send", addWordIdParam(mapOf("source" to "sdk")))
                saveResultAndReload(word, round, path, result)
            }
        }

        override fun onError(message: String) {
            val path = currentAudioPath ?: return
            if (state == State.RECORDING) finishRecording()
            Log.w("PronEval", "SDK 评测失败：$message")
            val word = currentWord
            val round = currentRound
            activity.lifecycleScope.launch {
                // The SDK message is passed on with the current value of the force flag.
                runWebApiScoring(word, path, message, PropertyStorage.getBoolean(FORCE_WEBAPI), round)
            }
        }
    }

    /**
     * Must run before any method that touches the box views: roundsList, btnRecord,
     * recordingPanel, btnTime and mic are lateinit and set only here. The overlay goes into the
     * content frame at top end and stays hidden until showOverlayNear.
     */
    fun attachOverlay() {
        vip = isVip()
        val view = PronEvalOverlayView(activity)
        roundsList = view.box.findViewById(R.id.pron_rounds)
        btnRecord = view.box.findViewById(R.id.pron_btn_record)
        recordingPanel = view.box.findViewById(R.id.pron_recording_panel)
        btnTime = view.box.findViewById(R.id.pron_btn_time)
        mic = view.box.findViewById(R.id.pron_mic)
        val barBox = view.box.findViewById<LinearLayout>(R.id.pron_wave_bars)
        // Builds 12 bars, each 4 by 5 dp with a 3 dp end margin; at density 2.0 that is 8 by 10 px
        // with a 6 px gap. WaveBarAnimator animates this bars list.
        repeat(BAR_COUNT) {
            val bar = View(activity).apply { setBackgroundColor(ContextCompat.getColor(activity, R.color.pron_eval_bar)) }
            barBox.addView(bar, LinearLayout.LayoutParams(dp(4), dp(5)).apply { marginEnd = dp(3) })
            bars.add(bar)
        }
        btnRecord.setOnClickListener { onRecordClick() }
        // finishRecording runs before stopEvaluation, so the state is already IDLE when the
        // listener checks it, and no second pending round is added.
        btnTime.setOnClickListener {
            if (state == State.RECORDING) {
                finishRecording()
                IseEngine.stopEvaluation()
            }
        }
        view.onBallTap = { onBallTap() }
        view.visibility = View.GONE
        activity.findViewById<FrameLayout>(android.R.id.content).addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
        )
        view.updateTooltipVisibility(vip)
        overlay = view
    }

    /**
     * The tooltip is updated only while the box is closed; with the box open, the new value is
     * just cached for the next dismissTooltip.
     */
    fun refreshVipState() {
        vip = isVip()
        overlay?.takeIf { !it.isBoxVisible() }?.updateTooltipVisibility(vip)
    }

    /**
     * The id is always stored, but an unchanged spelling returns early and keeps the rounds and
     * any running recording. A new spelling cancels the recording, empties the list and, if the
     * box is open, disables recording and reloads through expandAndLoad.
     */
    fun setWordAndId(spell: String, wordId: Int?) {
        val changed = spell != currentWord
        currentWord = spell
        currentWordId = wordId
        if (!changed) return
        cancelRecording()
        rounds.clear()
        renderRounds()
        updateButtons()
        if (overlay?.isBoxVisible() == true) {
            btnRecord.isEnabled = false
            activity.lifecycleScope.launch { expandAndLoad() }
        }
    }

    /** Places the ball at the anchor's height, at the screen's end edge. */
    fun showOverlayNear(view: View) {
        anchor = view
        val ov = overlay ?: return
        val anchorAt = IntArray(2)
        val parentAt = IntArray(2)
        view.getLocationInWindow(anchorAt)
        (ov.parent as View).getLocationInWindow(parentAt)
        val lp = ov.layoutParams as FrameLayout.LayoutParams
        // topMargin is the anchor's window y minus the parent's, so the ball lines up with the
        // anchor's top: an anchor at y 640 in a parent at y 80 gives 560.
        lp.topMargin = anchorAt[1] - parentAt[1]
        lp.marginEnd = dp(16)
        ov.layoutParams = lp
        ov.visibility = View.VISIBLE
    }

    /**
     * Leaves the rounds and the overlay as they are; because the word becomes empty, the next
     * setWordAndId with any spelling counts as a change and clears the rounds.
     */
    fun reset() {
        cancelRecording()
        anchor = null
        currentWord = ""
        currentWordId = null
    }

    /**
     * A tap while the box shows only hides it. A tap that opens it loads the history only when
     * idle, so opening it during a recording keeps the recording panel.
     */
    private fun onBallTap() {
        val ov = overlay ?: return
        if (ov.isBoxVisible()) {
            ov.box.visibility = View.GONE
            return
        }
        ov.dismissTooltip(vip)
        ov.showBox()
        if (state != State.IDLE) return
        // No recording until the history is in: loading sets the state back to idle.
        btnRecord.isEnabled = false
        activity.lifecycleScope.launch { expandAndLoad() }
    }

    private fun onRecordClick() {
        if (!btnRecord.isEnabled || currentWord.isBlank()) return
        // Without RECORD_AUDIO this tap only asks for the permission with request code 1101, and
        // the recording does not start.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        // Disabled before the coroutine starts, so a second tap cannot start a second recording.
        btnRecord.isEnabled = false
        activity.lifecycleScope.launch { startRecording(currentWord) }
    }

    /**
     * Skips the panel swap before attachOverlay has run, when btnRecord is still unset.
     */
    private fun cancelRecording() {
        if (state == State.RECORDING) IseEngine.cancelEvaluation()
        stopRecordingUi()
        state = State.IDLE
        currentAudioPath = null
        if (overlay != null) showPanel(btnRecord)
    }

    private fun stopRecordingUi() {
        timer?.cancel()
        timer = null
        waveAnimator?.cancel()
        micAnimator?.cancel()
        // The pulse can be cancelled at any point in its cycle, so the mic scale is set back to 1;
        // this is skipped when there is no overlay and mic is unset.
        overlay?.let {
            mic.scaleX = 1f
            mic.scaleY = 1f
        }
    }

    /** Ends the recording UI; the round waits for its score. */
    fun finishRecording() {
        stopRecordingUi()
        state = State.IDLE
        // The Pending round makes updateButtons keep recording disabled until a reload replaces
        // the list.
        rounds.add(RoundItem(currentRound, null, RoundState.Pending))
        showPanel(btnRecord)
        renderRounds()
        updateButtons()
    }

    /**
     * Shows at most one of the record button and the recording panel; any other view passed in
     * hides both.
     */
    fun showPanel(panel: View) {
        btnRecord.visibility = if (panel === btnRecord) View.VISIBLE else View.GONE
        recordingPanel.visibility = if (panel === recordingPanel) View.VISIBLE else View.GONE
    }

    fun startWaveAnimation() {
        waveAnimator?.cancel()
        // Each cycle sweeps the phase from 0 to 2π in 900 ms at a constant rate and repeats until
        // cancelled; WaveBarAnimator gets every frame.
        waveAnimator = ValueAnimator.ofFloat(0f, (2 * Math.PI).toFloat()).apply {
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener(WaveBarAnimator(bars, this@PronEvalController, 0))
            start()
        }
    }

    fun startMicPulse() {
        micAnimator?.cancel()
        // The mic grows from 1 to 1.4 and back, 500 ms each way, until cancelled.
        micAnimator = ObjectAnimator.ofPropertyValuesHolder(
            mic,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.4f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.4f)
        ).apply {
            duration = 500
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    fun startCountdown() {
        timer?.cancel()
        // The label shows 5 as soon as the countdown starts; stopRecordingUi cancels the timer.
        btnTime.text = activity.getString(R.string.pron_eval_btn_time, 5)
        timer = PronEvalControllerCountdownTimer(this).also { it.start() }
    }

    /** Recording is possible while idle with no round waiting for its score. */
    fun updateButtons() {
        val enabled = state == State.IDLE && rounds.none { it.state == RoundState.Pending }
        btnRecord.isEnabled = enabled
        btnRecord.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * Rebuilds every row on each call: one 12 sp text per round, in list order.
     */
    fun renderRounds() {
        roundsList.removeAllViews()
        rounds.forEach { item ->
            roundsList.addView(TextView(activity).apply {
                textSize = 12f
                setTextColor(ContextCompat.getColor(activity, R.color.pron_eval_text))
                setPadding(0, dp(4), 0, dp(4))
                text = describe(item)
            })
        }
    }

    /**
     * Missing fluency or integrity shows a dash, and a blank weak syllable or tip adds no line.
     * For example, round 2 with overall 85 and no fluency gives the head "第 2 次  总分 85" and "流利 —"
     * on the second line.
     */
    private fun describe(item: RoundItem): String {
        val head = "第 ${item.round} 次"
        return when (val st = item.state) {
            RoundState.Pending -> "$head  评分中…"
            is RoundState.Error -> "$head  评测失败：${st.msg}"
            RoundState.Done -> {
                val r = item.result!!
                buildString {
                    append("$head  总分 ${r.overall}\n")
                    append("准确 ${r.accuracy} · 流利 ${r.fluency ?: "—"} · 完整 ${r.integrity ?: "—"} · 标准 ${r.standard}")
                    r.weakSyllable?.takeIf { it.isNotBlank() }?.let { append("\n薄弱音节：$it") }
                    r.tip?.takeIf { it.isNotBlank() }?.let { append("\n$it") }
                }
            }
        }
    }

    /**
     * A negative stored fluency or integrity becomes null, which describe shows as a dash; stored
     * rows always come back as Done.
     */
    fun toRoundItem(entity: PronEvalEntity) = RoundItem(
        entity.roundIndex,
        PronEvalResult(
            overall = entity.overall,
            accuracy = entity.accuracy,
            fluency = entity.fluency.takeIf { it >= 0 },
            integrity = entity.integrity.takeIf { it >= 0 },
            standard = entity.standard,
            tip = entity.tip,
            weakSyllable = entity.weakSyllable,
            rawXml = entity.rawXml
        ),
        RoundState.Done
    )

    /** Shows the saved rounds of [word] when it is still the current word, and returns to idle. */
    suspend fun reloadHistoryAndIdle(word: String) {
        // The history is fetched before the word check, so if the word changes during the fetch
        // the result is dropped rather than shown under another word; the words are compared after
        // normalizeWord.
        val history = PronEvalRepository.history(word)
        if (PronEvalRepository.normalizeWord(word) != PronEvalRepository.normalizeWord(currentWord)) return
        rounds.clear()
        // Sorting by roundIndex shows rows in round order whatever order the repository returns;
        // any Pending row is replaced.
        rounds.addAll(history.sortedBy { it.roundIndex }.map { toRoundItem(it) })
        state = State.IDLE
        showPanel(btnRecord)
        renderRounds()
        updateButtons()
    }

    /**
     * With word id 42, source=sdk becomes source=sdk plus word_id=42; with no id the map comes
     * back unchanged.
     */
    fun addWordIdParam(params: Map<String, String>): Map<String, String> =
        currentWordId?.let { params + ("word_id" to it.toString()) } ?: params

    /**
     * The result is truncated toward zero: 5 dp at density 1.5 gives 7 px.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        const val FORCE_WEBAPI = "pron_eval_force_webapi"
        const val REQUEST_RECORD_AUDIO = 1101
        const val BAR_COUNT = 12
    }
}
