/*
 * Routes a MediaPlayer error to a recovery action chosen by kind: 0 recovers an
 * AudioPlayerController, 1 shows a KnowledgeDetailActivity's placeholder instead of its video, any
 * other value calls tryFallback on a WordAudioPlayer.
 */
package com.velnonex.smartdict.knowledge

import android.media.MediaPlayer
import android.view.View
import com.velnonex.smartdict.word.WordAudioPlayer

/**
 * 媒体播放错误监听器。
 * 通过 [kind] 区分不同播放场景，返回 true 表示已处理。
 */
class MediaErrorListener(
    private val target: Any,
    private val kind: Int
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        when (kind) {
            0 -> AudioPlayerController.recover(target as AudioPlayerController)
            1 -> {
                (target as KnowledgeDetailActivity).videoPlaceholder.visibility = View.VISIBLE
                target.videoView.visibility = View.GONE
            }
            else -> {
                (target as WordAudioPlayer).tryFallback()
            }
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true
    }
}
