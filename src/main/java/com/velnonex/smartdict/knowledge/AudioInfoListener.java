/*
 * Forwards MediaPlayer info events to an AudioPlayerController, together with the player captured
 * when the listener was built.
 */
package com.velnonex.smartdict.knowledge;

import android.media.MediaPlayer;

// MediaPlayer 信息事件监听器，把事件交给控制器处理。
public final class AudioInfoListener implements MediaPlayer.OnInfoListener {
    public final AudioPlayerController controller;
    /**
     * Captured at construction and passed on instead of the callback's own player argument.
     */
    public final MediaPlayer player;

    public AudioInfoListener(AudioPlayerController audioPlayerController, MediaPlayer mediaPlayer) {
        this.controller = audioPlayerController;
        this.player = mediaPlayer;
    }

    // 把 INFO 事件类型透传给控制器，不拦截默认处理。
    @Override
    public final boolean onInfo(MediaPlayer it, int what, int extra) {
        // Only the what code is forwarded; extra is ignored.
        AudioPlayerController.handleInfo(controller, player, what);
        return false;
    }
}
