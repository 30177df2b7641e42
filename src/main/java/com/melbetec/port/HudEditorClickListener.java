/*
 * Handles three HUD editor buttons. Variant 0 replaces the settings with a new OverlaySettings,
 * runs the first change listener if one is set, and redraws. Variant 1 saves the HUD config,
 * stores the visible flag as "show_fps" in the "pes2018" preferences and confirms with a toast.
 * Any other variant finishes the editor.
 */
package com.melbetec.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

public final class HudEditorClickListener implements View.OnClickListener {
    public final int kind;
    public final HudEditorActivity activity;

    public HudEditorClickListener(HudEditorActivity activity, int variant) {
        this.kind = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                int hudId = HudEditorActivity.HUD_ID;
                // A new object replaces the old one, so code that reads activity.settings on each
                // call, such as HudValueSource, sees the new values.
                this.activity.settings = new OverlaySettings();

                Runnable listener = this.activity.changeListeners[0];
                if (listener != null) {
                    listener.run();
                }

                this.activity.overlayView.invalidate();
                break;
            }
            case 1: {
                HudRenderer.saveHudConfig(this.activity, this.activity.settings);
                SharedPreferences prefs = this.activity.getSharedPreferences("pes2018", Context.MODE_PRIVATE);
                // apply writes in the background, so the toast can appear before the write
                // completes.
                prefs.edit().putBoolean("show_fps", this.activity.settings.visible).apply();
                Toast.makeText(this.activity, Localizer.localize("HUD salvo"), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                int hudId = HudEditorActivity.HUD_ID;
                this.activity.finish();
            }
        }

    }
}
