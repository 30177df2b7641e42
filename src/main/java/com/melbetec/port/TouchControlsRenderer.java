/*
 * Loads and draws the on-screen touch controls: round face buttons, wide bar buttons, and an
 * analog stick with its knob. The constructor resolves one drawable per slot in a 19-slot table
 * and may swap the label rows of slots 1 and 2 based on the "controls_alt" preference. When the
 * language index is not 0, or those labels were swapped, labelled slots switch to a "_plain"
 * bitmap so translated text can be drawn over it. The draw methods share a single text paint,
 * which setupText configures and drawFittedText sizes. Its shadow is cleared after each labelled
 * draw.
 */
package com.melbetec.port;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;

public final class TouchControlsRenderer {

    /**
     * The index is the button slot. A null name means the slot has no bitmap, and drawButton skips
     * it.
     */
    public static final String[] touchNames = {
        "touch_a", "touch_b", "touch_x", "touch_y", "touch_pill",
        "touch_lt", "touch_rb", "touch_rt", null, null,
        "touch_start", "touch_back", "touch_menu", null, null,
        null, "touch_tactic", null, null };

    /**
     * Only non-wide slots read this table. For example, slot 0 with a scaled half-width of 50 gets
     * a square half-size of 50 / 0.7676, about 65.1.
     */
    public static final float[] aspectRatios = {
        0.7676f, 0.7403f, 0.7318f, 0.7333f, 0f,
        0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0.9286f };

    /**
     * Each row holds three entries: [0] is a small title at the left of a wide button, [1] is the
     * main label, and [2] is a secondary label shown below a divider on round buttons. Labels [1]
     * and [2] are translated and uppercased when drawn. Slots with a null row never get text.
     */
    public static final String[][] defaultLabels = new String[19][];

    static {
        defaultLabels[0] = new String[]{null, "PASSE", null};
        defaultLabels[1] = new String[]{null, "CHUTAR", "BOTE"};
        defaultLabels[2] = new String[]{null, "CRUZAMENTO", "Carrinho"};
        defaultLabels[3] = new String[]{null, "ENFIADA", null};
        defaultLabels[5] = new String[]{null, "PROTE\u00c7\u00c3O", null};
        defaultLabels[6] = new String[]{null, "2\u00ba MARCADOR", null};
        defaultLabels[7] = new String[]{null, "CORRER", null};
        defaultLabels[16] = new String[]{null, "T\u00c1TICA", null};
        defaultLabels[4] = new String[]{"LB", "TROCAR", null};
    }

    /**
     * clone copies only the outer array. Swapping rows in the constructor therefore leaves
     * defaultLabels unchanged, while the row arrays themselves stay shared.
     */
    public final String[][] labelTable = defaultLabels.clone();
    public final Bitmap[] bitmaps = new Bitmap[19];
    /**
     * A true value means label text is drawn over the bitmap. It is set for touch_pill and for slots
     * that switched to their "_plain" bitmap.
     */
    public final boolean[] drawsLabel = new boolean[19];
    public final Bitmap stickBitmap;
    public final Bitmap knobBitmap;
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Typeface boldTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    public final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.ITALIC);
    public final Locale locale;

    public TouchControlsRenderer(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        boolean fallback = Localizer.languageIndex != 0;
        // This locale is used to uppercase translated labels, so letters such as the cedilla case
        // correctly for the chosen language.
        this.locale = new Locale(Localizer.languageCodes[Localizer.languageIndex]);
        boolean swap = context.getSharedPreferences("pes2018", Context.MODE_PRIVATE).getBoolean("controls_alt", false);
        if (swap) {
            this.labelTable[1] = defaultLabels[2];
            this.labelTable[2] = defaultLabels[1];
        }
        for (int i = 0; i < 19; i++) {
            String resourceName = TouchControlsRenderer.touchNames[i];
            if (resourceName != null) {
                this.bitmaps[i] = decodeBitmap(resources,
                        resources.getIdentifier(resourceName, "drawable", packageName));
                this.drawsLabel[i] = "touch_pill".equals(TouchControlsRenderer.touchNames[i]);
                // Labelled buttons switch to the "_plain" bitmap and get their text drawn on top.
                boolean swappedLabelled = swap && (i == 1 || i == 2);
                // This applies only to labelled slots whose text is not already drawn. If the
                // "_plain" drawable is missing, the original bitmap stays and no text is drawn for
                // that slot.
                if ((fallback || swappedLabelled) && this.labelTable[i] != null && !this.drawsLabel[i]) {
                    Bitmap plain = decodeBitmap(resources,
                            resources.getIdentifier(TouchControlsRenderer.touchNames[i] + "_plain", "drawable", packageName));
                    if (plain != null) {
                        this.bitmaps[i] = plain;
                        this.drawsLabel[i] = true;
                    }
                }
            }
        }
        this.stickBitmap = decodeBitmap(resources,
                resources.getIdentifier("touch_stick", "drawable", packageName));
        this.knobBitmap = decodeBitmap(resources,
                resources.getIdentifier("touch_stick_knob", "drawable", packageName));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * getIdentifier returns 0 for an unknown name. Returning null here makes drawBitmap skip the
     * image. With inScaled set to false, the bitmap is decoded at its own pixel size with no
     * density scaling.
     */
    public static Bitmap decodeBitmap(Resources resources, int id) {
        if (id == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, float cx, float cy, float halfW, float halfH, float alphaScale) {
        if (bitmap == null) {
            return;
        }
        rect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        // alphaScale is clamped to 0..1 and then mapped to 0..255. For example, 0.8 becomes 204.
        int alpha = Math.round(Math.max(0f, Math.min(1f, alphaScale)) * 255f);
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
    }

    public void drawButton(Canvas canvas, int index, float cx, float cy, float halfW, float halfH, boolean held, float alphaScale) {
        if (index < 0 || index >= 19 || bitmaps[index] == null) {
            return;
        }
        // A held button is drawn at 92% size and full opacity. Otherwise the bitmap uses 80% of
        // alphaScale.
        float scale = held ? 0.92f : 1f;
        float bitmapAlpha = held ? 1f : 0.80f * alphaScale;
        float textAlpha = held ? 1f : Math.min(1f, 0.95f * alphaScale);
        Bitmap bitmap = bitmaps[index];
        // Wide slots are sized from their height and keep the bitmap's aspect ratio. For example,
        // halfH 30 on a 300x100 bitmap gives a half-width of 90.
        boolean wide = index == 4 || index == 5 || index == 6 || index == 7 || index == 10 || index == 11 || index == 16;
        if (wide) {
            float buttonHalfH = halfH * scale;
            float buttonHalfW = (bitmap.getWidth() * buttonHalfH) / bitmap.getHeight();
            drawBitmap(canvas, bitmap, cx, cy, buttonHalfW, buttonHalfH, bitmapAlpha);
            if (!drawsLabel[index]) {
                return;
            }
            float buttonLeft = cx - buttonHalfW;
            float buttonWidth = buttonHalfW * 2f;
            float buttonHeight = buttonHalfH * 2f;
            String title = labelTable[index][0];
            String largeLabel = labelTable[index][1] == null ? null
                    : Localizer.translate(labelTable[index][1]).toUpperCase(locale);
            if (title != null) {
                float textSize = buttonHeight * 0.36f;
                setupText(boldTypeface, textSize, textAlpha);
                // The title sits 22% of the way across the button and is fitted to 20% of its
                // width.
                drawFittedText(canvas, title, buttonLeft + 0.22f * buttonWidth, cy + 0.125f * buttonHeight, textSize, 0.20f * buttonWidth);
            }
            // Slot 16 uses a smaller regular-italic label set slightly higher. The other wide
            // slots use a bold label at 27% of the height.
            if (index == 16) {
                float textSize = buttonHeight * 0.23f;
                setupText(regularTypeface, textSize, textAlpha);
                float labelX = buttonLeft + (index == 16 ? 0.71f : index == 7 ? 0.70f : 0.69f) * buttonWidth;
                float labelBaseline = cy + buttonHeight * 0.08f;
                float fitWidth = (index == 16 ? 0.40f : index == 7 ? 0.44f : 0.46f) * buttonWidth;
                drawFittedText(canvas, largeLabel, labelX, labelBaseline, textSize, fitWidth);
            } else {
                float textSize = buttonHeight * 0.27f;
                setupText(boldTypeface, textSize, textAlpha);
                float labelX = buttonLeft + (index == 16 ? 0.71f : index == 7 ? 0.70f : 0.69f) * buttonWidth;
                float labelBaseline = cy + buttonHeight * 0.095f;
                float fitWidth = (index == 16 ? 0.40f : index == 7 ? 0.44f : 0.46f) * buttonWidth;
                drawFittedText(canvas, largeLabel, labelX, labelBaseline, textSize, fitWidth);
            }
            // Clearing the shadow here stops it leaking into later draws that use the same paint.
            textPaint.clearShadowLayer();
            return;
        }
        float scaledHalfW = halfW * scale;
        // Round buttons are drawn square. The scaled half-width is divided by the slot's ratio to
        // get the bitmap's half-size.
        float radius = scaledHalfW / aspectRatios[index];
        drawBitmap(canvas, bitmap, cx, cy, radius, radius, bitmapAlpha);
        if (!drawsLabel[index]) {
            return;
        }
        String name = labelTable[index][1] == null ? null : Localizer.translate(labelTable[index][1]).toUpperCase(locale);
        String sub = labelTable[index][2] == null ? null : Localizer.translate(labelTable[index][2]).toUpperCase(locale);
        // With no secondary label, a single label sits below the centre. Otherwise the main label
        // sits above a divider line at cy + 0.07 × scaledHalfW, and the secondary label sits below
        // it.
        if (sub == null) {
            float textSize = scaledHalfW * 0.50f;
            setupText(boldTypeface, textSize, textAlpha);
            drawFittedText(canvas, name, cx, cy + 0.18f * scaledHalfW, textSize, 1.45f * scaledHalfW);
        } else {
            float textSize = scaledHalfW * 0.42f;
            setupText(boldTypeface, textSize, textAlpha);
            drawFittedText(canvas, name, cx, cy - 0.05f * scaledHalfW, textSize, 1.50f * scaledHalfW);
            float subSize = scaledHalfW * 0.36f;
            drawFittedText(canvas, sub, cx, cy + 0.47f * scaledHalfW, subSize, 1.30f * scaledHalfW);
            strokePaint.setStrokeWidth(0.025f * scaledHalfW);
            strokePaint.setColor(0xFFF0F0F0);
            // Alpha is set after setColor because setColor replaces the paint's alpha with the
            // colour's own.
            strokePaint.setAlpha(Math.round(textAlpha * 255f));
            canvas.drawLine(cx - 0.66f * scaledHalfW, cy + 0.07f * scaledHalfW, cx + 0.66f * scaledHalfW, cy + 0.07f * scaledHalfW, strokePaint);
        }
        textPaint.clearShadowLayer();
    }

    public void drawStick(Canvas canvas, float cx, float cy, float radius, float knobDx, float knobDy, boolean held, boolean labels, float alphaScale) {
        // For radius 100, the base half-size is about 118.5 and the knob half-size below is about
        // 48.0. The knob is offset by knobDx and knobDy from the centre.
        float base = radius / 0.8436f;
        drawBitmap(canvas, stickBitmap, cx, cy, base, base, (held ? 0.90f : 0.70f) * alphaScale);
        if (labels) {
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(0.05f * radius);
            circlePaint.setColor(0xFFFADA38);
            circlePaint.setAlpha(170);
            // When labels are on, a translucent yellow ring is drawn at 1.3 times the radius.
            canvas.drawCircle(cx, cy, 1.3f * radius, circlePaint);
        }
        float knobHalfSize = 0.4644f * radius / 0.9669f;
        drawBitmap(canvas, knobBitmap, cx + knobDx, cy + knobDy, knobHalfSize, knobHalfSize, (held ? 1f : 0.85f) * alphaScale);
        if (labels) {
            float textSize = 0.42f * radius;
            setupText(boldTypeface, textSize, 1f);
            // This colour override comes after setupText, so the stick label keeps the shadow but
            // uses a grey tone.
            textPaint.setColor(0xFFD2CFC8);
            textPaint.setTextSize(textSize);
            String correr = Localizer.translate("CORRER").toUpperCase(locale);
            canvas.drawText(correr, cx, cy - 1.42f * radius, textPaint);
            textPaint.clearShadowLayer();
        }
    }

    /**
     * Text is scaled down in proportion to fit maxWidth and is never scaled up. For example, size
     * 40 measuring 200 against a max of 100 is redrawn at size 20.
     */
    public void drawFittedText(Canvas canvas, String text, float x, float baseline, float textSize, float maxWidth) {
        textPaint.setTextSize(textSize);
        float width = textPaint.measureText(text);
        if (width > maxWidth) {
            textPaint.setTextSize(textSize * maxWidth / width);
        }
        canvas.drawText(text, x, baseline, textPaint);
    }

    public void setupText(Typeface typeface, float textSize, float alphaScale) {
        textPaint.setTypeface(typeface);
        textPaint.setColor(0xFFFAFAF9);
        // Alpha must follow setColor, because setColor resets it to the colour's fully opaque
        // alpha. The shadow offset and blur grow with the text size.
        textPaint.setAlpha(Math.round(alphaScale * 255f));
        textPaint.setShadowLayer(0.12f * textSize, 0f, 0.06f * textSize, 0xFF050505);
    }
}
