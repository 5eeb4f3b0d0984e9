/*
 * When the player is prepared, turns off looping and moves the activity's video view to the 1 ms
 * position.
 */
package com.velnonex.smartdict.knowledge

import android.media.MediaPlayer

class VideoPreparedListener(
    private val activity: KnowledgeDetailActivity,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.isLooping = false
        activity.videoView.seekTo(1)
    }
}
