/*
 * Starts the launcher at 480 by 800, so frames are scaled from the 320 by 480 logical grid that
 * Screen.shows reads.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the launcher, the render thread and the menu, saved to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@After
	public void stop() {
		Screen.stop();
	}

	@Test
	public void startShowsTheMenu() throws Exception {
		Screen.start(480, 800);
		// This is only the pixel check; the name check below ties that frame to the menu scene.
		Bitmap menu = Screen.await(f -> Screen.shows(f, 70, 256, 0x2050a0));
		assertEquals("menu", Game.scenes.currentName());
		Screen.save(menu, "target/start.png");
	}
}
