/*
 * Draws one or more lines of text with its own Paint, whose size is the logical size times
 * Game.scale. setValue formats an int through Text.formatInt into a reused char buffer.
 */
package alrorio.crlengine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import alrorio.crystallight.Game;

/** Text at a point: x is where the paint's alignment puts it, y the first line's baseline. */
public class TextLabel extends Element {
	private final Paint paint = new Paint();
	private String[] lines = {""};
	/**
	 * Twelve chars cover the longest int, -2147483648, which takes eleven.
	 */
	private final char[] digits = new char[12];

	public TextLabel(String name, String text) {
		super(name);
		paint.setColor(0xffffffff);
		setSize(14);
		setText(text);
	}

	public Paint getPaint() {
		return paint;
	}

	public void setText(String text) {
		lines = (text == null ? "" : text).split("\n");
	}

	public void setValue(int value) {
		lines = new String[] {new String(digits, 0, Text.formatInt(value, digits, 0))};
	}

	public void setSize(float size) {
		paint.setTextSize(size * Game.scale);
		// height keeps the logical size, truncated, not the scaled text size.
		height = (int) size;
	}

	public void setFont(String assetPath) {
		try {
			paint.setTypeface(Typeface.createFromAsset(Scene.context.getAssets(), assetPath));
		} catch(Exception e) {
			Scene.logError(e);
		}
	}

	@Override
	public void setColor(float alpha, float red, float green, float blue) {
		super.setColor(alpha, red, green, blue);
		paint.setARGB(channel(alpha), channel(red), channel(green), channel(blue));
	}

	@Override
	public void draw(Canvas canvas) {
		if(!visible) return;
		// Baselines are 1.15 times the paint's text size apart: at size 20 and scale 1, the second
		// line's baseline lies 23 below the first.
		float step = paint.getTextSize() * 1.15f;
		for(int i = 0;i < lines.length;i++) {
			canvas.drawText(lines[i], x * Game.scale, y * Game.scale + i * step, paint);
		}
	}
}
