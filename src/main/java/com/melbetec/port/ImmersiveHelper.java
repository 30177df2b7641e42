/*
 * Puts a window's system bars into the mode where a swipe shows them only briefly.
 */
package com.melbetec.port;

import android.view.View;
import android.view.WindowInsetsController;

/** Wrapper around WindowInsetsController calls. */
public abstract class ImmersiveHelper {

    /** The system-UI visibility flags that hide the bars before API 30, sticky after a swipe. */
    public static final int HIDE_SYSTEM_BARS_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Sets BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE. */
    public static void setImmersiveMode(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
