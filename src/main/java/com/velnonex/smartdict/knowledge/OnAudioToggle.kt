/*
 * Signs the content URL for playback and sends KnowledgeAudioService a PLAY intent carrying the
 * signed URL, fallback URL, title and article id.
 */
package com.velnonex.smartdict.knowledge

import android.content.Intent
import android.os.Build
import com.velnonex.smartdict.network.CosSigner

/** Toggle audio play: start the audio service with signed URLs. */
internal suspend fun KnowledgeDetailActivity.requestAudioUrl(contentUrl: String) {
    // If signing returns null, the UI shows paused and the failure is reported, and no service is
    // started.
    val signed = CosSigner.signForPlayback(contentUrl)
        ?: run { showAudioPaused(); playbackFailReporter.report("cos_sign_failed articleId=$articleId"); return }
    val intent = Intent(this, KnowledgeAudioService::class.java).apply {
        action = "com.velnonex.smartdict.knowledge.audio.PLAY"
        putExtra("url", signed.url)
        putExtra("fallback", signed.fallbackUrl)
        putExtra("title", article?.title)
        putExtra("articleId", articleId)
    }
    // From API 26 the service is started as a foreground service; older versions use startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
}
