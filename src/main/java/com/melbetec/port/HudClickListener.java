/*
 * The constructor used fixes the kind and what data holds. Kind 0 holds a HUD value source and an
 * option index. Kind 1 holds an arrow button and an index. Kind 0 sets one flag on the HUD
 * editor's live settings from the index, runs the editor's first change listener if one is set,
 * and redraws the overlay. Kind 1 passes the index, button and clicked view to
 * PesActivity.onArrowClick.
 */
package com.melbetec.port;

import android.app.Activity;
import android.view.View;

/**
 * Click handler for HUD editor option buttons (kind 0) and PesActivity buttons (kind 1).
 */
public final class HudClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object data;
    public final int index;

    public HudClickListener(PesActivity activity, int direction, ArrowButton data) {
        this.kind = 1;
        this.activity = activity;
        this.index = direction;
        this.data = data;
    }

    public HudClickListener(HudEditorActivity activity, HudValueSource source, int optionIndex) {
        this.kind = 0;
        this.activity = activity;
        this.data = source;
        this.index = optionIndex;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                HudEditorActivity editor = (HudEditorActivity) this.activity;
                HudValueSource source = (HudValueSource) this.data;
                int hudId = HudEditorActivity.HUD_ID;
                switch (source.mode) {
                    case 0:
                        // A mode 0 source drives visibility, which is on when the index is 0. Any
                        // other mode drives the lock, which is on when the index is 1, so index 0
                        // on a mode 2 source unlocks.
                        source.activity.settings.visible = this.index == 0;
                        break;
                    default:
                        source.activity.settings.locked = this.index == 1;
                }

                Runnable listener = editor.changeListeners[0];
                if (listener != null) {
                    listener.run();
                }

                editor.overlayView.invalidate();
                break;
            }
            default:
                PesActivity.onArrowClick((PesActivity) this.activity, this.index, (ArrowButton) this.data, view);
        }

    }
}
