/*
 * Puts a window's system bars into the mode where a swipe shows them only briefly.
 */
package com.melbetec.port;

import android.view.WindowInsetsController;

/** Wrapper around WindowInsetsController calls. */
public abstract class ImmersiveHelper {

    /** Sets BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE. */
    public static void setImmersiveMode(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
