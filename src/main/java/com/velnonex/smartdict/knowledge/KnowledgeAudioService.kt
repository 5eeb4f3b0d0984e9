/*
 * Plays the audio for a knowledge article as both a bound and a started service, driving an
 * AudioPlayerController and mirroring its state into a media session and a media-style
 * notification. Start intents carry an action: PLAY reads the title, article id, URL and fallback,
 * posts a foreground notification and hands the URLs to the engine, while the other actions
 * toggle, seek by fifteen seconds or shut down. The engine reports back through three callbacks,
 * which pick a foreground, detached or removed notification, refresh the media session and forward
 * to at most one Listener. onCreate must build the media session before any notification is built,
 * because the notification reads the session token.
 */
package com.velnonex.smartdict.knowledge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.velnonex.smartdict.R

class KnowledgeAudioService : Service() {

    private val binder = LocalBinder()
    /**
     * Built on first access, which can come from onStartCommand, a session callback or onDestroy;
     * the three lambdas route the engine's state changes, progress ticks and stop event into this
     * service.
     */
    val engine: AudioPlayerController by lazy {
        AudioPlayerController({ applyState(it) }, { pos, dur -> updateProgress(pos, dur) }, { notifyPlaybackStopped() })
    }

    /**
     * IDLE and ERROR remove the notification, ENDED and PAUSED keep one the user can dismiss, and
     * LOADING and PLAYING run in the foreground.
     */
    private fun applyState(state: AudioPlayerController.State) {
        when (state) {
            AudioPlayerController.State.IDLE, AudioPlayerController.State.ERROR -> {
                stopForegroundMode(removeNotification = true)
            }
            AudioPlayerController.State.ENDED -> {
                // Rewinds the reported position so the session, refreshed below, shows zero after
                // the track ends.
                lastPositionMs = 0
                updateNotification(foreground = false)
            }
            AudioPlayerController.State.PAUSED -> updateNotification(foreground = false)
            AudioPlayerController.State.PLAYING -> updateNotification(foreground = true)
            AudioPlayerController.State.LOADING -> updateNotification(foreground = true)
        }
        // Must be set before updateMediaSession, which maps a stored LOADING to buffering.
        lastState = state
        updateMediaSession()
        listener?.onStateChanged(state)
    }

    /**
     * Only the session and listener see progress; the notification is not rebuilt on each tick.
     */
    private fun updateProgress(positionMs: Int, durationMs: Int) {
        lastPositionMs = positionMs
        lastDurationMs = durationMs
        updateMediaSession()
        listener?.onProgress(positionMs, durationMs)
    }

    /**
     * Assigned in onCreate; updateMediaSession checks isInitialized so an earlier call returns
     * instead of throwing.
     */
    private lateinit var mediaSession: MediaSessionCompat
    private var listener: Listener? = null
    private var isForeground = false
    /**
     * Default title, also restored by PLAY when the title extra is missing or blank.
     */
    private var title: String = "音频课程"
    /**
     * Doubles as the request code of the notification's content PendingIntent, so each article
     * gets its own intent.
     */
    private var articleId: Int = 0
    private var lastPositionMs: Int = 0
    private var lastDurationMs: Int = 0
    private var speed: Float = 1.0f
    private var lastState: AudioPlayerController.State = AudioPlayerController.State.IDLE

    /**
     * Only one listener is held; setListener(null) detaches it. onStopped fires only from
     * notifyPlaybackStopped.
     */
    interface Listener {
        fun onStateChanged(state: AudioPlayerController.State)
        fun onProgress(positionMs: Int, durationMs: Int)
        fun onStopped()
    }

    /**
     * In-process binding: clients get the service object itself and call its public methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): KnowledgeAudioService = this@KnowledgeAudioService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Handler() with no argument delivers session callbacks on the looper of the thread
        // running onCreate.
        mediaSession = MediaSessionCompat(this, "KnowledgeAudioService").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    // Checks isPlaying before toggling so that a repeated play or pause command
                    // cannot flip the state the wrong way.
                    if (!engine.isPlaying()) engine.togglePlayPause()
                }
                override fun onPause() {
                    if (engine.isPlaying()) engine.togglePlayPause()
                }
                override fun onStop() {
                    shutdown()
                }
                override fun onSeekTo(pos: Long) {
                    // The Long position is narrowed to the engine's Int milliseconds; values
                    // outside Int range wrap.
                    engine.seekTo(pos.toInt())
                }
                override fun onFastForward() {
                    engine.seekBy(FAST_SEEK_MS)
                }
                override fun onRewind() {
                    engine.seekBy(-FAST_SEEK_MS)
                }
            }, Handler())
        }
    }

    /**
     * A null intent or an unknown action does nothing; START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "音频课程"
                articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0)
                val url = intent.getStringExtra(EXTRA_URL)
                val fallback = intent.getStringExtra(EXTRA_FALLBACK)
                // With no URL the engine is never touched; any notification is removed and the
                // listener hears onStopped.
                if (url.isNullOrBlank()) {
                    notifyPlaybackStopped()
                    return START_NOT_STICKY
                }
                mediaSession.isActive = true
                // Marks LOADING before the engine's first callback, so getLastState reports it and
                // the service enters the foreground before loading starts.
                lastState = AudioPlayerController.State.LOADING
                updateNotification(foreground = true)
                engine.play(url, fallback)
            }
            ACTION_TOGGLE -> engine.togglePlayPause()
            ACTION_REWIND -> engine.seekBy(-FAST_SEEK_MS)
            ACTION_FORWARD -> engine.seekBy(FAST_SEEK_MS)
            ACTION_STOP -> shutdown()
        }
        return START_NOT_STICKY
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getLastState(): AudioPlayerController.State = lastState

    /**
     * The stored speed is reported to the session only while playing.
     */
    fun setSpeed(speed: Float) {
        this.speed = speed
        engine.setPlaybackSpeed(speed)
        updateMediaSession()
    }

    /**
     * Also the engine's stop callback; it leaves the engine and the service running.
     */
    fun notifyPlaybackStopped() {
        stopForegroundMode(removeNotification = true)
        listener?.onStopped()
    }

    /**
     * The engine is stopped and the session deactivated before the notification is removed and the
     * service asks to stop itself.
     */
    fun shutdown() {
        engine.stop()
        mediaSession.isActive = false
        stopForegroundMode(removeNotification = true)
        stopSelf()
    }

    /**
     * DETACH leaves the notification posted but no longer tied to the service; REMOVE also cancels
     * it by NOTIF_ID.
     */
    fun stopForegroundMode(removeNotification: Boolean) {
        stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
        isForeground = false
        if (removeNotification) {
            NotificationManagerCompat.from(this).cancel(NOTIF_ID)
        }
    }

    fun updateMediaSession() {
        if (!::mediaSession.isInitialized) return
        val isPlaying = engine.isPlaying()
        // Example: engine not playing while lastState is LOADING gives buffering; not playing in
        // any other state gives paused.
        val state = when {
            isPlaying -> PlaybackState.STATE_PLAYING
            lastState == AudioPlayerController.State.LOADING -> PlaybackState.STATE_BUFFERING
            else -> PlaybackState.STATE_PAUSED
        }
        // The same full action set is advertised in every state.
        val actions = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SEEK_TO or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_REWIND
        // Speed is 0 unless playing, so controllers that extrapolate from lastPositionMs and the
        // elapsedRealtime timestamp hold the position still when paused.
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(
                state,
                lastPositionMs.toLong(),
                if (isPlaying) speed else 0f,
                SystemClock.elapsedRealtime()
            )
            .build()
        mediaSession.setPlaybackState(playbackState)
        // Duration stays 0 until the first progress callback arrives.
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.knowledge_audio_notification_text))
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, lastDurationMs.toLong())
            .build()
        mediaSession.setMetadata(metadata)
    }

    // Icon, label and ongoing flag follow the engine; the argument only decides whether to run in the foreground.
    fun updateNotification(foreground: Boolean) {
        val isPlaying = engine.isPlaying()
        val playIcon = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val playLabel = if (isPlaying) "暂停" else "播放"
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
        // existing detail screen.
        val detailIntent = KnowledgeDetailActivity.newIntent(articleId, this).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            articleId,
            detailIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Used as the delete intent, so swiping away a dismissible notification shuts the service
        // down.
        val closePendingIntent = buildServicePendingIntent(ACTION_STOP)
        // The indices 0, 1 and 2 follow the order of addAction below: rewind, toggle, forward.
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(0, 1, 2)
            .setMediaSession(mediaSession.sessionToken)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_book)
            .setContentTitle(title)
            .setContentText(getString(R.string.knowledge_audio_notification_text))
            .setContentIntent(contentIntent)
            .setDeleteIntent(closePendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(isPlaying)
            .addAction(
                android.R.drawable.ic_media_rew,
                "后退15秒",
                buildServicePendingIntent(ACTION_REWIND)
            )
            .addAction(
                playIcon,
                playLabel,
                buildServicePendingIntent(ACTION_TOGGLE)
            )
            .addAction(
                android.R.drawable.ic_media_ff,
                "前进15秒",
                buildServicePendingIntent(ACTION_FORWARD)
            )
            .setStyle(mediaStyle)
            .build()

        if (foreground) {
            // From Android Q onward the foreground call declares the media playback service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIF_ID, notification)
            }
            isForeground = true
        } else {
            // Leaves the foreground first and then re-posts under the same id, so the paused or
            // ended notification stays visible but can be dismissed.
            stopForegroundMode(removeNotification = false)
            NotificationManagerCompat.from(this).notify(NOTIF_ID, notification)
        }
    }

    /**
     * The action's hashCode is the request code, so each action keeps its own PendingIntent and
     * rebuilding one updates it in place.
     */
    fun buildServicePendingIntent(action: String): PendingIntent {
        val intent = Intent(this, KnowledgeAudioService::class.java).setAction(action)
        return PendingIntent.getService(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Channels exist only from Android O; low importance with no sound, vibration or badge keeps
     * progress updates quiet.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.knowledge_audio_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.knowledge_audio_channel_desc)
            channel.setShowBadge(false)
            channel.setSound(null, null)
            channel.enableVibration(false)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Reading engine here creates the controller if it was never used, just before stopping it.
     */
    override fun onDestroy() {
        engine.stop()
        mediaSession.release()
        super.onDestroy()
    }

    companion object {
        const val ACTION_PLAY = "com.velnonex.smartdict.knowledge.audio.PLAY"
        const val ACTION_TOGGLE = "com.velnonex.smartdict.knowledge.audio.TOGGLE"
        const val ACTION_STOP = "com.velnonex.smartdict.knowledge.audio.STOP"
        const val ACTION_FORWARD = "com.velnonex.smartdict.knowledge.audio.FORWARD"
        const val ACTION_REWIND = "com.velnonex.smartdict.knowledge.audio.REWIND"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ARTICLE_ID = "articleId"
        private const val EXTRA_URL = "url"
        private const val EXTRA_FALLBACK = "fallback"
        /**
         * One id shared by startForeground, notify and cancel, so every path updates or removes
         * the same notification.
         */
        private const val NOTIF_ID = 83001
        private const val CHANNEL_ID = "knowledge_audio_playback"
        /**
         * 15 000 ms, used by the notification's seek buttons and by the session's fast-forward and
         * rewind.
         */
        internal const val FAST_SEEK_MS = 15_000

        /**
         * JvmStatic lets Java code call these as static methods that forward to the service's
         * private handlers.
         */
        @JvmStatic
        fun applyState(service: KnowledgeAudioService, state: AudioPlayerController.State) = service.applyState(state)

        @JvmStatic
        fun updateProgress(service: KnowledgeAudioService, positionMs: Int, durationMs: Int) =
            service.updateProgress(positionMs, durationMs)
    }
}
