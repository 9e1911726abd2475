/*
 * Starts the game's shared state in onCreate and shows its view; it pauses the render thread on
 * pause, stops it and frees the sounds on destroy, and adds an Info menu item.
 */
package alrorio.crystallight;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/** The launcher: builds the game and shows its view. */
public class MainActivity extends Activity {
	private static final int MENU_INFO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Game.start(this);
		setContentView(Game.view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both the view and its render thread are checked before pausing.
		if(Game.view != null && Game.view.getRenderThread() != null) Game.view.getRenderThread().pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(Game.view != null) Game.view.stopThread();
		Game.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_INFO, 0, "Info");
		return true;
	}

	/** Info asks the level for help mode (command 7). */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_INFO && Game.view != null && Game.view.getRenderThread() != null) {
			// The result of postCommand decides whether the menu item counts as handled.
			return Game.view.getRenderThread().postCommand(7);
		}
		return super.onOptionsItemSelected(item);
	}
}
