package alrorio.crystallight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import alrorio.crlengine.GameProcessor;

/**
 * The host's part under Robolectric: the launcher starts, and the render thread of its own game view
 * gets a surface whose canvas is a bitmap, so the real render thread draws frames that a test can read.
 */
public class Screen {
	private static Bitmap work;
	private static Bitmap frame;
	public static MainActivity activity;

	public static MainActivity start(int width, int height) throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		work = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frame = null;
		Field surface = GameProcessor.RenderThread.class.getDeclaredField("surfaceHolder");
		surface.setAccessible(true);
		surface.set(Game.view.getRenderThread(), holder());
		Game.view.surfaceChanged(Game.view.getHolder(), 0, width, height);
		Game.view.surfaceCreated(Game.view.getHolder());
		return activity;
	}

	/** BACK as the window hands it on: down, then up. */
	public static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	public static void stop() {
		if(Game.view != null) Game.view.stopThread();
	}

	private static SurfaceHolder holder() {
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> {
					if(method.getName().equals("lockCanvas")) return new Canvas(work);
					if(method.getName().equals("unlockCanvasAndPost")) post();
					return null;
				});
	}

	private static synchronized void post() {
		frame = work.copy(Bitmap.Config.ARGB_8888, false);
		Screen.class.notifyAll();
	}

	/** Waits for a posted frame that passes the test. */
	public static synchronized Bitmap await(Predicate<Bitmap> test) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while(frame == null || !test.test(frame)) {
			if(System.currentTimeMillis() > end) throw new AssertionError("no such frame was drawn");
			Screen.class.wait(50);
		}
		return frame;
	}

	/** The frame's pixel at a logical point (320 x 480) is near the colour. */
	public static boolean shows(Bitmap bitmap, int x, int y, int color) {
		int p = bitmap.getPixel(x * bitmap.getWidth() / 320, y * bitmap.getHeight() / 480);
		return Math.abs(Color.red(p) - Color.red(color)) < 12 && Math.abs(Color.green(p) - Color.green(color)) < 12
				&& Math.abs(Color.blue(p) - Color.blue(color)) < 12;
	}

	public static void save(Bitmap bitmap, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
