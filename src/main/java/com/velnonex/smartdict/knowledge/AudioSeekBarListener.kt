/*
 * Tracks drags on the audio seek bar: a touch sets the activity's audioSeekDragging flag, and
 * releasing it clears the flag and seeks playback to the matching position.
 */
package com.velnonex.smartdict.knowledge

import android.widget.SeekBar

/**
 * Seek bar listener for the audio card.
 */
class AudioSeekBarListener(private val activity: KnowledgeDetailActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(bar: SeekBar) {
        activity.audioSeekDragging = true
    }
    override fun onStopTrackingTouch(bar: SeekBar) {
        activity.audioSeekDragging = false
        val total = activity.audioService?.engine?.duration() ?: 0
        // With no service, no engine or a total of 0, nothing seeks; progress 500 with a total of
        // 120000 seeks to 60000.
        if (total > 0) {
            // Seek bar progress is on a 0..1000 scale
            activity.audioService?.engine?.seekTo((activity.audioSeek!!.progress / 1000.0 * total).toInt())
        }
    }
}
