/*
 * Handles item clicks in the driver dialogs, and mode selects the behaviour. Mode 0 deletes an
 * installed driver from the DriverEntry list and clears the "gpu_driver" preference if that driver
 * was selected, then refreshes the page. Mode 1 treats entries as repository names: a listed
 * position starts a driver download, and the position just past the list opens a text prompt for a
 * repository, prefilled from "driver_repo". Any other mode treats entries as DriverRelease objects
 * and downloads the chosen one on a background thread, showing a busy dialog meanwhile.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public final class DriverDialogListener implements DialogInterface.OnClickListener {

    public final LauncherActivity activity;
    public final ArrayList entries;
    public final int mode;

    public DriverDialogListener(LauncherActivity activity, ArrayList entries, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entries = entries;
    }
    @Override
    public void onClick(DialogInterface dialog, int position) {
        switch (mode) {
            case 0:
                DriverEntry entry = (DriverEntry) entries.get(position);
                String id = entry.folderName;
                // Deletion runs only for a non-empty id with no slash and no leading dot. This
                // keeps the target a direct child of the drivers directory.
                if (id != null && !id.isEmpty() && !id.contains("/") && !id.startsWith("."))
                    PatchUtils.deleteRecursively(new File(PatchUtils.getDriversDir(activity), id));
                // If the deleted driver was the one selected, the preference is reset to an empty
                // string.
                if (entry.folderName.equals(activity.prefs.getString("gpu_driver", "")))
                    activity.prefs.edit().putString("gpu_driver", "").apply();
                Toast.makeText(activity, Localizer.translate("Driver removido."), Toast.LENGTH_SHORT).show();
                activity.refreshPage();
                break;
            case 1:
                // The list shows one more row than there are entries, and that extra last row
                // opens the repository prompt.
                if (position < entries.size()) {
                    activity.startDriverDownload((String) entries.get(position));
                } else {
                    EditText input = new EditText(activity);
                    input.setSingleLine(true);
                    input.setHint(Localizer.translate("dono/repositório"));
                    input.setText(activity.prefs.getString("driver_repo", ""));
                    input.setTextColor(0xFFF6F5F3);
                    FrameLayout box = new FrameLayout(activity);
                    // Padding of 20dp on each side and 8dp on top keeps the input off the dialog
                    // edges.
                    box.setPadding(activity.dpToPx(20f), activity.dpToPx(8f), activity.dpToPx(20f), 0);
                    box.addView(input);
                    activity.newDialogBuilder()
                        .setTitle(Localizer.translate("Repositório do GitHub"))
                        .setMessage(Localizer.translate("Releases com o .zip do driver (formato do AdrenoTools)."))
                        .setView(box)
                        .setPositiveButton(Localizer.translate("Ver releases"), new RepoDialogListener(activity, input, 0))
                        .setNegativeButton(Localizer.translate("Cancelar"), null)
                        .show();
                }
                break;
            default:
                DriverRelease release = (DriverRelease) entries.get(position);
                String message = Localizer.translate("Baixando ") + release.name + "\u2026";
                MessageView status = activity.makeLabel(message, 14f, 0xFFF6F5F3, false);
                AlertDialog progress = activity.showBusyDialog(Localizer.translate("Baixar driver"), status);
                // The download runs off the UI thread. The status label and busy dialog are passed
                // in so DialogTask, in kind 1, can update and close them.
                new Thread(new DialogTask(activity, release, status, progress, 1), "baixar-driver").start();
                break;
        }
    }
}
