/*
 * Handles a failure of the background video player. It logs what and extra, releases the owning
 * player and signals the owner's callback that it is done.
 */
package com.melbetec.port;

import android.media.MediaPlayer;
import android.util.Log;

public final class BackgroundVideoErrorListener implements MediaPlayer.OnErrorListener {
    public final BackgroundPlayer owner;

    public BackgroundVideoErrorListener(BackgroundPlayer owner) {
        this.owner = owner;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.w("PES2018", "Video de fundo falhou: " + what + "/" + extra);
        owner.release();
        owner.callback.onDone();
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true;
    }
}
