/*
 * Recovers from a failed pronunciation playback by signing the raw audio reference, replaying from
 * the signed URL with its fallback, and caching the audio in the background.
 */
package com.velnonex.smartdict.word

import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.network.CosSigner
import com.velnonex.smartdict.network.PronunciationAudioCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.handleAudioPlayError(activity: WordLearnActivity, raw: String) {
    val signed = CosSigner.signForPlayback(raw)
    if (signed == null) {
        activity.reportPlaybackFail("cos_sign_failed retry")
        return
    }
    // Skips playback if the calling scope was cancelled while signing.
    if (!isActive) return
    activity.audioPlayer.playUrl(signed.url, signed.fallbackUrl)
    // Cache the audio from the primary URL, trying the distinct fallback URL if that fails.
    activity.lifecycleScope.launch {
        // This runs in the activity's lifecycleScope, so cancelling the calling scope does not
        // stop caching; caching ends only with the activity's lifecycle.
        if (!PronunciationAudioCache.streamToCache(raw, signed.url, onReadyToPlay = null)) {
            signed.fallbackUrl?.takeIf { it.isNotBlank() && it != signed.url }?.let { fb ->
                PronunciationAudioCache.streamToCache(raw, fb, onReadyToPlay = null)
            }
        }
    }
}
