/*
 * Passes unpack progress and completion to the UI thread. The owner and payload fields are
 * untyped, and each method casts them to what its own use expects. onProgress formats the byte
 * count into a localized status line and passes it to the owner's postStatus, which posts a
 * StatusTextUpdater for the payload view. onDone posts a ResultTask carrying the payload array.
 */
package com.melbetec.port;

import android.graphics.Typeface;

public final class UnpackCallback implements ProgressListener, DoneCallback {
    public final Object owner;
    public final Object payload;

    public UnpackCallback(Object owner, Object payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onProgress(long bytes) {
        UnpackCallback callback = (UnpackCallback) owner;
        String name = (String) payload;
        callback.postStatus(Strings.localize("Desempacotando ") + name + "\n" + FileUtils.formatBytes(bytes));
    }

    @Override
    public void onDone() {
        LauncherActivity activity = ((LauncherActivity) owner);
        BackgroundPlayer[] videoRef = (BackgroundPlayer[]) payload;
        activity.runOnUiThread(new ResultTask(3, videoRef));
    }

    public void postStatus(String text) {
        LauncherActivity activity = ((LauncherActivity) owner);
        MessageView view = (MessageView) payload;
        Typeface typeface = LauncherActivity.condensedTypeface;
        activity.runOnUiThread(new StatusTextUpdater(view, text, 0));
    }
}
