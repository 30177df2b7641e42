/*
 * Draws one of two things, chosen by kind. For 0 it draws a bitmap cropped into a rounded
 * rectangle inside the padding, and for 1 a rounded button with a play triangle. The content field
 * holds the Bitmap or the reusable Path for that kind, and the constructor creates it once.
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

/** Conforme o tipo, desenha a capa com cantos arredondados ou o botao jogar. */
public final class CoverPlayView extends View
{
	public final int kind; // 0 = capa, 1 = botao jogar
	public final Paint paint;
	public final Object content;

	public CoverPlayView(LauncherActivity activity, int kind)
	{
		super(activity);
		this.kind = kind;
		switch (kind)
		{
			case 1:
				this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.content = new Path();
				break;
			case 0:
			default:
				this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				this.content = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.launcher_cover);
				break;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		switch (this.kind)
		{
			case 0:
				float left = getPaddingLeft();
				float top = getPaddingTop();
				float right = getWidth() - getPaddingRight();
				float bottom = getHeight() - getPaddingBottom();
				Bitmap bitmap = (Bitmap) this.content;
				// A failed decode, or a view with no room inside its padding, draws nothing.
				if (bitmap == null || right <= left || bottom <= top)
					return;
				BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP);
				Matrix matrix = new Matrix();
				// Taking the larger ratio fills the area and crops the overflow; a 100x100 bitmap
				// in a 200x100 area scales by 2 to 200x200.
				float scale = Math.max((right - left) / bitmap.getWidth(),
					(bottom - top) / bitmap.getHeight());
				matrix.setScale(scale, scale);
				// Centers the scaled image. In that example y shifts by (0 + 100 - 200) / 2 = -50,
				// trimming equal strips from the top and bottom.
				matrix.postTranslate((left + right - bitmap.getWidth() * scale) / 2,
					(top + bottom - bitmap.getHeight() * scale) / 2);
				shader.setLocalMatrix(matrix);
				Paint paint = this.paint;
				paint.setShader(shader);
				// The corner radius is 16 density-independent pixels.
				float radius = 16 * getResources().getDisplayMetrics().density;
				canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
				break;
			case 1:
			default:
				int w = getWidth();
				int h = getHeight();
				Paint p = this.paint;
				p.setColor(0xFFFF0033);
				// The corner radius is 28% of the height, so a 100 px tall button uses 28.
				float r = h * 0.28f;
				canvas.drawRoundRect(0, 0, w, h, r, r, p);
				Path triangle = (Path) this.content;
				triangle.reset();
				// The triangle points right and spans 40% to 68% of the width and 27% to 73% of
				// the height.
				triangle.moveTo(w * 0.4f, h * 0.27f);
				triangle.lineTo(w * 0.4f, h * 0.73f);
				triangle.lineTo(w * 0.68f, h * 0.5f);
				triangle.close();
				p.setColor(0xFFFFFFFF);
				canvas.drawPath(triangle, p);
				break;
		}
	}
}
