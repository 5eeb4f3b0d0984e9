/*
 * Plays a word's audio from the first source that works: a locally cached file, then a stream
 * signed by CosSigner, then an offline file. Both disk lookups run on the IO dispatcher. Each
 * source checks that the scope is still active before calling markPlayAttempted and starting
 * playback. A failure is reported only when signing and the offline lookup both come up empty.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.CosSigner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 播放音频的协程版本。
 * 顺序：本地缓存 → COS 签名直连 → 离线兜底。
 */
internal suspend fun WordLearnActivity.playAudioCoroutine(
    scope: CoroutineScope, url: String, w: WordView, type: String
) {
    // 1. 先在 IO 线程检查本地缓存，避免读盘阻塞主线程
    val localFile = withContext(Dispatchers.IO) { cachedAudioPath(url) }
    if (localFile != null) {
        // If the scope was cancelled during the IO lookup, return without marking an attempt or
        // playing.
        if (!scope.isActive) return
        markPlayAttempted()
        audioPlayer.playFile(localFile)
        return
    }

    // 2. COS 签名直连
    val signed = CosSigner.signForPlayback(url)
    if (signed != null) {
        if (!scope.isActive) return
        markPlayAttempted()
        // The unsigned url is passed along with the signed url and its fallback.
        streamAndPlayLocal(url, signed.url, signed.fallbackUrl)
        return
    }

    // 3. 离线兜底（IO）
    val offlineFile = withContext(Dispatchers.IO) { offlineAudioPath(url) }
    if (offlineFile == null) {
        reportPlaybackFail("cos_sign_failed spell=${w.spell} type=$type")
        return
    }
    if (!scope.isActive) return
    markPlayAttempted()
    audioPlayer.playFile(offlineFile)
}
