/*
 * Stores the width and height in the owner's fields before calling updateLayout, so the layout
 * sees the new size.
 */
package com.melbetec.port;

import android.media.MediaPlayer;

/** Passes the video's new size to {@link #owner} and updates its layout. */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final BackgroundPlayer owner;

    public VideoSizeListener(BackgroundPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        BackgroundPlayer owner = this.owner;
        owner.videoWidth = width;
        owner.videoHeight = height;
        owner.updateLayout();
    }
}
