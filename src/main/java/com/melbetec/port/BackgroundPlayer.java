/*
 * The launcher's background video: a TextureView that loops a video through MediaPlayer, scaled
 * to cover the view. A failed video releases the player and tells the callback.
 */
package com.melbetec.port;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

public final class BackgroundPlayer extends TextureView implements TextureView.SurfaceTextureListener {
    public final DoneCallback callback;
    public final Uri uri;
    public int videoWidth;
    public int videoHeight;
    /**
     * Created in onSurfaceTextureAvailable and set back to null by release, so every use of it
     * checks for null first.
     */
    private MediaPlayer player;
    private boolean soundEnabled;

    public BackgroundPlayer(LauncherActivity activity, Uri uri, DoneCallback callback) {
        super(activity);
        this.uri = uri;
        this.callback = callback;
        // No player exists until the texture is ready; onSurfaceTextureAvailable creates one for
        // each texture it is given.
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        player = new MediaPlayer();
        try {
            player.setDataSource(getContext(), uri);
            player.setSurface(new Surface(texture));
            player.setLooping(true);
            // Applies a sound choice made through setSoundEnabled before the player existed.
            setSoundEnabled(soundEnabled);
            player.setOnPreparedListener(new VideoStartListener());
            player.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            player.setOnErrorListener(new BackgroundVideoErrorListener(this));
            // Prepares without blocking the calling thread; playback only begins once the prepared
            // listener is called.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting up frees the half-configured player and reports the video
            // as done, so the caller can move on without it.
            release();
            callback.onDone();
        }
    }

    public void setSoundEnabled(boolean enabled) {
        // Stored as well as applied, so a player created later picks it up; volume 0 on both
        // channels mutes the video without stopping it.
        soundEnabled = enabled;
        if (player != null) {
            player.setVolume(enabled ? 1f : 0f, enabled ? 1f : 0f);
        }
    }

    /** Scales the video so it covers the whole view, cropping what overflows. */
    public void updateLayout() {
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // TextureView stretches the frame to fill the view, so the matrix undoes the stretch and
        // grows the frame to cover. View 1000x500 with video 1920x1080: scale is max(0.521, 0.463)
        // = 0.521, giving x factor 1.0 and y factor 1.125, so 12.5% of the height overflows and is
        // cropped evenly around the centre pivot.
        float scale = Math.max(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(),
                getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        updateLayout();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself once the player is
        // gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
