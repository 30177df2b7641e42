/*
 * Handles the update overlay's buttons by action code. Code 0 closes the overlay, code 1 cancels a
 * running download, and any other code starts the APK install through UpdateManager.
 */
package com.melbetec.port;

import android.view.View;
import android.widget.FrameLayout;

public final class PanelClickListener implements View.OnClickListener {
    public final int action;

    public PanelClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                UpdateManager.panelDismissed = true;
                // Drops UpdateManager's references to the overlay views. The fade holds its own
                // frameLayout reference, so clearing overlay right after starting the animation
                // does not stop the 200 ms fade or the ViewRemover that runs at its end.
                UpdateManager.progressBar = null;
                UpdateManager.statusView = null;
                UpdateManager.codeInput = null;
                FrameLayout frameLayout = UpdateManager.overlay;
                if (frameLayout != null) {
                    frameLayout.animate().alpha(0.0f).setDuration(200L).withEndAction(new ViewRemover(frameLayout, 0)).start();
                }
                UpdateManager.overlay = null;
                return;
            }
            case 1: {
                Downloader downloader = UpdateManager.downloader;
                if (downloader != null) {
                    // Both the downloader and its current MediaFire transfer get the cancelled
                    // flag; with no downloader the tap does nothing.
                    downloader.cancelled = true;
                    MediaFireDownloader mediaFireDownloader = downloader.currentDownload;
                    if (mediaFireDownloader != null) {
                        mediaFireDownloader.cancelled = true;
                        return;
                    }
                    return;
                }
                return;
            }
            default:
                UpdateManager.installApk();
                return;
        }
    }
}
