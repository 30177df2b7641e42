/*
 * Refreshes one HUD editor row from its value source. The label shows the localized title and the
 * value as a percent, and the bar shows where the value sits between min and max.
 */
package com.melbetec.port;

import android.widget.SeekBar;
import android.widget.TextView;

public final class HudProgressUpdater implements Runnable {
    public final HudValueSource hud;
    public final TextView label;
    public final String title;
    public final SeekBar bar;
    public final float min;
    public final float max;

    public HudProgressUpdater(HudValueSource hud, TextView label, String title, SeekBar bar, float min, float max) {
        this.hud = hud;
        this.label = label;
        this.title = title;
        this.bar = bar;
        this.min = min;
        this.max = max;
    }

    @Override
    public final void run() {
        float value = this.hud.getValue();
        this.label.setText(Localizer.localize(this.title) + ": " + Math.round(value * 100.0f) + "%");
        // Value 0.75 with min 0.5 and max 1.5 gives a label of 75% and progress 25. min must
        // differ from max for this division to give a usable number.
        this.bar.setProgress(Math.round((value - this.min) / (this.max - this.min) * 100.0f));
    }
}
