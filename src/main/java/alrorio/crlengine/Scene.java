package alrorio.crlengine;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import alrorio.crystallight.MenuScene;
import game.crystallight.DataHolder;

/** A screen of the game: its elements come from the layout asset scenes/NAME.txt. */
public class Scene {
	public static MenuScene main = null;
	public static DataHolder data = null;
	public static Sound sound = null;
	public static Context context = null;
	public static GameProcessor view = null;
	public static float density = 1;
	/** Milliseconds a scene asks between frames. */
	public static int frameDelay = 0;
	/** Seconds the last update covered. */
	public static float frameTime = 0;
	public static boolean debug = false;

	public Element[] elements = new Element[0];
	public boolean forceRedraw = false;

	public static void log(String message) {
		Log.i("crystallight", message);
	}

	public static void logError(Exception e) {
		Log.e("crystallight", "error", e);
	}

	/**
	 * Reads the layout: one element a line, "kind name image x y frames". Kinds: sprite, anim,
	 * button, and text, whose image is its first text and frames its size.
	 */
	public void loadLayout(String assetPath) throws Exception {
		ArrayList<Element> list = new ArrayList<Element>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath)));
		try {
			String line;
			while((line = reader.readLine()) != null) {
				String[] p = line.trim().split("\\s+");
				if(p.length < 6 || p[0].startsWith("#")) continue;
				int frames = Integer.parseInt(p[5]);
				Element e;
				if(p[0].equals("text")) {
					TextLabel label = new TextLabel(p[1], p[2]);
					label.setSize(frames);
					label.getPaint().setTextAlign(android.graphics.Paint.Align.CENTER);
					e = label;
				}
				else if(p[0].equals("button")) e = new Button(p[1], p[2], frames);
				else if(p[0].equals("anim")) e = new AnimatedSprite(p[1], p[2], frames);
				else e = new Sprite(p[1], p[2], frames);
				e.setPosition(Float.parseFloat(p[3]), Float.parseFloat(p[4]));
				list.add(e);
			}
		} finally {
			reader.close();
		}
		elements = list.toArray(new Element[0]);
	}

	public Element findElement(String name) {
		for(Element e : elements) {
			if(e.getName().equals(name)) return e;
		}
		return null;
	}

	public void init() {
	}

	public void update(float deltaSeconds) {
	}

	public void draw(Canvas canvas) {
		for(Element e : elements) e.draw(canvas);
	}

	/** Returns true when the scene has used the event. */
	public boolean onInput(Input.Event ev) {
		return false;
	}

	public Object saveState() {
		return null;
	}

	public void restoreState(Object state) {
	}

	public void onLeave() {
	}

	public void dispose() {
	}
}
