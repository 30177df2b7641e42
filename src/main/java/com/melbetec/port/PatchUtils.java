/*
 * The patch and file helpers under the name their callers use: FileUtils holds them, and
 * PatchUtils hands on to it (as a subclass every static member of FileUtils is reached through
 * this name). Only the members named differently here are written out.
 */
package com.melbetec.port;

public abstract class PatchUtils extends FileUtils {
    /**
     * The engine's pad button bit for each slot of CONTROLLER_BUTTON_NAMES (a, b, x, y, shoulders,
     * triggers, back, start, sticks, d-pad, axes); -1 for the triggers and axes, which go as analog
     * values instead.
     */
    public static final int[] BUTTON_BIT_ORDER = {
            0, 1, 2, 3, 9, 10, -1, -1, 4, 6, 7, 8, 11, 12, 13, 14, -1, -1, -1, -1 };

    /** The screen shown when the app's package is not the original one, with the reason. */
    public static void showInvalidPatchScreen(LauncherActivity activity, String reason) {
        showModifiedApkScreen(activity, reason);
    }
}
