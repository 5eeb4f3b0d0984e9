/*
 * Drives one MediaPlayer at a time and reports state, position and a final error through the three
 * constructor callbacks. play stores an optional fallback URL and calls prepare, which builds a
 * fresh player and starts it once asynchronous preparation finishes. A synchronous setup failure,
 * or a call to recover, switches once to the fallback URL before reportError runs. While playing,
 * the tick runnable reports the position every 250 ms on the main looper. The prepared flag gates
 * position, duration, seeking and toggling, and stop clears all per-request state.
 */
package com.velnonex.smartdict.knowledge

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper

/**
 * MediaPlayer 封装：播放状态与进度上报。
 */
class AudioPlayerController(
    private val onState: (State) -> Unit,
    private val onPosition: (position: Int, duration: Int) -> Unit,
    private val onError: () -> Unit
) {
    enum class State { IDLE, LOADING, PLAYING, PAUSED, ENDED, ERROR }

    private var player: MediaPlayer? = null
    /**
     * This is true only from the prepared callback until the next release, so queries before that
     * return 0 instead of touching an unprepared player.
     */
    private var prepared = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This holds the fallback for the current play call, and fallbackUsed ensures it is tried at
     * most once per call.
     */
    private var pendingFallback: String? = null
    private var fallbackUsed = false
    /**
     * This stops reportError from firing onError more than once until play or stop resets it.
     */
    private var errorNotified = false
    /**
     * The rate is kept here so it survives player recreation; it is applied again in each prepared
     * callback.
     */
    private var speed: Float = 1f

    fun isPlaying(): Boolean = player?.isPlaying == true

    fun currentPosition(): Int = if (prepared) player?.currentPosition ?: 0 else 0

    fun duration(): Int = if (prepared) (player?.duration ?: 0).coerceAtLeast(0) else 0

    /**
     * The flags are reset for each new request, so an earlier failure cannot block the fallback or
     * the next error report.
     */
    fun play(primaryUrl: String, fallbackUrl: String?) {
        pendingFallback = fallbackUrl
        fallbackUsed = false
        errorNotified = false
        prepare(primaryUrl)
    }

    fun setPlaybackSpeed(rate: Float) {
        speed = rate
        val mp = player ?: return
        applyPlaybackSpeed(mp)
    }

    /**
     * Setting playbackParams can start a paused player, so a prepared player that was not playing
     * is paused again. Exceptions here are swallowed.
     */
    fun applyPlaybackSpeed(mp: MediaPlayer) {
        runCatching {
            val wasPlaying = prepared && mp.isPlaying
            mp.playbackParams = PlaybackParams().setSpeed(speed)
            if (!wasPlaying && prepared) {
                mp.pause()
            }
        }
    }

    /**
     * This reschedules itself until removed and stops by itself once player is null.
     */
    private val tick = object : Runnable {
        override fun run() {
            val mp = player ?: return
            if (prepared) {
                val pos = mp.currentPosition
                val dur = mp.duration.coerceAtLeast(0)
                onPosition(pos, dur)
            }
            handler.postDelayed(this, 250L)
        }
    }

    fun stop() {
        handler.removeCallbacks(tick)
        releasePlayer()
        prepared = false
        pendingFallback = null
        fallbackUsed = false
        errorNotified = false
    }

    /**
     * Listeners are detached first so a released player cannot call back into this controller.
     * release sits in its own runCatching so it still runs if stop throws.
     */
    fun releasePlayer() {
        player?.let { mp ->
            runCatching {
                mp.setOnErrorListener(null)
                mp.setOnCompletionListener(null)
                mp.setOnPreparedListener(null)
                mp.setOnInfoListener(null)
                if (mp.isPlaying) mp.stop()
            }
            runCatching { mp.release() }
        }
        player = null
        prepared = false
    }

    /**
     * The position ticks are started or stopped together with playback, so they run only while
     * audio plays.
     */
    fun togglePlayPause() {
        val mp = player ?: return
        if (!prepared) return
        if (mp.isPlaying) {
            mp.pause()
            onState(State.PAUSED)
            handler.removeCallbacks(tick)
        } else {
            mp.start()
            onState(State.PLAYING)
            handler.post(tick)
        }
    }

    fun seekBy(deltaMs: Int) {
        val mp = player ?: return
        if (!prepared) return
        val pos = mp.currentPosition + deltaMs
        seekTo(pos)
    }

    /**
     * Clamps to 0..duration. On a 60000 ms track, seekBy(-10000) at 4000 ms seeks to 0. The new
     * position is reported at once instead of waiting for the next tick.
     */
    fun seekTo(ms: Int) {
        val mp = player ?: return
        if (!prepared) return
        val dur = mp.duration.coerceAtLeast(0)
        val clamped = ms.coerceIn(0, dur)
        mp.seekTo(clamped)
        onPosition(clamped, mp.duration.coerceAtLeast(0))
    }

    /**
     * Always starts from a released player and reports LOADING. If setDataSource or prepareAsync
     * throws, the same one-time fallback as recover is used by calling prepare again with the
     * fallback URL.
     */
    fun prepare(url: String) {
        releasePlayer()
        onState(State.LOADING)
        prepared = false
        val mp = MediaPlayer()
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        mp.setOnPreparedListener {
            prepared = true
            applyPlaybackSpeed(mp)
            mp.start()
            onState(State.PLAYING)
            handler.post(tick)
        }
        mp.setOnCompletionListener(AudioCompletionListener(this, 0))
        mp.setOnErrorListener(MediaErrorListener(this, 0))
        mp.setOnInfoListener(AudioInfoListener(this, mp))
        player = mp
        try {
            mp.setDataSource(url)
            mp.prepareAsync()
        } catch (_: Throwable) {
            if (!fallbackUsed && !pendingFallback.isNullOrBlank()) {
                fallbackUsed = true
                prepare(pendingFallback!!)
            } else {
                reportError()
            }
        }
    }

    companion object {
        @JvmStatic
        fun handleCompletion(controller: AudioPlayerController) = with(controller) {
            onState(State.ENDED)
            handler.removeCallbacks(tick)
        }

        /** An async player error: one retry on the fallback URL, then the error is reported. */
        @JvmStatic
        fun recover(controller: AudioPlayerController) = with(controller) {
            if (!fallbackUsed && !pendingFallback.isNullOrBlank()) {
                fallbackUsed = true
                prepare(pendingFallback!!)
            } else {
                reportError()
            }
        }

        @JvmStatic
        fun handleInfo(controller: AudioPlayerController, mp: MediaPlayer, what: Int) = with(controller) {
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> onState(State.LOADING)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> if (prepared && mp.isPlaying) onState(State.PLAYING)
            }
        }
    }

    /**
     * The ERROR state and tick removal come before the release, and onError is called last, when
     * the player is already gone.
     */
    fun reportError() {
        if (errorNotified) return
        errorNotified = true
        onState(State.ERROR)
        handler.removeCallbacks(tick)
        releasePlayer()
        onError()
    }
}
