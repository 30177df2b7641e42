/*
 * Acts on a choice from the launcher's background dialog by its list position. Position 3 toggles
 * background sound, saves it as "bg_sound", updates a running player and refreshes the page.
 * Position 1 opens the system document picker for a video, with request code 3. Any other position
 * saves "bg_mode" and reloads the background.
 */
package com.melbetec.port;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;

public final class BackgroundDialogClickListener implements DialogInterface.OnClickListener {
    public final LauncherActivity activity;
    public final boolean soundOn;

    public BackgroundDialogClickListener(LauncherActivity activity, boolean soundOn) {
        this.activity = activity;
        this.soundOn = soundOn;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LauncherActivity activity = this.activity;
        if (which == 3) {
            SharedPreferences.Editor editor = activity.prefs.edit();
            // The toggle is based on soundOn as captured when this listener was built, not on a
            // fresh read of the preferences.
            boolean enableSound = !this.soundOn;
            editor.putBoolean("bg_sound", enableSound).apply();
            BackgroundPlayer player = activity.backgroundVideo;
            if (player != null) {
                player.setSoundEnabled(enableSound);
            }

            activity.refreshPage();
        } else if (which == 1) {
            Typeface typeface = LauncherActivity.condensedTypeface;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("video/*");
            activity.startActivityForResult(intent, 3);
        } else {
            // Position 0 saves "default", and any other remaining position, such as 2, saves
            // "none".
            activity.prefs.edit().putString("bg_mode", which == 0 ? "default" : "none").apply();
            activity.reloadBackground();
        }

    }
}
