/*
 * Drives the real launcher under Robolectric through Screen, which gives the render thread a
 * bitmap-backed surface, and checks what the host does on back, pause, the frame counter, input
 * and dialog requests. Each test starts once a frame shows the pixel (70, 256) near 0x2050a0, the
 * check StartTest pairs with the menu scene, and stops the render thread afterwards. Dialog
 * requests go straight into the view's message handler on the test thread, while scene input
 * arrives from the render thread, so input checks poll and dialog checks read ShadowAlertDialog at
 * once.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.GameProcessor.DialogRequest;
import alrorio.crlengine.Input;
import alrorio.crlengine.Scene;
import game.crystallight.DataHolder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameProcessorTest {
	@Before
	public void start() throws Exception {
		Screen.start(320, 480);
		Screen.await(f -> Screen.shows(f, 70, 256, 0x2050a0));
	}

	@After
	public void stop() {
		Screen.stop();
	}

	/**
	 * Presses a button of the newest dialog, then idles the main looper so that work posted by the
	 * click has run before the caller asserts.
	 */
	private static AlertDialog click(int which) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void backInTheMenuAsksToQuitAndYesSavesAndFinishes() {
		Screen.back(Screen.activity);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.activity.isFinishing());
		assertFalse(Game.running);
		// Reading the file back through DataHolder shows that the flag reached the saved file, not
		// just memory.
		assertTrue(DataHolder.load(Screen.activity).getParams().userExit);
		assertTrue(new File(Screen.activity.getFilesDir(), DataHolder.FILE).exists());
	}

	@Test
	public void pauseDrawsThePausePictureAndBackResumes() throws Exception {
		Game.view.getRenderThread().pause();
		// Waits for a frame that shows the pause picture and no longer the menu pixel, so a stale
		// menu frame cannot pass.
		Screen.await(f -> Screen.shows(f, 85, 215, 0x303060) && !Screen.shows(f, 70, 256, 0x2050a0));
		Screen.back(Screen.activity);
		assertFalse(Game.view.getRenderThread().isPaused());
		Screen.await(f -> Screen.shows(f, 70, 256, 0x2050a0));
	}

	@Test
	public void frameCounterDrawsItsLineAtTheTop() throws Exception {
		Game.showFps = true;
		try {
			Screen.await(f -> {
				for(int x = 0;x < 320;x++) for(int y = 0;y < 12;y++) if(Screen.shows(f, x, y, Color.GREEN)) return true;
				return false;
			});
		} finally {
			// showFps is static, so it is reset even when the wait fails, or later tests would
			// draw the counter.
			Game.showFps = false;
		}
	}

	/** Records what the render loop hands the current scene. */
	static class Probe extends Scene {
		/**
		 * Written by the render thread through onInput and read by the test thread through got,
		 * hence both are synchronized.
		 */
		final List<Input.Event> events = new ArrayList<Input.Event>();

		@Override
		public synchronized boolean onInput(Input.Event ev) {
			events.add(ev);
			return true;
		}

		synchronized boolean got(int type, int x) {
			for(Input.Event ev : events) if(ev.type == type && ev.x == x) return true;
			return false;
		}
	}

	private static void post(int arg1, DialogRequest request) {
		Message message = Message.obtain();
		message.arg1 = arg1;
		message.obj = request;
		Game.view.messageHandler.handleMessage(message);
	}

	/**
	 * altOption is option + 1, so the event tells which button acted: positive sends option (40
	 * gives 40), negative sends altOption (50 gives 51).
	 */
	private static DialogRequest request(int type, int option, String input) {
		DialogRequest request = new DialogRequest();
		request.type = type;
		request.option = option;
		request.altOption = option + 1;
		request.buttonCount = 2;
		request.input = input;
		return request;
	}

	private static void awaitEvent(Probe probe, int type, int x) throws InterruptedException {
		// Polls up to 600 times at 50 ms, about 30 s; the assert then fails the test on timeout.
		for(int i = 0;i < 600 && !probe.got(type, x);i++) Thread.sleep(50);
		assertTrue(probe.got(type, x));
	}

	@Test
	public void dialogRequestsOpenAndTheirButtonsAct() throws Exception {
		Probe probe = new Probe();
		Game.scenes.add("probe", probe);
		Game.navigator.go("probe");
		for(int i = 0;i < 600 && !Game.scenes.currentName().equals("probe");i++) Thread.sleep(50);
		// Menu item 1 reaches the scene as an IE_CMD event with x 7.
		shadowOf(Screen.activity).clickMenuItem(1);
		awaitEvent(probe, GameProcessor.InputEvent.IE_CMD, 7);
		post(1000, request(0, 40, ""));
		assertTrue(Game.dialogShowing);
		click(DialogInterface.BUTTON_POSITIVE);
		awaitEvent(probe, GameProcessor.InputEvent.IE_TEXT, 40);
		post(1000, request(1, 0, ""));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		post(1000, request(2, 50, "ab_c!d-e12345678"));
		EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.profilename_edit);
		// The name field drops ! and -, then keeps 8 characters: ab_cde12345678 becomes ab_cde12.
		assertEquals("ab_cde12", name.getText().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		awaitEvent(probe, GameProcessor.InputEvent.IE_TEXT, 51);
		post(1000, request(3, 0, "ab1-0cD"));
		EditText code = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.profilename_edit);
		// The code field upper-cases and drops - and 0: ab1-0cD becomes AB1CD.
		assertEquals("AB1CD", code.getText().toString());
		post(1000, request(4, 1, ""));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Game.session.retrying);
		assertFalse(Game.dialogShowing);
		// With retryTimer at 1, the 5000 message ends the retry that the negative button started.
		Game.session.retryTimer = 1;
		post(5000, null);
		assertFalse(Game.session.retrying);
		// Clearing the latest shadow dialog lets assertNull show that type 6 with option 10 opens
		// none.
		ShadowAlertDialog.reset();
		post(1000, request(6, 10, ""));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		post(1000, request(6, 1, ""));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		post(1000, request(4, 1, ""));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.activity.isFinishing());
		assertFalse(Game.running);
	}
}
