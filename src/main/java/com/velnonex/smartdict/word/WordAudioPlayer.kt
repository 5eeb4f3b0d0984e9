/*
 * Plays a word's pronunciation from a local file or from a URL with one optional fallback URL,
 * using a single MediaPlayer that each new request replaces. preparePlayer releases the previous
 * player and sets listeners so that preparation starts playback, errors go to tryFallback and
 * completion frees resources. notifyError releases the player and calls onError at most once per
 * prepared attempt. Local files are read through a MediaDataSource, which is closed when the
 * player is released.
 */
package com.velnonex.smartdict.word

import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.min

class WordAudioPlayer(
    private val onError: () -> Unit = {},
) {
    private var player: MediaPlayer? = null
    private var pendingFallback: String? = null
    private var fallbackUsed = false
    private var errorNotified = false
    private var localDataSource: MediaDataSource? = null

    fun playFile(filePath: String) {
        pendingFallback = null
        fallbackUsed = false
        errorNotified = false
        val file = File(filePath)
        // Missing paths, non-regular files and files under 256 bytes are rejected before any
        // player is created.
        if (!file.isFile || file.length() < 256) {
            notifyError()
            return
        }
        // configure runs with the new MediaPlayer as receiver, so this refers to that player.
        preparePlayer { loadFromFile(file, this) }
    }

    fun playUrl(primaryUrl: String, fallbackUrl: String?) {
        // A fallback is kept only if it is non-blank and differs from the primary URL; if they are
        // equal, pendingFallback is null and a failure goes straight to notifyError.
        pendingFallback = fallbackUrl?.takeUnless { it.isNullOrBlank() || it == primaryUrl }
        fallbackUsed = false
        preparePlayer { setDataSource(primaryUrl) }
    }

    fun releasePlayer() {
        // Listeners are cleared first so the released player cannot call back into this class, and
        // each step has its own runCatching so a failing stop still lets release run.
        player?.run {
            runCatching {
                setOnErrorListener(null)
                setOnCompletionListener(null)
                setOnPreparedListener(null)
                if (isPlaying) stop()
            }
            runCatching { release() }
        }
        player = null
        // The data source is closed after the player is released, because the player reads from it
        // until then.
        runCatching { localDataSource?.close() }
        localDataSource = null
    }

    fun preparePlayer(configure: MediaPlayer.() -> Unit) {
        releasePlayer()
        errorNotified = false
        MediaPlayer().also { player = it }.apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            setOnPreparedListener { it.start() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { _, _, _ ->
                tryFallback()
                true
            }
            setOnCompletionListener { releasePlayer() }
            try {
                configure()
                prepareAsync()
            } catch (_: Throwable) {
                notifyError()
            }
        }
    }

    // Retries once with the fallback URL, otherwise reports the error.
    fun tryFallback() {
        val fallback = pendingFallback
        if (fallbackUsed || fallback.isNullOrBlank()) {
            notifyError()
            return
        }
        // This is set before re-preparing, so a failure of the fallback ends in notifyError
        // instead of another retry.
        fallbackUsed = true
        preparePlayer { setDataSource(fallback) }
    }

    fun notifyError() {
        releasePlayer()
        if (!errorNotified) {
            errorNotified = true
            onError()
        }
    }

    internal fun loadFromFile(file: File, player: MediaPlayer) {
        // The source is stored in localDataSource so releasePlayer can close it.
        val dataSource = LocalFileMediaDataSource(file)
        localDataSource = dataSource
        player.setDataSource(dataSource)
    }

    class LocalFileMediaDataSource(file: File) : MediaDataSource() {
        private val channel: FileChannel = RandomAccessFile(file, "r").channel

        override fun getSize(): Long = channel.size()

        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            val fileSize = channel.size()
            if (position >= fileSize) return -1
            // For example, a 1000-byte file read at position 900 with size 4096 gives toRead 100.
            val toRead = min(size.toLong(), fileSize - position).toInt()
            if (toRead <= 0) return -1
            val dst = ByteBuffer.wrap(buffer, offset, toRead)
            var total = 0
            while (dst.hasRemaining()) {
                // Reads at an absolute offset can return fewer bytes than requested, so the loop
                // continues until the buffer is full or the file ends.
                val read = channel.read(dst, position + total)
                if (read < 0) break
                total += read
            }
            // Returns -1 when no byte was read, which signals end of data to the player.
            return total.takeIf { it > 0 } ?: -1
        }

        override fun close() {
            runCatching { channel.close() }
        }
    }
}
