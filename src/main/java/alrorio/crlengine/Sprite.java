/*
 * Loads an asset bitmap as a horizontal strip of equal frames, or makes a blank bitmap of a given
 * size, and draws the current frame with the element's position, scale, pivot, optional clip,
 * tint, alpha and blend mode. setColor turns the colour into the paint's alpha and a lighting
 * filter. draw maps logical units to surface pixels through Game.scale.
 */
package alrorio.crlengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

import alrorio.crystallight.Game;

/** A bitmap from the assets, or an empty one to draw into; a sheet of equal frames side by side. */
public class Sprite extends Element {
	public static final int BLEND_ADD = 15;
	public static final int BLEND_NORMAL = 16;

	protected Bitmap bitmap;
	protected Paint paint = new Paint();
	protected int frame = 0;
	protected int frameCount = 1;
	private Rect clip = null;
	private float pivotX = 0, pivotY = 0;
	private int tint = 0xffffff;
	private final Rect src = new Rect();
	private final RectF dst = new RectF();

	public Sprite(String name, String assetPath) {
		this(name, assetPath, 1);
	}

	public Sprite(String name, String assetPath, int frames) {
		super(name);
		try {
			InputStream in = Scene.context.getAssets().open(assetPath);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch(Exception e) {
			Scene.logError(e);
		}
		// A failed open or decode leaves a 1 x 1 blank bitmap, so width and height stay usable.
		if(bitmap == null) bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		frameCount = Math.max(1, frames);
		// Each frame is a slice of the strip: a sheet 128 pixels wide with 4 frames gives width
		// 32.
		width = bitmap.getWidth() / frameCount;
		height = bitmap.getHeight();
		paint.setFilterBitmap(true);
	}

	public Sprite(String name, int width, int height, Bitmap.Config config) {
		super(name);
		bitmap = Bitmap.createBitmap(width, height, config);
		this.width = width;
		this.height = height;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setFrame(int frame) {
		// Out-of-range frames are clamped: with 4 frames, 7 gives 3 and -1 gives 0.
		this.frame = Math.max(0, Math.min(frame, frameCount - 1));
	}

	public int getFrameCount() {
		return frameCount;
	}

	/** Shows only the part (left, top, right, bottom) of the frame, in the sprite's own pixels. */
	public void setClip(int left, int top, int right, int bottom) {
		if(clip == null) clip = new Rect();
		clip.set(left, top, right, bottom);
	}

	public void clearClip() {
		clip = null;
	}

	/** The point, from the top left, that scaling keeps in place. */
	public void setPivot(float x, float y) {
		pivotX = x;
		pivotY = y;
	}

	/** 15 adds the sprite's light to what lies below, 16 draws it normally. */
	public void setBlendMode(int mode) {
		paint.setXfermode(mode == BLEND_ADD ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
	}

	@Override
	public void setColor(float alpha, float red, float green, float blue) {
		super.setColor(alpha, red, green, blue);
		paint.setAlpha(channel(alpha));
		// Packs the clamped channels as 0xRRGGBB; the lighting filter multiplies the bitmap's
		// colours by it.
		int color = (channel(red) << 16) | (channel(green) << 8) | channel(blue);
		// Only a changed tint builds a new filter, and white removes the filter altogether.
		if(color != tint) {
			tint = color;
			paint.setColorFilter(color == 0xffffff ? null : new LightingColorFilter(color, 0));
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if(!visible || bitmap == null) return;
		int left = frame * width;
		src.set(left, 0, left + width, height);
		float cx = 0, cy = 0;
		if(clip != null) {
			// The clip is cut to the frame's bounds and shifted to the frame's column; an empty
			// result draws nothing.
			src.set(left + Math.max(0, clip.left), Math.max(0, clip.top),
					left + Math.min(width, clip.right), Math.min(height, clip.bottom));
			if(src.width() <= 0 || src.height() <= 0) return;
			cx = Math.max(0, clip.left);
			cy = Math.max(0, clip.top);
		}
		// Scaling about the pivot: with x 100, pivotX 10 and scaleX 2, the origin moves to 100 +
		// 10 - 20 = 90, so the pivot stays at 110.
		float ox = x + pivotX - pivotX * scaleX, oy = y + pivotY - pivotY * scaleY;
		int scale = Game.scale;
		// The clip offset cx, cy is scaled too, so the clipped part lands where it would sit in
		// the full frame.
		dst.set((ox + cx * scaleX) * scale, (oy + cy * scaleY) * scale,
				(ox + (cx + src.width()) * scaleX) * scale, (oy + (cy + src.height()) * scaleY) * scale);
		canvas.drawBitmap(bitmap, src, dst, paint);
	}
}
