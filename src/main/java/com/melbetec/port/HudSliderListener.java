/*
 * Turns a user's drag on a SeekBar into one HUD setting. The progress is mapped linearly onto
 * minValue..maxValue and stored into the config's scale or alpha, chosen by binding.valueIndex.
 * The label is then rebuilt and the editor's preview is invalidated so it redraws with the new
 * value.
 */
package com.melbetec.port;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * SeekBar de um ajuste do HUD no editor. Grava o novo valor na configuracao,
 * atualiza o rotulo acima do controle e pede para a previa refazer o desenho.
 */
public final class HudSliderListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Used only to reach the preview for invalidation; the value itself is written through
     * binding.editor.settings.
     */
    public final HudEditorActivity editor;

    /**
     * Campo alvo: 1 -> escala; qualquer outro valor -> transparencia.
     */
    public final HudValueSource binding;

    /**
     * Valor gravado com a SeekBar no inicio.
     */
    public final float minValue;

    /**
     * Valor gravado com a SeekBar no fim.
     */
    public final float maxValue;

    /**
     * Rotulo do controle, reescrito a cada ajuste com o valor atual em porcentagem.
     */
    public final TextView valueLabel;

    /**
     * Nome do ajuste, mostrado antes do valor no rotulo.
     */
    public final String labelText;

    /**
     * Fonte do valor atual mostrado no rotulo.
     */
    public final HudValueSource valueProvider;

    public HudSliderListener(HudEditorActivity editor, HudValueSource binding, float minValue, float maxValue,
                      TextView valueLabel, String labelText, HudValueSource valueProvider) {
        this.editor = editor;
        this.binding = binding;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.valueLabel = valueLabel;
        this.labelText = labelText;
        this.valueProvider = valueProvider;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Progress set from code is ignored, so placing the slider at its starting position does
        // not overwrite the config.
        if (!fromUser) {
            return;
        }
        // Linear map of progress/100: with minValue 0.5, maxValue 1.5 and progress 25, value = 0.5
        // + 1.0 × 0.25 = 0.75.
        float value = minValue + (maxValue - minValue) * progress / 100f;
        switch (binding.valueIndex) {
            case 1:
                binding.editor.settings.scale = value;
                break;
            default:
                binding.editor.settings.alpha = value;
                break;
        }
        // Built after the store, from valueProvider rather than from value, as a rounded percent:
        // 0.753 shows as "75%".
        valueLabel.setText(Strings.localize(labelText) + ": "
                + Math.round(valueProvider.getValue() * 100f) + "%");
        editor.preview.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
