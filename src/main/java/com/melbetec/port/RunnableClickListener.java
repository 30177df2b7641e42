/*
 * Runs the wrapped runnable when a view is clicked; actions 0 and 1 both call it directly, and any
 * other action passes it together with the clicked view to PesActivity.disableAndRun.
 */
package com.melbetec.port;

import android.view.View;

/**
 * Click listener built from a runnable.
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int action;

    public final Runnable runnable;

    public RunnableClickListener(Runnable runnable, int action) {
        this.action = action;
        this.runnable = runnable;
    }

    @Override public final void onClick(View view) {
        int action = this.action;
        Runnable runnable = this.runnable;

        switch (action) {
          case 0:
            String[] labels = ControllerMapActivity.PROMPT_LABELS;
            runnable.run();
            return;
          case 1:
            runnable.run();
            return;
          default:
            PesActivity.disableAndRun(runnable, view);
            return;
        }
    }
}
