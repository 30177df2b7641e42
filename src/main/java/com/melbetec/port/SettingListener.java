/*
 * Saves the option chosen in a launcher settings list to the activity's shared preferences,
 * picking the preference key by action. The value passed to accept is the chosen row index, used
 * either to look up a string in one of LauncherActivity's option arrays or to derive a boolean.
 * The render-scale and fps choices (actions 0, 1 and 9) also post LauncherMenuTask(2) so the menu
 * can show the new values.
 */
package com.melbetec.port;

import java.util.function.IntConsumer;

/**
 * Stores the option picked in a launcher settings list.
 */
public final class SettingListener implements IntConsumer {
    public final int action;

    public final LauncherActivity activity;

    public SettingListener(LauncherActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * value must be a valid index into the array used by the branch; a larger index throws
     * ArrayIndexOutOfBoundsException before anything is saved.
     */
    @Override public final void accept(int value) {
        switch (action) {
          case 0:
            // Each preset row pairs a render scale at index 0 with an fps limit at index 1, so one
            // choice writes both preferences together.
            String[] preset = LauncherActivity.profilePresets[value];
            activity.prefs.edit().putString("render_scale", preset[0]).putString("fps_limit", preset[1]).apply();
            activity.pageContainer.post(new LauncherMenuTask(activity, 2));
            return;
          case 1:
            activity.prefs.edit().putString("fps_limit", LauncherActivity.fpsOptions[value]).apply();
            activity.pageContainer.post(new LauncherMenuTask(activity, 2));
            return;
          case 2:
            activity.prefs.edit().putString("temp_limit", LauncherActivity.temperatureLimits[value]).apply();
            return;
          case 3:
            // For most boolean options row 0 means on; actions 6, 7 and 10 compare with 1 instead,
            // so for them row 1 means on.
            activity.prefs.edit().putBoolean("touch", value == 0).apply();
            return;
          case 4:
            // The HUD visibility is kept in two places, the HUD config file and the show_fps
            // preference, and this branch writes the same value to both so they stay in step.
            OverlaySettings overlay = HudRenderer.loadHudConfig(activity);
            overlay.visible = value == 0;
            HudRenderer.saveHudConfig(activity, overlay);
            activity.prefs.edit().putBoolean("show_fps", overlay.visible).apply();
            return;
          case 5:
            activity.prefs.edit().putBoolean("auto_sprint", value == 0).apply();
            return;
          case 6:
            activity.prefs.edit().putBoolean("stick_fixed", value == 1).apply();
            return;
          case 7:
            activity.prefs.edit().putBoolean("controls_alt", value == 1).apply();
            return;
          case 8:
            activity.prefs.edit().putBoolean("tap_switch", value == 0).apply();
            return;
          case 9:
            activity.prefs.edit().putString("render_scale", LauncherActivity.renderScaleValues[value]).apply();
            activity.pageContainer.post(new LauncherMenuTask(activity, 2));
            return;
          case 10:
            activity.prefs.edit().putBoolean("stretch", value == 1).apply();
            return;
          case 11:
            activity.prefs.edit().putBoolean("nr_aa", value == 0).apply();
            return;
          case 12:
            activity.prefs.edit().putString("nr_sharpness", LauncherActivity.sharpnessValues[value]).apply();
            return;
          case 13:
            activity.prefs.edit().putBoolean("nr_fsr", value == 0).apply();
            return;
          case 14:
            activity.prefs.edit().putBoolean("nr_shadows", value == 0).apply();
            return;
          case 15:
            activity.prefs.edit().putString("nr_crowd", LauncherActivity.crowdValues[value]).apply();
            return;
          // Any action not matched above, including 16 or a negative value, writes the dynamic
          // resolution flag.
          default:
            activity.prefs.edit().putBoolean("nr_dynamic_res", value == 0).apply();
            return;
        }
    }
}
