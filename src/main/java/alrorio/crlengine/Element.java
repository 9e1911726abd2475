/*
 * Holds an element's position, size, visibility, colour and scale as plain fields that subclasses
 * draw and update with, while contains tests a point against the element's box.
 */
package alrorio.crlengine;

import android.graphics.Canvas;

/** Something a scene shows: a position and size on the 320 x 480 logical screen, a colour and a scale. */
public class Element {
	protected String name;
	protected float x = 0;
	protected float y = 0;
	protected int width = 0;
	protected int height = 0;
	protected boolean visible = true;
	protected float alpha = 1, red = 1, green = 1, blue = 1;
	protected float scaleX = 1, scaleY = 1;

	public Element(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/** Alpha first; each value 0..1. The colour tints the drawing. */
	public void setColor(float alpha, float red, float green, float blue) {
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public void setScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public boolean contains(float px, float py) {
		// The box is half-open: with x 10 and width 20, px 10 is inside but px 30 is not, and a
		// hidden element contains no point.
		return visible && px >= x && py >= y && px < x + width && py < y + height;
	}

	public void update(float delta) {
	}

	public void draw(Canvas canvas) {
	}

	static int channel(float value) {
		// Clamps value to 0..1 and scales it to a 0..255 channel, truncating: 0.5 gives 127, 1.5
		// gives 255 and -1 gives 0.
		return (int) (Math.max(0, Math.min(1, value)) * 255);
	}
}
