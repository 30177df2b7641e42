/*
 * Robolectric tests of the app's translation layer: the launcher's language picker, the saved
 * language choice, translated error texts, and a scan checking that every text of the started
 * screens has an English row. Each test sets the JVM default locale to act as the phone's
 * language, and restorePhoneLanguage puts back the locale captured when the test instance was
 * made. The saved choice is stored under the key language in the launcher's preferences and takes
 * priority over the default locale until it is removed. Translation rows are arrays whose index 0
 * holds the Portuguese text and index 1 the English one, which is how shown reads them.
 */
package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * Captured per test instance, and JUnit makes a new instance for each test, so every test
     * restores the locale it started with.
     */
    private final Locale phone = Locale.getDefault();

    @After
    public void restorePhoneLanguage() {
        // Locale.setDefault changes the whole JVM, so without this a test's locale would leak into
        // the tests that run after it.
        Locale.setDefault(phone);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pes2018", Context.MODE_PRIVATE);
    }

    private static LauncherActivity launcher() {
        // Each call builds a fresh launcher, which reads the saved choice again; the tests use
        // this to check that a choice survives a restart.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Taps the launcher view that reads text (the language picker's rows). */
    private static void tap(LauncherActivity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing reads " + text, view);
        view.performClick();
        // Lets work posted by the click run before the caller checks the texts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for a clickable TextView whose trimmed text ends with the given text. A
     * row with leading marks still matches, while a plain label with the same text is skipped.
     * Returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().endsWith(text)
                && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The language button's picker switches every text shown, and the choice survives a restart. */
    @Test
    public void pickingALanguageChangesTheShownTexts() {
        // With pt-BR as the phone language and no saved choice, the launcher must start in
        // Portuguese.
        Locale.setDefault(new Locale("pt", "BR"));
        LauncherActivity activity = launcher();
        assertEquals("Jogo", activity.gameTab.getText().toString());
        activity.languageButton.performClick();
        // English is picked from the picker the language button opened, and the tabs already on
        // screen must change without the activity being rebuilt.
        tap(activity, "English");
        assertEquals("Game", activity.gameTab.getText().toString());
        assertEquals("Settings", activity.settingsTab.getText().toString());
        assertEquals("Tools", activity.toolsTab.getText().toString());
        assertEquals("en", prefs().getString("language", null));
        // A new launcher built after the pick must show English, taken from the saved choice.
        assertEquals("Game", launcher().gameTab.getText().toString());
    }

    /** "Phone language" forgets the saved choice and shows the phone's language again. */
    @Test
    public void phoneLanguageClearsTheSavedChoice() {
        Locale.setDefault(new Locale("es", "ES"));
        // A saved choice of en must win over the Spanish phone locale.
        prefs().edit().putString("language", "en").commit();
        LauncherActivity activity = launcher();
        assertEquals("Game", activity.gameTab.getText().toString());
        activity.languageButton.performClick();
        tap(activity, "Phone language");
        // The key must be removed rather than overwritten, and the open launcher must fall back to
        // the phone's Spanish.
        assertFalse(prefs().contains("language"));
        assertEquals("Juego", activity.gameTab.getText().toString());
    }

    /** describe gives an error's own text in the chosen language, looking past a plain wrapper. */
    @Test
    public void describeTranslatesAnErrorsText() {
        // Language index 1 selects the same English column that shown reads.
        Localizer.setLanguage(RuntimeEnvironment.getApplication(), 1);
        // The Portuguese message sits in the cause, so describe has to look past the IOException
        // that only wraps it.
        IOException wrapped = new IOException(new FileNotFoundException("não deu para abrir o arquivo."));
        assertEquals("could not open the file.", Strings.describe(wrapped));
        // An exception with no message must be described by its simple class name.
        assertEquals("NullPointerException", Localizer.messageOf(new NullPointerException()));
    }

    /**
     * With English chosen, every text that the launcher's pages, menus, install overlay and the HUD
     * editor pass to the translator has its row, and none is shown untranslated.
     */
    @Test
    public void everyTextOfTheStartedScreensIsShownInEnglish() {
        Locale.setDefault(Locale.ENGLISH);
        // init loads the table for the English default. The plain table is kept in rows and put
        // back before the assertions, so a failing check does not leave the recording table in
        // place.
        Localizer.init(RuntimeEnvironment.getApplication());
        HashMap<String, String[]> rows = Localizer.table;
        // A text already translated may be passed again; the HUD's item names stay Portuguese, as named.
        Set<Object> known = new HashSet<>(Arrays.asList(HudRenderer.HUD_LABELS_PT));
        rows.values().forEach(row -> known.addAll(Arrays.asList(row)));
        // TreeSet keeps the collected texts sorted, so a failure lists them in a stable order.
        Set<Object> missing = new TreeSet<>();
        // Only texts containing a run of four or more letters count, so numbers, units and short
        // codes passed without a row are ignored.
        Pattern word = Pattern.compile("\\p{L}{4,}");
        // Swaps in a copy of the table whose get records each lookup that finds no row, is not an
        // already known text and passes the letter test; every lookup still returns the same row
        // as before.
        Localizer.table = new HashMap<String, String[]>(rows) {
            @Override
            public String[] get(Object text) {
                String[] row = super.get(text);
                if (row == null && !known.contains(text) && word.matcher(text.toString()).find()) {
                    missing.add(text);
                }
                return row;
            }
        };
        LauncherActivity activity = launcher();
        Set<String> untranslated = new TreeSet<>();
        shown(activity.getWindow().getDecorView(), rows, untranslated);
        // Each page from 0 to 4 is shown and then scanned.
        for (int page = 0; page <= 4; page++) {
            activity.showPage(page);
            shown(activity.getWindow().getDecorView(), rows, untranslated);
        }
        // The tools menu, import options and patches dialog are opened so their texts pass through
        // the recording table, but only the last dialog's views are scanned for untranslated
        // texts.
        activity.showToolsMenu();
        activity.showImportOptions();
        activity.showPatchesDialog();
        shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows, untranslated);
        // The HUD editor is built fresh so its texts also pass through the recording table.
        shown(Robolectric.buildActivity(HudEditorActivity.class).setup().get().getWindow().getDecorView(), rows, untranslated);
        Localizer.table = rows;
        // Both sets must be empty: no Portuguese text was passed without a row, and none is left
        // showing.
        assertEquals("[]", missing.toString());
        assertEquals("[]", untranslated.toString());
    }

    /** Collects the shown texts that are Portuguese keys with another English text. */
    private static void shown(View view, HashMap<String, String[]> rows, Set<String> untranslated) {
        // A shown text that is itself a key was never translated; rows whose two columns are equal
        // read the same in both languages and are skipped.
        if (view instanceof TextView) {
            String[] row = rows.get(((TextView) view).getText().toString());
            if (row != null && !row[1].equals(row[0])) {
                untranslated.add(row[0]);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), rows, untranslated);
            }
        }
    }
}
