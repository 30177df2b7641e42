/*
 * On window focus gain, either resumes a pending APK install or fills the update code field from
 * the clipboard, using UpdateManager's static state. If resumeInstallOnFocus is set and an APK file
 * exists, it clears the flag and installs, but only once the launcher can request package
 * installs. Otherwise, when sameSource and installPending are set, updateState is 0 and the code
 * input exists, it clears sameSource and tries to paste a code. The clipboard is therefore read at
 * most once each time sameSource is set.
 */
package com.melbetec.port;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import java.util.Locale;

public final class ClipboardCodeWatcher implements ViewTreeObserver.OnWindowFocusChangeListener {
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (UpdateManager.resumeInstallOnFocus && UpdateManager.apkFile != null) {
                Context context = (LauncherActivity) UpdateManager.activityRef.get();
                // While install permission is missing, the flag stays set, so this check repeats
                // on every later focus gain.
                if (context != null && context.getPackageManager().canRequestPackageInstalls()) {
                    UpdateManager.resumeInstallOnFocus = false;
                    UpdateManager.installApk();
                }
            } else if (UpdateManager.sameSource && UpdateManager.installPending && UpdateManager.updateState == 0 && UpdateManager.codeInput != null) {
                UpdateManager.sameSource = false;
                Context context = (LauncherActivity) UpdateManager.activityRef.get();
                if (context != null && UpdateManager.codeInput != null) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
                        if (clipboard != null && clipboard.hasPrimaryClip()) {
                            ClipDescription description = clipboard.getPrimaryClipDescription();
                            if (description != null && (description.hasMimeType("text/plain") || description.hasMimeType("text/html"))) {
                                ClipData clip = clipboard.getPrimaryClip();
                                if (clip != null && clip.getItemCount() != 0) {
                                    // coerceToText lets an HTML clip yield text. Upper-casing and
                                    // removing everything except A-Z and 0-9 turns "ab23-cd45"
                                    // into "AB23CD45".
                                    String code = String.valueOf(clip.getItemAt(0).coerceToText(context)).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
                                    // The pattern accepts exactly eight characters and excludes I,
                                    // L, O, 0 and 1. Any other result is discarded and the field
                                    // is left unchanged.
                                    if (!code.matches("[ABCDEFGHJKMNPQRSTUVWXYZ2-9]{8}")) {
                                        code = null;
                                    }

                                    if (code != null) {
                                        // "AB23CD45" becomes "AB23-CD45"; codeText is set too, so
                                        // it matches the field.
                                        UpdateManager.codeText = code.substring(0, 4) + "-" + code.substring(4);
                                        UpdateManager.codeInput.setText(UpdateManager.codeText);
                                        EditText input = UpdateManager.codeInput;
                                        // The cursor is placed after the pasted code.
                                        input.setSelection(input.getText().length());
                                    }
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                    }
                }
            }
        }

    }
}
