/*
 * Handles dialog clicks in one of two modes. Mode 0 treats payload as a DriverEntry and selects it.
 * Any other mode treats payload as an APK name and which as a language index.
 */
package com.melbetec.port;

import android.content.DialogInterface;

public final class LauncherDialogClickListener implements DialogInterface.OnClickListener {

    public final LauncherActivity activity;
    public final Object payload;
    public final int mode;
    public LauncherDialogClickListener(LauncherActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                DriverEntry driver = (DriverEntry) payload;
                activity.selectDriver(driver);
                break;
            default:
                String apkName = (String) payload;
                // The dialog is dismissed on every click. The language is changed and the
                // invalid-patch screen is shown again only when a different language is picked.
                dialog.dismiss();
                if (which != Localizer.languageIndex) {
                    Localizer.setLanguage(activity, which);
                    PatchUtils.showInvalidPatchScreen(activity, apkName);
                }
                break;
        }
    }
}
