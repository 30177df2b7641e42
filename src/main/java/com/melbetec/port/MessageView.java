/*
 * Text view that shrinks its font during measurement until the text fits the given width, line
 * limit and height. Each pass copies the current paint into a reused work paint at a trial size.
 * Single-line mode measures the text width, while other modes wrap the text with a StaticLayout.
 * The size drops step by step down to a floor, and the size that fits is then applied before
 * normal measuring. In auto mode, it also caps the number of lines to what the available height
 * can show.
 */
package com.melbetec.port;

import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * TextView que encolhe a fonte automaticamente para o texto caber no espaço disponível.
 *
 * Uso:
 *   - maxLines == 1: encolhe para a frase caber na LARGURA disponível numa linha;
 *     se nem no tamanho mínimo couber, fica no tamanho mínimo.
 *   - maxLines  > 1: quebra em no máx. N linhas e no máx. alturaDisponível.
 *   - maxLines == 0: auto; limita o número de linhas à altura disponível.
 */
public final class MessageView extends TextView {
    /** tamanho máximo desejado */
    public float maxTextSize = 0f;
    /** nº máximo de linhas (1 = uma linha só, forçando encolhimento; N>1 = bloco de N linhas; 0 = auto) */
    public int maxLinesMode;

    /**
     * Reused for every trial size, so the view's real paint is changed only once a size is chosen.
     */
    public final TextPaint workPaint = new TextPaint();

    public MessageView(LauncherActivity c) {
        super(c);
        // Passes the initial gravity through the override so the relative-direction flag is
        // stripped from the start.
        setGravity(getGravity()); // dispara o mascaramento via nosso override
    }

    /** Preserva a gravidade; só remove a flag de direção relativa (START/END). */
    @Override public final void setGravity(int gravity) {
        super.setGravity(gravity & ~Gravity.RELATIVE_LAYOUT_DIRECTION);
    }

    /**
     * Falls back to plain measuring when no maximum size is set or no width is imposed, since
     * there is nothing to fit against.
     */
    @Override public final void onMeasure(int wSpec, int hSpec) {
        if (maxTextSize <= 0 || View.MeasureSpec.getMode(wSpec) == View.MeasureSpec.UNSPECIFIED) {
            super.onMeasure(wSpec, hSpec);
            return;
        }
        int avail = View.MeasureSpec.getSize(wSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // The value -1 means the height is unconstrained, and the checks below then ignore it.
        int availH = (View.MeasureSpec.getMode(hSpec) == View.MeasureSpec.UNSPECIFIED)
                ? -1 : View.MeasureSpec.getSize(hSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (avail <= 0) { super.onMeasure(wSpec, hSpec); return; }

        CharSequence text = getText();
        float size = maxTextSize;
        // Example: with maxTextSize 40 the floor is 22 in single-line mode and 30 otherwise, and
        // each step shrinks the size by 1.2.
        float floor = maxTextSize * (maxLinesMode == 1 ? 0.55f : 0.75f); // piso: não encolhe demais
        StaticLayout laid = null;

        while (true) {
            if (size < floor) size = floor;
            workPaint.set(getPaint());          // manter a typeface/estilo já configurados
            workPaint.setTextSize(size);

            boolean fits;
            if (maxLinesMode == 1) {
                // uma linha só: mede a largura direto.
                float w = workPaint.measureText(text, 0, text.length());
                // Reaching the floor counts as a fit, which guarantees the loop ends.
                fits = w <= avail || size <= floor;
            } else {
                // multi-linha: quebra no wrap e confere nº de linhas e altura.
                laid = StaticLayout.Builder.obtain(text, 0, text.length(), workPaint, avail)
                        .setIncludePad(getIncludeFontPadding())
                        .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                        .setBreakStrategy(getBreakStrategy())
                        .setHyphenationFrequency(getHyphenationFrequency())
                        .build();
                boolean okLines = maxLinesMode <= 0 || laid.getLineCount() <= maxLinesMode;
                boolean okH = availH <= 0 || laid.getHeight() <= availH;
                fits = (okLines && okH) || size <= floor;
            }

            if (fits) {
                // Skips changes of 0.25 px or less, since setTextSize triggers a new layout.
                if (Math.abs(size - getTextSize()) > 0.25f) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                if (maxLinesMode == 0 && laid != null && availH > 0) {
                    // auto: limita as linhas à ALTURA disponível via setMaxLines.
                    int fullLines = laid.getLineForVertical(availH)
                            + (laid.getLineBottom(laid.getLineForVertical(availH)) <= availH ? 1 : 0);
                    int linesFit = Math.max(1, fullLines);
                    // Integer.MAX_VALUE removes the line limit again when the whole text fits.
                    if (laid.getHeight() <= availH) linesFit = Integer.MAX_VALUE; // cabe sem limite
                    if (getMaxLines() != linesFit) setMaxLines(linesFit);
                }
                break;
            }
            // não coube: encolhe e tenta de novo
            size -= Math.max(0.5f, maxTextSize * 0.03f);
        }

        // Measures with the chosen size and line limit already applied.
        super.onMeasure(wSpec, hSpec);
    }
}
