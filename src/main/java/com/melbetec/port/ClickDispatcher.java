/*
 * Handles a click by kind. Kind 0 flips one bit of the HUD editor's item mask, runs the chip
 * refresher stored in refreshChips[0] when there is one, and redraws the preview. Any other kind
 * shows launcher page index.
 */
package com.melbetec.port;

import android.app.Activity;
import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final int index;

    public ClickDispatcher(Activity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                HudEditorActivity editor = (HudEditorActivity) activity;
                // toggle the bit, never leaving the mask empty
                editor.settings.items ^= 1 << this.index;
                // For example, mask 4 with index 2 toggles to 0, which resets to 1, so bit 0
                // becomes the one left on.
                if (editor.settings.items == 0) {
                    editor.settings.items = 1;
                }
                if (editor.refreshChips[0] != null) {
                    editor.refreshChips[0].run();
                }
                editor.previewView.invalidate();
                return;
            default:
                LauncherActivity launcher = (LauncherActivity) activity;
                launcher.showPage(this.index);
                return;
        }
    }
}
