/*
 * Turns seek bar moves in the controls editor into a value and redraws. Variant 0 sets the
 * selected control's scale to 0.5 + progress / 100, and any other variant sets the editor opacity
 * to 0.2 + progress / 100. Only changes made by the user count, so setProgress calls from code,
 * such as the reset in ActionClickListener, write nothing back.
 */
package com.melbetec.port;

import android.widget.SeekBar;

public final class ControlsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final ControlsEditorActivity activity;

    public ControlsSeekBarListener(ControlsEditorActivity activity, int variant) {
        this.kind = variant;
        this.activity = activity;
    }

    private final void onSeekStart(SeekBar seekBar) {
    }

    private final void onSeekStop(SeekBar seekBar) {
    }

    private final void onSeekChange(SeekBar seekBar) {
    }

    private final void onSeekEnd(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            case 0:
                if (fromUser && this.activity.selectedControl != null) {
                    // Progress 50 gives scale 1.0; with no control selected, the move is ignored.
                    this.activity.selectedControl.scale = 0.5f + (float) progress / 100.0f;
                    this.activity.editorView.invalidate();
                }
                break;
            default:
                if (fromUser) {
                    this.activity.alpha = 0.2f + (float) progress / 100.0f;
                    this.activity.editorView.invalidate();
                }
        }

    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            default:
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            default:
        }
    }
}
