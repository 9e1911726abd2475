package alrorio.crystallight;

import android.app.Activity;
import android.view.View;

import alrorio.crlengine.Animator;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.Scene;
import alrorio.crlengine.SceneManager;
import alrorio.crlengine.Sound;
import game.crystallight.DataHolder;
import game.crystallight.DefGame;
import game.crystallight.TipPanel;

/** The game's shared state, set up in start(). */
public class Game {
	/** This version has no network session: the unlock code is always refused, as no server checks it. */
	public static class Session {
		public float retryTimer = 0;
		public boolean retrying = false;
		public boolean unlocked = false;

		public void applyCode(String code) {
			unlocked = false;
		}

		public void reset() {
			retrying = false;
			retryTimer = 0;
		}
	}

	/** A panel over the game that can show; this version has no HUD overlay or map scene to show one. */
	public static class Overlay {
		public boolean showing = false;

		public boolean isShowing() {
			return showing;
		}

		public void hide() {
			showing = false;
		}

		public void reset() {
			showing = false;
		}
	}

	public static Activity activity = null;
	public static GameProcessor view = null;
	public static View headerView = null, panelView = null, footerView = null;
	public static DataHolder saveData = null;
	public static SceneManager scenes = null;
	public static SceneManager navigator = null;
	public static Animator animator = new Animator();
	public static Session session = new Session();
	public static Overlay hud = new Overlay();
	public static Overlay mapView = new Overlay();
	public static int checkState = 0;

	public static volatile boolean running = false;
	public static volatile boolean dialogShowing = false;
	public static boolean transitioning = false;
	public static boolean suspended = false;
	public static boolean timerEnabled = false;
	public static boolean showFps = false;
	public static boolean fireHeld = false;
	public static int touchDelay = 0;
	public static int pinchZoom = 0;
	public static float targetFps = 25;
	public static float smoothing = 0.5f;
	public static float deltaTime = 0;
	public static long lastTime = 0, now = 0;

	/** Logical pixels to surface pixels; 1 in this version. */
	public static int scale = 1;
	public static int surfaceWidth = 0, surfaceHeight = 0;
	public static float scaleX = 1, scaleY = 1, offsetX = 0, offsetY = 0;
	public static boolean useBackBuffer = false;

	public static void start(Activity owner) {
		activity = owner;
		Scene.context = owner;
		Scene.density = owner.getResources().getDisplayMetrics().density;
		saveData = DataHolder.load(owner);
		Scene.data = saveData;
		Scene.sound = new Sound(owner);
		scenes = new SceneManager("menu");
		navigator = scenes;
		MenuScene menu = new MenuScene();
		Scene.main = menu;
		new DefGame();
		menu.tipPanel = new TipPanel();
		scenes.add("menu", menu);
		scenes.add("game", menu.game);
		view = new GameProcessor(owner);
		Scene.view = view;
	}

	/** Keeps the level scene's state in the save data. */
	public static void saveAll() {
		Scene level = scenes.find("game");
		if(level != null) saveData.levelState = level.saveState();
	}

	public static void shutdown() {
		if(view != null) view.stopThread();
		release();
		if(activity != null) activity.finish();
	}

	public static void release() {
		if(Scene.sound != null) Scene.sound.release();
	}

	public static void onBackPressed() {
		if(view != null && view.getRenderThread() != null) view.getRenderThread().resumeRender();
	}

	/** Message 5000: one second of the session's retry countdown. */
	public static void handleTimer() {
		if(session.retrying && --session.retryTimer <= 0) session.retrying = false;
	}

	public static void logError(Exception e) {
		Scene.logError(e);
	}
}
