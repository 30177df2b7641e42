/*
 * The app's translator. The texts in the code are Portuguese and are the keys; the translations
 * ship in assets/translations.json, one row per text in languageCodes order (index 0 is the
 * Portuguese key itself). The choice is saved under "language" in the "pes2018" preferences;
 * without it the phone's language is used when it is listed, else Portuguese.
 */
package com.melbetec.port;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public final class Localizer {
    public static final String[] languageCodes = {"pt", "en", "es"};
    public static final String[] languageLabels = {"Português", "English", "Español"};
    /** Index into languageCodes of the language texts are shown in. */
    public static int languageIndex;
    public static HashMap<String, String[]> table;

    private Localizer() {
    }

    /** Loads the translations once and picks the saved language, or the phone's. */
    public static void init(Context context) {
        if (table == null) {
            table = load(context);
        }
        String saved = context.getSharedPreferences("pes2018", Context.MODE_PRIVATE).getString("language", null);
        int index = saved == null ? -1 : indexOf(saved);
        languageIndex = index >= 0 ? index : Math.max(0, indexOf(phoneLanguage()));
    }

    /** Switches to languageCodes[index] and saves the choice. */
    public static void setLanguage(Context context, int index) {
        context.getSharedPreferences("pes2018", Context.MODE_PRIVATE).edit().putString("language", languageCodes[index]).apply();
        init(context);
    }

    /** The phone's language code, e.g. "pt". */
    public static String phoneLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int indexOf(String code) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /** The text in the current language; the Portuguese key itself when it has no translation. */
    public static String localize(String text) {
        String[] row = table == null || text == null ? null : table.get(text);
        if (row == null || languageIndex >= row.length || row[languageIndex].isEmpty()) {
            return text;
        }
        return row[languageIndex];
    }

    public static String translate(String text) {
        return localize(text);
    }

    /** A readable text for an error: its message, else its cause's, else its kind. */
    public static String describe(Throwable error) {
        for (Throwable e = error; e != null; e = e.getCause()) {
            String message = e.getMessage();
            // a wrapper's default message is only its cause's toString(): the cause says it better
            boolean wrapper = e.getCause() != null && e.getCause().toString().equals(message);
            if (message != null && !message.trim().isEmpty() && !wrapper) {
                return localize(message);
            }
        }
        return error == null ? "" : error.getClass().getSimpleName();
    }

    public static String describeError(Throwable error) {
        return describe(error);
    }

    public static String messageOf(Throwable error) {
        return describe(error);
    }

    static HashMap<String, String[]> load(Context context) {
        HashMap<String, String[]> result = new HashMap<>();
        try (InputStream input = context.getAssets().open("translations.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            JSONArray rows = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                String[] texts = new String[row.length()];
                for (int j = 0; j < texts.length; j++) {
                    texts[j] = row.getString(j);
                }
                result.put(texts[0], texts);
            }
        } catch (Exception error) {
            android.util.Log.e("PES2018", "translations.json", error);
        }
        return result;
    }
}
