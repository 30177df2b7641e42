/*
 * Runs one of four main-thread steps on a single object result, chosen by action. Actions 0 and 1
 * finish the update flow, either recording an install error or storing the downloaded APK and
 * starting its install. Action 2 clears an ArrowButton's selection, and any other action hides a
 * background video.
 */
package com.melbetec.port;

import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Runnable posted with one object argument.
 */
public final class ResultTask implements Runnable {
    public final int action;

    public final Object result;

    public ResultTask(int action, Object result) {
        this.action = action;
        this.result = result;
    }

    @Override public final void run() {
        switch (action) {
          case 0:
            IOException error = (IOException) result;
            // An install failure returns the flow to state 0 and shows the IOException's
            // description after a fixed prefix.
            UpdateManager.updateState = 0;
            UpdateManager.errorMessage = Strings.get("O Android não instalou a atualização: ") + Strings.describe(error);
            UpdateManager.refreshActivity();
            return;
          case 1:
            File apk = (File) result;
            // Clearing the downloader and resetting the state before installApk lets a later
            // update start fresh.
            UpdateManager.downloader = null;
            UpdateManager.updateState = 0;
            UpdateManager.apkFile = apk;
            UpdateManager.installApk();
            return;
          case 2:
            ArrowButton button = (ArrowButton) result;
            button.selected = false;
            float density = button.getResources().getDisplayMetrics().density;
            // Sizes are given in dp and converted with the screen density; for example at density
            // 2.0 they become round(3.0) = 3 and round(24.0) = 24 pixels.
            button.setBackground(LauncherActivity.makeRoundedBox(0xff373430, 0x88fada38, Math.round(1.5f * density), Math.round(12 * density)));
            button.invalidate();
            return;
          default:
            // The video is passed inside a one-element array, and the slot may be null, in which
            // case nothing happens.
            BackgroundPlayer[] videoRef = (BackgroundPlayer[]) result;
            if (videoRef[0] != null) videoRef[0].setVisibility(View.GONE);
            return;
        }
    }
}
