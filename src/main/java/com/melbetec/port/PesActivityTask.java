/*
 * Calls one of three static PesActivity methods on the stored activity: action 0 calls u, 1 calls
 * m, and any other value calls x.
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
            PesActivity.u(activity);
            return;
          case 1:
            PesActivity.m(activity);
            return;
          default:
            PesActivity.x(activity);
            return;
        }
    }
}
