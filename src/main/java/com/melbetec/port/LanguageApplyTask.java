/*
 * Closes the launcher's language picker, then either applies a chosen language or forgets the
 * saved one. After either path it posts ActivityAction(27) on the page container so the page can
 * redraw with the new language.
 */
package com.melbetec.port;

import android.content.Context;

import java.util.Arrays;

/**
 * Applies the language picked in the launcher; a negative index clears the saved choice.
 */
public final class LanguageApplyTask implements Runnable {
    public final LauncherActivity activity;
    public final int languageIndex;

    public LanguageApplyTask(LauncherActivity activity, int languageIndex) {
        this.activity = activity;
        this.languageIndex = languageIndex;
    }

    @Override public final void run() {
        LauncherActivity activity = this.activity;
        activity.hideLanguagePicker();

        int languageIndex = this.languageIndex;
        // A negative index removes the saved language key and points Localizer.languageIndex at the
        // entry for Strings.currentLanguage(); when that language is not in the list, indexOf
        // returns -1 and Math.max makes it 0.
        if (languageIndex < 0) {
            activity.getSharedPreferences("pes2018", Context.MODE_PRIVATE).edit().remove("language").apply();
            Localizer.languageIndex = Math.max(0, Arrays.asList(Strings.LANGUAGES).indexOf(Strings.currentLanguage()));
        } else {
            Strings.apply(activity, languageIndex);
        }

        activity.pageContainer.post(new ActivityAction(activity, 27));
    }
}
