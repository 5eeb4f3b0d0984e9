/*
 * Starts the MediaPlayer as soon as it reports it is prepared; it holds no state of its own.
 */
package com.velnonex.smartdict.word;

import android.media.MediaPlayer;

public final class StartOnPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }
}
