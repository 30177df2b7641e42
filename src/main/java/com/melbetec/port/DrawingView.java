/*
 * Draws one of two fixed illustrations, chosen by the mode given to the constructor. The
 * constructor puts per-mode drawing objects into the untyped fields tool and content, and onDraw
 * casts them back, so the two switches must agree on which mode gets which objects. Every size is
 * taken from the view's current width and height on each draw, so the picture scales with the
 * layout.
 */
package com.melbetec.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import com.fifa17.port.R;

/**
 * View que desenha uma de duas ilustracoes, conforme o {@code mode}:
 * <ul>
 *   <li><b>modo 0:</b> a imagem R.drawable.channel_avatar recortada em circulo,
 *       com um aro por cima.</li>
 *   <li><b>qualquer outro modo:</b> quatro controles inclinados, cada um com um cabo
 *       curvo ate a borda direita.</li>
 * </ul>
 */
public final class DrawingView extends View {
    public final int mode;

    /**
     * Mode 0: the stroke Paint for the ring. Mode 1: the Path reused for each controller body.
     */
    public final Object tool;

    /**
     * Mode 0: the decoded avatar Bitmap, which may be null. Mode 1: the Path reused for each
     * cable.
     */
    public final Object content;

    /**
     * Shared brush: in mode 0 it carries the bitmap shader, and in mode 1 its style, color and
     * width change for every shape drawn.
     */
    public final Paint paint;

    /**
     * @param activity activity dona da view (tambem usada para ler o drawable do avatar)
     * @param mode     modo de desenho (0 -> avatar; 1 -> controles)
     */
    public DrawingView(LauncherActivity activity, int mode) {
        super(activity);
        this.mode = mode;
        switch (mode) {
            case 1:
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                tool = new Path();
                content = new Path();
                return;
            default:
                paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                tool = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Decoded once and kept for the life of the view; decodeResource yields null on
                // failure, and onDraw then skips the image fill.
                content = BitmapFactory.decodeResource(activity.getResources(), R.drawable.channel_avatar);
                ((Paint) tool).setStyle(Paint.Style.STROKE);
                ((Paint) tool).setColor(0xFFFADA38);
                return;
        }
    }

    /**
     * <b>Modo 0:</b> preenche um circulo do tamanho do menor lado com a imagem (se houver)
     * e desenha o aro com 5% desse tamanho de espessura.
     *
     * <p><b>Outros modos:</b> desenha os cabos e depois os quatro controles.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        int mode = this.mode;
        Object tool = this.tool;
        Object content = this.content;
        float size, cx;
        switch (mode) {
            case 0:
                Paint ringPaint = (Paint) tool;
                // The circle fits the smaller side and is anchored at the top-left corner, so its
                // centre coordinates and its radius all equal size/2.
                size = Math.min(getWidth(), getHeight());
                cx = size / 2f;
                Bitmap bitmap = (Bitmap) content;
                if (bitmap != null) {
                    BitmapShader shader = new BitmapShader(bitmap,
                            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    // Escala a imagem pelo menor lado para cobrir o circulo sem distorcer.
                    Matrix matrix = new Matrix();
                    // Makes the image's shorter side equal the diameter: a 200×400 image in a 300
                    // px circle gets scale 1.5 and becomes 300×600, and the circle cuts off the
                    // extra length.
                    float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
                    matrix.setScale(scale, scale);
                    shader.setLocalMatrix(matrix);
                    Paint brush = this.paint;
                    brush.setShader(shader);
                    canvas.drawCircle(cx, cx, cx, brush);
                }
                // The stroke is 5% of size and the radius is pulled in by half that width, so the
                // ring's outer edge lands on the circle: for size 200 the width is 10, the radius
                // 95 and the outer edge 100.
                ringPaint.setStrokeWidth(size * 0.05f);
                canvas.drawCircle(cx, cx, cx - size * 0.025f, ringPaint);
                return;
            default:
                Path path = (Path) content;
                float width = getWidth();
                float height = getHeight();
                // Each controller box is boardWidth wide (37% of the view width) and boardHeight
                // tall (62% of boardWidth); at width 1000 that is 370 × 229.4.
                float boardWidth = width * 0.37f;
                float boardHeight = boardWidth * 0.62f;
                // x, y (fracoes da view), rotacao em graus, destaque (1) ou nao (0)
                float[][] seats = {
                        {0.24f, 0.30f, -9f, 0f}, {0.62f, 0.40f, -11f, 1f},
                        {0.22f, 0.76f, 7f, 1f}, {0.60f, 0.82f, -5f, 0f}};
                float[] arcY = {0.30f, 0.42f, 0.52f, 0.62f};
                Paint brush = this.paint;
                // Brush state is set again on every draw because the controller loop below leaves
                // it as FILL with its last color.
                brush.setStyle(Paint.Style.STROKE);
                brush.setStrokeCap(Paint.Cap.ROUND);
                brush.setStrokeWidth(Math.max(2f, height * 0.022f));
                brush.setColor(0xFF1B1A18);
                // cabos: de cada controle ate a borda direita
                int i = 0;
                while (i < 4) {
                    float startX = width * seats[i][0];
                    // Each cable starts 42% of boardHeight above the controller centre, near the
                    // top edge of its unrotated box.
                    float startY = height * seats[i][1] - boardHeight * 0.42f;
                    path.reset();
                    path.moveTo(startX, startY);
                    // The first control point rises 32% of the height above the start. The second
                    // sits at 80% of the width at a height that steps by 0.06 per index, which
                    // fans the four curves apart before they reach the right edge.
                    path.cubicTo(startX + width * 0.05f, startY - height * 0.32f,
                            width * 0.80f, height * (0.05f + i * 0.06f), width, height * arcY[i]);
                    // Cables are drawn before the controllers, so each body covers the start of
                    // its cable.
                    canvas.drawPath(path, brush);
                    i += 1;
                }
                // controles
                i = 0;
                while (i < 4) {
                    float[] seat = seats[i];
                    canvas.save();
                    // Moves the origin so the boardWidth × boardHeight box is centred on the seat's
                    // fractional position, then rotates about the box centre by the seat's
                    // degrees; the matching restore undoes both before the next controller.
                    canvas.translate(seat[0] * width - boardWidth / 2f, seat[1] * height - boardHeight / 2f);
                    canvas.rotate(seat[2], boardWidth / 2f, boardHeight / 2f);
                    // A nonzero fourth value selects the darker body, outline and stick colors and
                    // the red centre light.
                    boolean highlighted = seat[3] > 0f;
                    Path body = (Path) tool;
                    body.reset();
                    // Body outline in box-local units: a flat top from 20% to 80% of boardWidth,
                    // rounded sides, and two grips dropping to 92% of boardHeight, joined by a
                    // straight edge at 76%.
                    body.moveTo(boardWidth * 0.20f, boardHeight * 0.06f);
                    body.lineTo(boardWidth * 0.80f, boardHeight * 0.06f);
                    body.quadTo(boardWidth * 0.97f, boardHeight * 0.06f, boardWidth * 0.99f, boardHeight * 0.38f);
                    body.quadTo(boardWidth * 1.02f, boardHeight * 0.84f, boardWidth * 0.88f, boardHeight * 0.92f);
                    body.quadTo(boardWidth * 0.79f, boardHeight * 0.96f, boardWidth * 0.71f, boardHeight * 0.76f);
                    body.lineTo(boardWidth * 0.29f, boardHeight * 0.76f);
                    body.quadTo(boardWidth * 0.21f, boardHeight * 0.96f, boardWidth * 0.12f, boardHeight * 0.92f);
                    body.quadTo(-boardWidth * 0.02f, boardHeight * 0.84f, boardWidth * 0.01f, boardHeight * 0.38f);
                    body.quadTo(boardWidth * 0.03f, boardHeight * 0.06f, boardWidth * 0.20f, boardHeight * 0.06f);
                    body.close();
                    brush.setStyle(Paint.Style.FILL);
                    brush.setColor(highlighted ? 0xFF2D3037 : 0xCCACA89F);
                    canvas.drawPath(body, brush);
                    brush.setStyle(Paint.Style.STROKE);
                    brush.setStrokeWidth(Math.max(1.5f, boardHeight * 0.045f));
                    brush.setColor(highlighted ? 0xFF171615 : 0xFF5A6372);
                    canvas.drawPath(body, brush);
                    // direcional em cruz
                    brush.setStyle(Paint.Style.FILL);
                    brush.setColor(0xFF0E0E0D);
                    // Two overlapping rectangles, one wide and one tall, form the cross of the
                    // directional pad on the left.
                    canvas.drawRect(boardWidth * 0.17f, boardHeight * 0.33f,
                            boardWidth * 0.33f, boardHeight * 0.43f, brush);
                    canvas.drawRect(boardWidth * 0.20f, boardHeight * 0.24f,
                            boardWidth * 0.30f, boardHeight * 0.52f, brush);
                    // quatro botoes coloridos
                    int[] buttonColors = {0xFF4CAF50, 0xFFE53935, 0xFFF9D10A, 0xFFFDD835};
                    // Button centres as fractions of boardWidth and boardHeight, laid out as a
                    // diamond (bottom, right, left, top) and paired by index with the colors in
                    // buttonColors.
                    float[][] buttonCenters = {
                            {0.75f, 0.47f}, {0.83f, 0.37f}, {0.67f, 0.37f}, {0.75f, 0.27f}};
                    int s = 0;
                    while (s < 4) {
                        brush.setColor(buttonColors[s]);
                        canvas.drawCircle(boardWidth * buttonCenters[s][0], boardHeight * buttonCenters[s][1], boardHeight * 0.065f, brush);
                        s += 1;
                    }
                    // analogicos
                    brush.setColor(highlighted ? 0xFF4A4F59 : 0xFF6C7584);
                    // Each stick is filled here and outlined below with the same centre and
                    // radius, at 38% and 62% of boardWidth.
                    canvas.drawCircle(boardWidth * 0.38f, boardHeight * 0.60f, boardHeight * 0.11f, brush);
                    canvas.drawCircle(boardWidth * 0.62f, boardHeight * 0.60f, boardHeight * 0.11f, brush);
                    brush.setStyle(Paint.Style.STROKE);
                    brush.setStrokeWidth(Math.max(1f, boardHeight * 0.035f));
                    brush.setColor(0xFF0E0E0D);
                    canvas.drawCircle(boardWidth * 0.38f, boardHeight * 0.60f, boardHeight * 0.11f, brush);
                    canvas.drawCircle(boardWidth * 0.62f, boardHeight * 0.60f, boardHeight * 0.11f, brush);
                    // luz central
                    brush.setStyle(Paint.Style.FILL);
                    brush.setColor(highlighted ? 0xFFE53935 : 0xFF43A047);
                    canvas.drawCircle(boardWidth * 0.50f, boardHeight * 0.24f, boardHeight * 0.035f, brush);
                    canvas.restore();
                    i += 1;
                }
        }
    }
}
