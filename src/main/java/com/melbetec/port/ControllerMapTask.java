/*
 * Performs one step of the controller-mapping screen chosen by action: skip or undo the current
 * binding, close the screen, save the profile, restart mapping, or return to the list. Steps 0 and
 * 1 act only in mode 1, the mapping mode, and keep mappedCount as the index of the next binding to
 * set.
 */
package com.melbetec.port;

import android.widget.Toast;

/**
 * Runnable task used by the controller mapping flow.
 */
public final class ControllerMapTask implements Runnable {
    public final int action;

    public final ControllerMapActivity activity;

    public ControllerMapTask(ControllerMapActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void run() {
        int action = this.action;
        ControllerMapActivity activity = this.activity;

        switch (action) {
          case 0:
            if (activity.mode == 1) {
                // Skipping stores no binding for the current slot and moves on; mappedCount must
                // still be below elements.length or the write throws.
                activity.profile.elements[activity.mappedCount] = null;
                activity.mappedCount++;
                activity.showCurrentPrompt();
            }
            return;
          case 1:
            // At mappedCount 0 there is nothing to undo, so the step does nothing; otherwise it
            // moves back one slot and clears it, for example from 3 to 2, clearing elements[2].
            if (activity.mode == 1 && activity.mappedCount != 0) {
                activity.mappedCount--;
                activity.profile.elements[activity.mappedCount] = null;
                activity.showCurrentPrompt();
            }
            return;
          case 2:
            activity.finish();
            return;
          case 3:
            // Walking backwards lets remove(i) run without shifting entries that have not been
            // checked yet; every saved mapping with the same title is dropped so the new profile
            // replaces it instead of adding a duplicate.
            for (int i = activity.mappings.size() - 1; i >= 0; i--) {
                if (activity.mappings.get(i).title.equals(activity.profile.title)) {
                    activity.mappings.remove(i);
                }
            }

            activity.mappings.add(activity.profile);
            // The list is written to storage before the toast and the list view, so the shown list
            // matches the saved one.
            FileUtils.saveMappedControls(activity, activity.mappings);
            Toast.makeText(activity, Strings.get("Controle salvo"), Toast.LENGTH_SHORT).show();
            activity.showMappingList();
            return;
          case 4:
            activity.startMapping(activity.device);
            return;
          default:
            String[] labels = ControllerMapActivity.PROMPT_LABELS;
            activity.showMappingList();
            return;
        }
    }
}
