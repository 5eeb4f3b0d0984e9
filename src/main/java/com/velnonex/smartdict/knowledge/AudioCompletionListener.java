/*
 * Turns a MediaPlayer completion event into a call on one of two owner types, selected by kind.
 */
package com.velnonex.smartdict.knowledge;

import android.media.MediaPlayer;

import com.velnonex.smartdict.word.WordAudioPlayer;

// MediaPlayer 播放完成监听适配。
// kind=0：完成时交给 AudioPlayerController 处理；其余 kind：完成时释放 WordAudioPlayer 的播放器。
public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    /**
     * Typed as Object; kind decides the cast, so a target that does not match its kind throws
     * ClassCastException when playback completes.
     */
    public final Object target;

    public AudioCompletionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCompletion(MediaPlayer it) {
        switch (kind) {
            case 0: {
                // The completing player argument is not passed on; the controller is handed over
                // through a static helper.
                AudioPlayerController.handleCompletion((AudioPlayerController) target);
                return;
            }
            default: {
                ((WordAudioPlayer) target).releasePlayer();
                return;
            }
        }
    }
}
