/*
 * Renders a preview of the HUD over a dimmed backdrop and lets the user drag the panel to a new
 * place. onDraw has HudRenderer draw the panel and leave its rectangle in panelRect. onTouchEvent
 * hit-tests that rectangle and writes the dragged centre into the editor's config as fractions of
 * the view. The dragging flag links the two, so the highlight outline appears only during a drag.
 */
package com.melbetec.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.fifa17.port.R;

/**
 * Previa do HUD no editor: a imagem R.drawable.launcher_logo (ou uma cor solida)
 * escurecida ao fundo e o painel desenhado pelo HudRenderer por cima. O painel
 * pode ser arrastado com o dedo para mudar sua posicao.
 */
public final class HudEditorView extends View {
    public final HudEditorActivity editor;

    /**
     * Desenha o painel e guarda o retangulo ocupado por ele.
     */
    public final HudRenderer hudRenderer = new HudRenderer();

    /**
     * Valores de exemplo mostrados no painel da previa.
     */
    public final HudStats metrics = new HudStats();

    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint overlayPaint = new Paint();
    public final Bitmap background;
    public boolean dragging;
    public float dragOffsetX, dragOffsetY;

    public HudEditorView(HudEditorActivity editor, HudEditorActivity activity) {
        super(activity);
        this.editor = editor;
        background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.launcher_logo);
        overlayPaint.setColor(0x66000000);
        // Fixed sample readings fill the panel without live measurements; only renderScale is read
        // from the activity.
        metrics.fps = 60f;
        metrics.cpu = 42f;
        metrics.gpu = 31f;
        metrics.temperature = 54f;
        metrics.ram = 36f;
        metrics.batteryTemp = 24f;
        metrics.battery = 87f;
        metrics.resolution = HudRenderer.readRenderScale(activity);
    }

    /**
     * Fundo cobrindo a view, pintura escura transparente e o painel. Com o HUD
     * desligado, a previa usa a configuracao salva ligada, com a posicao e os
     * ajustes atuais do editor e escala 0,25. Durante o arraste, contorna o painel.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (background != null) {
            // Mantem a proporcao e so recorta o que sobra (centralizado),
            // em vez de distorcer a imagem para esticar exatamente ate a tela.
            float scale = Math.max(w / background.getWidth(), h / background.getHeight());
            float sw = background.getWidth() * scale, sh = background.getHeight() * scale;
            canvas.drawBitmap(background, null, new RectF((w - sw) / 2f, (h - sh) / 2f,
                    (w + sw) / 2f, (h + sh) / 2f), bitmapPaint);
        } else {
            canvas.drawColor(0xFF1B1A18);
        }
        // Black at alpha 0x66 darkens the backdrop so the panel stands out.
        canvas.drawRect(0, 0, w, h, overlayPaint);
        OverlaySettings cfg = editor.settings;
        if (!cfg.visible) {
            // Reloaded from the saved settings on every draw while the HUD is off; the editor's
            // own config is not modified.
            cfg = HudRenderer.loadHudConfig(getContext());
            cfg.visible = true;
            cfg.locked = editor.settings.locked;
            cfg.items = editor.settings.items;
            cfg.alpha = editor.settings.alpha;
            cfg.posX = editor.settings.posX;
            cfg.posY = editor.settings.posY;
            cfg.scale = 0.25f;
        }
        hudRenderer.drawHud(canvas, cfg, metrics, w, h);
        if (dragging) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(editor.dp(2f));
            p.setColor(0xFFFADA38);
            // A copy is inset so the renderer's panelRect stays unchanged; the negative inset
            // grows the outline 4 dp beyond the panel.
            RectF hit = new RectF(hudRenderer.panelRect);
            hit.inset(-editor.dp(4f), -editor.dp(4f));
            canvas.drawRoundRect(hit, editor.dp(14f), editor.dp(14f), p);
        }
    }

    /**
     * Toque sobre o painel (com folga de 12 dp) inicia o arraste; o movimento grava
     * a posicao do centro em fracoes 0..1 da view; soltar encerra o arraste.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        float w = getWidth(), h = getHeight();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF panel = hudRenderer.panelRect;
                RectF hit = new RectF(panel);
                hit.inset(-editor.dp(12f), -editor.dp(12f));
                // Returning false for a touch outside leaves the gesture unclaimed, so its later
                // moves are not delivered here.
                if (!hit.contains(e.getX(), e.getY())) {
                    return false;
                }
                dragging = true;
                // Stores the finger's distance from the panel centre so the panel does not jump
                // under the finger.
                dragOffsetX = panel.centerX() - e.getX();
                dragOffsetY = panel.centerY() - e.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The centre is stored as a clamped fraction: at w = 1000, finger x = 400 and
                    // offset 50, posX = 450 / 1000 = 0.45; dragging past an edge holds it at 0 or
                    // 1.
                    editor.settings.posX = Math.max(0f, Math.min(1f, (e.getX() + dragOffsetX) / w));
                    editor.settings.posY = Math.max(0f, Math.min(1f, (e.getY() + dragOffsetY) / h));
                    invalidate();
                }
                return true;
            default:
                // Any other action, including up and cancel, ends the drag and redraws without the
                // outline.
                dragging = false;
                invalidate();
                return true;
        }
    }
}
