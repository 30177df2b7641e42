/*
 * Calls one of three static PesActivity methods on the stored activity: action 0 calls
 * hideSystemBars, 1 calls showMenu, and any other value calls exitGame.
 */
package com.melbetec.port;

/**
 * Activity-scoped runnable task.
 */
public final class PesActivityTask implements Runnable {
    public final int action;

    public final PesActivity activity;

    public PesActivityTask(PesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (action) {
          case 0:
            PesActivity.hideSystemBars(activity);
            return;
          case 1:
            PesActivity.showMenu(activity);
            return;
          default:
            PesActivity.exitGame(activity);
            return;
        }
    }
}
