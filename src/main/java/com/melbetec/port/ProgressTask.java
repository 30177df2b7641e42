/*
 * Runs one step of the update or game-download flow, chosen by action. Action 0 resets updateState
 * from 3 to 0, action 1 marks the update as downloading and action 2 only refreshes the progress
 * text. Any other action cancels the game download.
 */
package com.melbetec.port;

/**
 * Runnable that updates the update state or cancels the game download.
 */
public final class ProgressTask implements Runnable {
    public final int action;

    public ProgressTask(int action) {
        this.action = action;
    }

    @Override public final void run() {
        switch (action) {
          case 0:
            // The reset applies only when the state is 3, so a state changed meanwhile is left
            // alone.
            if (UpdateManager.updateState == 3) {
                UpdateManager.updateState = 0;
                UpdateManager.refreshActivity();
            }
            return;
          case 1:
            UpdateManager.updateState = 2;
            UpdateManager.updateProgressText();
            return;
          case 2:
            UpdateManager.updateProgressText();
            return;
          default:
            GameDownloadService.cancelled = true;
            // The static flag covers the download as a whole, and the running downloader, if any,
            // is also flagged; the null check covers the case where no downloader is active.
            MediaFireDownloader source = GameDownloadService.currentDownloader;
            if (source != null) source.cancelled = true;
            return;
        }
    }
}
