package alrorio.crlengine;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

/** Holds the scenes, switches between them on the render thread and hands them input. */
public class SceneManager {
	private final HashMap<String, Scene> scenes = new HashMap<String, Scene>();
	private final ArrayList<Input.Event> queue = new ArrayList<Input.Event>();
	private final String first;
	private Scene current = null;
	private String currentName = "";
	private volatile String pending = null;
	private boolean ready = false;
	/** While below zero, it rises with time and input is dropped. */
	private float delay = 0;

	public SceneManager(String first) {
		this.first = first;
	}

	public void add(String name, Scene scene) {
		scenes.put(name, scene);
	}

	public Scene find(String name) {
		return scenes.get(name);
	}

	public String currentName() {
		return currentName;
	}

	public boolean isReady() {
		return ready;
	}

	/** Reads every scene's layout and asks for the first scene. */
	public void load() {
		try {
			for(String name : scenes.keySet()) scenes.get(name).loadLayout("scenes/" + name + ".txt");
		} catch(Exception e) {
			Scene.logError(e);
		}
		ready = true;
		go(first);
	}

	/** The switch happens at the next update, on the render thread. */
	public void go(String name) {
		pending = name;
	}

	public void setDelay(float seconds) {
		delay = seconds;
	}

	/** Turns a raw event into scene events: a touch down first reports the topmost Button under it. */
	public void dispatch(GameProcessor.InputEvent event) {
		if(current == null || delay < 0) return;
		if(event.type == GameProcessor.InputEvent.IE_MOTION_DOWN) {
			for(int i = current.elements.length - 1;i >= 0;i--) {
				Element e = current.elements[i];
				if(e instanceof Button && e.contains(event.x, event.y)) {
					if(((Button) e).pressable) ((Button) e).setFrame(1);
					queue.add(new Input.Event(Input.Event.BUTTON, event.x, event.y, i));
					break;
				}
			}
		}
		if(event.type == GameProcessor.InputEvent.IE_MOTION_UP) {
			for(Element e : current.elements) {
				if(e instanceof Button && ((Button) e).pressable) ((Button) e).setFrame(0);
			}
		}
		queue.add(new Input.Event(event.type, event.x, event.y, 0));
	}

	/** Hands the queued events to the current scene. */
	public void flush() {
		for(Input.Event ev : queue) {
			if(current != null) current.onInput(ev);
		}
		queue.clear();
	}

	public void update(float delta) {
		Scene.frameTime = delta;
		if(delay < 0) delay = Math.min(0, delay + delta);
		String next = pending;
		if(next != null && scenes.get(next) != null) {
			pending = null;
			if(current != null) current.onLeave();
			current = scenes.get(next);
			currentName = next;
			queue.clear();
			current.init();
		}
		if(current != null) current.update(delta);
	}

	public void draw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		if(current != null) current.draw(canvas);
	}
}
