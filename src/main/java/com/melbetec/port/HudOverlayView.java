/*
 * Overlays the game by polling native state on every display frame and redrawing only when
 * something has changed. doFrame reads the touch sprites and compares them with the last drawn
 * copy. It refreshes HUD stats at most every 500 ms and battery data at most every 10 s, then
 * invalidates; onDraw renders the stored copy and the stats panel. While the panel is visible,
 * touches can drag it, and the new position is saved on release.
 */
package com.melbetec.port;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

/**
 * Camada sobre a superficie do jogo: desenha os controles de toque e o painel de
 * estatisticas, lendo o estado do jogo pelo JNI.
 */
public final class HudOverlayView extends View implements Choreographer.FrameCallback
{
	public boolean attached;
	public final TouchControlsRenderer renderer;

	// Sprites de toque lidos do jogo e a copia ja desenhada; so redesenha quando mudam.
	public final float[] touchSprites = new float[512];
	public int spriteCount;
	public final float[] prevSprites = new float[512];

	// Configuração HUD.
	public OverlaySettings config;
	public final HudRenderer hudRenderer = new HudRenderer();
	public final HudStats stats = new HudStats();
	public final float[] hudStats = new float[9];
	/**
	 * -1 means there is no valid battery reading.
	 */
	public float batteryTemp = -1;
	public long nextBatteryTime;
	public long nextStatsTime;

	// Arrasto do painel em andamento e deslocamento do toque ao centro do painel.
	public boolean dragging;
	public float dragOffsetX, dragOffsetY;

	public HudOverlayView(PesActivity activity)
	{
		super(activity);
		this.renderer = new TouchControlsRenderer(activity);
		setFocusable(false);
		setClickable(false);
		this.config = HudRenderer.loadHudConfig(getContext());
		this.stats.resolution = HudRenderer.readRenderScale(getContext());
		invalidate();
	}

	public void doFrame(long frameTimeNanos)
	{
		// Once the view is detached, the callback returns without reposting, which ends the frame
		// loop.
		if (!this.attached)
			return;
		float[] sprites = this.touchSprites;
		int count = PesActivity.nativeGetTouchSprites(sprites);
		// count is the number of floats written; a different count alone counts as a change.
		boolean changed = count != this.spriteCount;
		for (int i = 0; i < count && !changed; ++i)
		{
			if (sprites[i] != this.prevSprites[i])
				changed = true;
		}

		long now = SystemClock.uptimeMillis();
		OverlaySettings cfg = this.config;
		// Stats are polled only while the panel is visible and after the 500 ms interval has
		// passed.
		if (cfg != null && cfg.visible && now >= this.nextStatsTime)
		{
			this.nextStatsTime = now + 500;
			// With fewer than 8 values, the previous stats stay and no redraw is forced.
			if (PesActivity.nativeGetHudStats(this.hudStats) >= 8)
			{
				if (now >= this.nextBatteryTime)
				{
					this.nextBatteryTime = now + 10000;
					// Passing a null receiver returns the current sticky battery broadcast without
					// registering anything.
					Intent intent = getContext().registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					if (intent != null)
					{
						int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
						// For example, level 45 with scale 50 gives 90%; missing or invalid values
						// become -1.
						this.stats.battery = (level < 0 || scale <= 0) ? -1 : (100.0f * level / scale);
						int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
							Integer.MIN_VALUE);
						this.batteryTemp = (temp <= -400 || temp == Integer.MIN_VALUE)
							? -1 : (temp / 10.0f);
					}
				}
				HudStats s = this.stats;
				float[] v = this.hudStats;
				s.fps = v[0];
				s.minFps = v[8];
				s.gpu = v[1];
				s.cpu = v[2];
				s.ram = v[3];
				// A negative native temperature falls back to the battery reading.
				s.temperature = v[4] >= 0 ? v[4] : this.batteryTemp;
				if (v[6] > 0)
					s.resolution = Math.round(v[6]) + "p";
				changed = true;
			}
		}

		if (changed)
		{
			// Only the first count floats are copied. onDraw reads this copy, so what is drawn
			// matches spriteCount.
			System.arraycopy(sprites, 0, this.prevSprites, 0, count);
			this.spriteCount = count;
			invalidate();
		}
		// Reposting on every frame keeps the polling continuous while the view is attached.
		Choreographer.getInstance().postFrameCallback(this);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		this.attached = true;
		Choreographer.getInstance().postFrameCallback(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		this.attached = false;
		Choreographer.getInstance().removeFrameCallback(this);
		super.onDetachedFromWindow();
	}

	public void onDraw(Canvas canvas)
	{
		int count = this.spriteCount;
		float w = getWidth(), h = getHeight();
		TouchControlsRenderer r = this.renderer;
		float[] sprites = this.prevSprites;
		// Cada sprite ocupa 8 floats; tipo negativo define a escala dos seguintes; 14 e 15 sao sticks.
		float spriteScale = 1f;
		// Trailing floats that don't fill a whole group of 8 are ignored.
		for (int i = 0; i + 8 <= count; i += 8)
		{
			int type = Math.round(sprites[i]);
			// Positions are fractions of the width and height; sizes are fractions of the height.
			float x = sprites[i + 1] * w, y = sprites[i + 2] * h;
			float size = sprites[i + 3] * h, size2 = sprites[i + 4] * h;
			float anim = sprites[i + 5];
			boolean active = anim > 0.5f;
			if (type < 0)
			{
				// The scale applies to every later sprite until the next negative-type marker.
				spriteScale = sprites[i + 1];
			}
			else if (type == 14 || type == 15)
			{
				float knobDx = sprites[i + 6] * h;
				float knobDy = sprites[i + 7] * h;
				// anim above 0.5 marks the stick active, and above 1.5 it also sets the second
				// flag.
				r.drawStick(canvas, x, y, size, knobDx, knobDy, active, anim > 1.5f, spriteScale);
			}
			else
			{
				r.drawButton(canvas, type, x, y, size, size2, active, spriteScale);
			}
		}

		// Painel de estatisticas, quando ativado.
		OverlaySettings cfg = this.config;
		if (cfg != null && cfg.visible)
			this.hudRenderer.drawHud(canvas, cfg, this.stats, getWidth(), getHeight());
	}

	// Com o painel visivel, permite arrasta-lo; a nova posicao e salva ao soltar.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		OverlaySettings cfg = this.config;
		if (cfg == null || !cfg.visible)
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				RectF tap = new RectF(this.hudRenderer.panelRect);
				// The hit area is the panel grown by 1% of the view height on each side.
				float margin = getHeight() * 0.01f;
				tap.inset(-margin, -margin);
				if (!this.hudRenderer.panelRect.isEmpty() && tap.contains(x, y))
				{
					this.dragging = true;
					// Keeping the finger's offset from the panel center stops the panel from
					// jumping under the finger.
					this.dragOffsetX = this.hudRenderer.panelRect.centerX() - x;
					this.dragOffsetY = this.hudRenderer.panelRect.centerY() - y;
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (this.dragging)
				{
					// The stored position is the panel center as a fraction of the view, clamped
					// to 0..1.
					cfg.posX = Math.max(0, Math.min(1, (x + this.dragOffsetX) / getWidth()));
					cfg.posY = Math.max(0, Math.min(1, (y + this.dragOffsetY) / getHeight()));
					invalidate();
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (this.dragging)
				{
					this.dragging = false;
					HudRenderer.saveHudConfig(getContext(), cfg);
					return true;
				}
				return false;
			default:
				// Other actions, such as extra pointers, are consumed only while a drag is in
				// progress.
				return this.dragging;
		}
	}
}
