/*
 * Dispatches one click to one of five actions chosen by the kind given at construction, casting
 * target and payload to the types that kind expects. Kind 1 re-lays out the controls editor at the
 * editor view's current size, clears the selection and moves the opacity bar to match. Kind 3 sets
 * the launcher's variant to 0 and runs a stored runnable. Kind 0 deletes a controller mapping,
 * saves the list and shows it again. Kind 2 dismisses a held dialog if there is one, then runs an
 * action. Any other kind opens a single-choice dialog of Localizer's language labels, with the
 * current language checked and the payload string passed on to LauncherDialogClickListener.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fifa17.port.R;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActionClickListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1: {
                ControlsEditorActivity activity = (ControlsEditorActivity) this.target;
                SeekBar bar = (SeekBar) this.payload;
                activity.layoutControls(activity.editorView.getWidth(), activity.editorView.getHeight());
                activity.selectedControl = null;
                // This inverts the opacity bar's mapping alpha = 0.2 + progress / 100, so alpha
                // 0.2 gives progress 0 and alpha 0.75 gives 55.
                bar.setProgress(Math.round((activity.alpha - 0.2f) * 100.0f));
                activity.editorView.invalidate();
                return;
            }
            case 3: {
                LauncherActivity activity = (LauncherActivity) this.target;
                Runnable[] dismiss = (Runnable[]) this.payload;
                activity.selectedVariant = 0;
                // Only element 0 of the array is read, so an empty array throws here.
                dismiss[0].run();
                return;
            }
            case 0: {
                ControllerMapActivity editor = (ControllerMapActivity) this.target;
                Slot slot = (Slot) this.payload;
                editor.mappings.remove(slot);
                // The list is saved after the removal, so the stored mappings match what
                // showMappingList then shows.
                PatchUtils.saveMappedControls(editor, editor.mappings);
                Toast.makeText(editor, Localizer.localize("Mapeamento apagado"), Toast.LENGTH_SHORT).show();
                editor.showMappingList();
                return;
            }
            case 2: {
                AlertDialog[] slotRef = (AlertDialog[]) this.target;
                Runnable action = (Runnable) this.payload;
                Typeface typeface = LauncherActivity.condensedTypeface;
                // Element 0 may be null, so it is checked before calling dismiss; the action runs
                // either way.
                if (slotRef[0] != null) {
                    slotRef[0].dismiss();
                }
                action.run();
                return;
            }
            default: {
                LauncherActivity activity = (LauncherActivity) this.target;
                String selected = (String) this.payload;
                new AlertDialog.Builder(activity, R.style.PesDialog)
                        .setSingleChoiceItems(Localizer.languageLabels, Localizer.languageIndex, new LauncherDialogClickListener(activity, selected, 1))
                        .show();
                return;
            }
        }
    }
}
