package com.melbetec.port;

import android.media.MediaPlayer;

/**
 * Starts playback as soon as the media player reports it is prepared.
 */
public final class VideoStartListener implements MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }
}
