/*
 * HUD editor: a full-screen preview (HudEditorView) of the overlay with a panel on top. The panel
 * picks the shown items (item-mask chips), turns the HUD on or off, locks it, sets its scale
 * and opacity, and saves, resets or closes. The preview is dragged to place the HUD. settings is
 * the config being edited, loaded from hud.txt; the listeners write into it and then run
 * changeListeners[0] (rows and bars) or refreshChips[0] (chips), and redraw the preview.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class HudEditorActivity extends Activity {
    public static final int HUD_ID = 0;
    public static int editMode = 0;

    public OverlaySettings settings;
    /**
     * One preview view under three names used by the listeners.
     */
    public HudEditorView previewView;
    public HudEditorView preview;
    public HudEditorView overlayView;
    public final Runnable[] refreshChips = new Runnable[1];
    public final Runnable[] changeListeners = new Runnable[1];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localizer.init(this);
        settings = HudRenderer.loadHudConfig(this);
        FrameLayout root = new FrameLayout(this);
        previewView = new HudEditorView(this, this);
        preview = previewView;
        overlayView = previewView;
        root.addView(previewView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14.0f), dp(10.0f), dp(14.0f), dp(14.0f));
        panel.addView(createLabel(Localizer.localize("Arraste o HUD para posicionar."), 13.0f));

        // Items: one chip per HUD key; ClickDispatcher flips its bit, UiUpdateTask recolours it.
        panel.addView(createLabel(Localizer.localize("Itens"), 12.0f));
        LinearLayout chips = new LinearLayout(this);
        Runnable chipRefresh = null;
        for (int i = HudRenderer.HUD_LABELS_PT.length - 1; i >= 0; i--) {
            TextView chip = createButton(-13159376, HudRenderer.HUD_LABELS_PT[i]);
            chip.setTextSize(11.0f);
            chip.setOnClickListener(new ClickDispatcher(this, i, 0));
            chips.addView(chip, 0);
            Runnable one = new UiUpdateTask(this, i, chip, 0);
            chipRefresh = chipRefresh == null ? one : new UiTask(one, chipRefresh, 4);
        }
        refreshChips[0] = chipRefresh;
        panel.addView(chips, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Mode 0 drives visibility, mode 3 the lock; UpdateTask(1) highlights the chosen button.
        Runnable visibleRow = addChoiceRow(panel, new HudValueSource(this, 0), "HUD", "LIGADO", "DESLIGADO");
        Runnable lockRow = addChoiceRow(panel, new HudValueSource(this, 3), "Posição", "LIVRE", "TRAVADO");
        Runnable scaleRow = addSlider(panel, new HudValueSource(this, 1), "Tamanho", 0.5f, 2.0f);
        Runnable alphaRow = addSlider(panel, new HudValueSource(this, 2), "Opacidade", 0.2f, 1.0f);
        changeListeners[0] = new UiTask(new UiTask(visibleRow, lockRow, 4), new UiTask(new UiTask(scaleRow, alphaRow, 4), chipRefresh, 4), 4);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setBaselineAligned(false);
        TextView resetBtn = createButton(-10855846, Localizer.localize("PADRÃO"));
        resetBtn.setOnClickListener(new HudEditorClickListener(this, 0));
        TextView saveBtn = createButton(-14869478, Localizer.localize("SALVAR"));
        saveBtn.setOnClickListener(new HudEditorClickListener(this, 1));
        TextView backBtn = createButton(-997114, Localizer.localize("VOLTAR"));
        backBtn.setOnClickListener(new HudEditorClickListener(this, 2));
        buttons.addView(resetBtn);
        buttons.addView(saveBtn);
        buttons.addView(backBtn);
        panel.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackground(LauncherActivity.makeRoundedBox(-231723478, 1308285496, dp(1.5f), dp(10.0f)));
        scrollView.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dp(360.0f), WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        panelParams.setMargins(0, dp(12.0f), dp(12.0f), dp(12.0f));
        root.addView(scrollView, panelParams);
        setContentView(root);
        changeListeners[0].run();
    }

    // Two buttons for a flag source: index 0 and 1 go to HudClickListener; returns the highlighter.
    public final Runnable addChoiceRow(LinearLayout panel, HudValueSource source, String title, String first, String second) {
        panel.addView(createLabel(Localizer.localize(title), 12.0f));
        LinearLayout row = new LinearLayout(this);
        row.setBaselineAligned(false);
        TextView[] options = { createButton(-13159376, first), createButton(-13159376, second) };
        for (int i = 0; i < options.length; i++) {
            options[i].setOnClickListener(new HudClickListener(this, source, i));
            row.addView(options[i]);
        }
        panel.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new UpdateTask(this, options, source, 1);
    }

    // A labelled bar from min to max; returns the updater that puts bar and label at the value.
    public final Runnable addSlider(LinearLayout panel, HudValueSource source, String title, float min, float max) {
        TextView label = createLabel(title, 12.0f);
        panel.addView(label);
        SeekBar bar = new SeekBar(this);
        bar.setMax(100);
        bar.setOnSeekBarChangeListener(new HudSliderListener(this, source, min, max, label, title, source));
        panel.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new HudProgressUpdater(source, label, title, bar, min, max);
    }

    public final TextView createLabel(String text, float size) {
        TextView tv = new TextView(this);
        tv.setText(Localizer.localize(text));
        tv.setTextSize(size);
        tv.setTextColor(-592397);
        tv.setPadding(0, dp(4.0f), 0, dp(2.0f));
        return tv;
    }

    public final TextView createButton(int bgColor, String label) {
        TextView btn = new TextView(this);
        btn.setText(Localizer.localize(label));
        btn.setTextSize(13.0f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(bgColor == -997114 ? -14869478 : -1);
        btn.setGravity(Gravity.CENTER);
        btn.setMaxLines(1);
        btn.setBackground(LauncherActivity.makeRoundedBox(bgColor, 0, 0, dp(16.0f)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36.0f), 1.0f);
        params.setMargins(dp(3.0f), dp(6.0f), dp(3.0f), 0);
        btn.setLayoutParams(params);
        return btn;
    }

    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final int dpToPx(float value) {
        return dp(value);
    }
}
