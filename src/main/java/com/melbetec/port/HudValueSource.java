/*
 * Reads one number from the HUD editor's current settings: mode 2 gives the alpha, and every other
 * mode gives the scale. The value is read on each call, so a replaced settings object is picked
 * up.
 */
package com.melbetec.port;

public final class HudValueSource {
    public final int mode;
    public final HudEditorActivity activity;
    /** The same mode and editor under the names HudSliderListener reads. */
    public final int valueIndex;
    public final HudEditorActivity editor;

    public HudValueSource(HudEditorActivity activity, int id) {
        this.mode = id;
        this.activity = activity;
        this.valueIndex = id;
        this.editor = activity;
    }

    public float getValue() {
        switch (this.mode) {
            case 2:
                return activity.settings.alpha;
            default:
                return activity.settings.scale;
        }
    }
}
