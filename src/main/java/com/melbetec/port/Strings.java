/*
 * The translator's other name: every member hands on to Localizer, which holds the texts and the
 * chosen language.
 */
package com.melbetec.port;

import android.content.Context;

/**
 * Only static members and a private constructor, so Strings is never instantiated and every call
 * forwards to Localizer.
 */
public final class Strings {
    /**
     * Bound once when Strings is loaded; the arrays are Localizer's own array objects, so a later
     * reassignment of Localizer's fields is not seen here.
     */
    public static final String[] LANGUAGES = Localizer.languageCodes;
    /**
     * languageNames and languageLabels both refer to Localizer.languageLabels.
     */
    public static final String[] languageNames = Localizer.languageLabels;
    public static final String[] languageLabels = Localizer.languageLabels;

    private Strings() {
    }

    /**
     * tr, translate, localize, get and forDisplay return the same Localizer.localize result for
     * the same text.
     */
    public static String tr(String text) {
        return Localizer.localize(text);
    }

    public static String translate(String text) {
        return Localizer.localize(text);
    }

    public static String localize(String text) {
        return Localizer.localize(text);
    }

    public static String get(String text) {
        return Localizer.localize(text);
    }

    public static String forDisplay(String text) {
        return Localizer.localize(text);
    }

    public static String describe(Throwable error) {
        return Localizer.describe(error);
    }

    public static String describeError(Throwable error) {
        return Localizer.describe(error);
    }

    /** The phone's language code. */
    public static String currentLanguage() {
        return Localizer.phoneLanguage();
    }

    /**
     * index goes to Localizer.setLanguage unchecked here.
     */
    public static void apply(Context context, int index) {
        Localizer.setLanguage(context, index);
    }
}
