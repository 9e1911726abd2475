/*
 * Runs whole flows from the menu: the tutorial's tips in order, battle monsters at normal and
 * hard, first-level hints and story tips that show only once, saving and resuming a level through
 * its dialog, and a save whose level id is unknown. Each tip is checked by its type on the menu
 * scene's panel, with i[0] at 1 while it is open, and is closed by a tap.
 */
package game.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import alrorio.crlengine.Scene;
import alrorio.crystallight.Game;
import alrorio.crystallight.MenuScene;
import alrorio.crystallight.Screen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModesTest {
	private static int tipType() {
		return ((MenuScene) Scene.main).tipPanel.tipType;
	}

	/** Closes the tip, which must be the given step. */
	private static void step(DefGame game, int type) {
		// i[0] must be 1 while the tip is open.
		assertEquals(type, tipType());
		assertEquals(1, game.getSaveData().i[0]);
		Play.close(game);
	}

	@Test
	public void tutorialRunsFromTheFirstTipToTheEnd() {
		DefGame game = Play.start();
		Play.tapMenu(MenuScene.TUTORIAL);
		assertEquals(100, game.getSaveData().i[1]);
		// Row 4 of the level data holds 8 values per entry, so 160 values make 20 entries.
		assertEquals(20, game.getLevelData()[4].length / 8);
		step(game, 11);
		step(game, 12);
		step(game, 13);
		Play.tapSlot(0);
		Play.tapSlot(0);
		step(game, 14);
		step(game, 14);
		step(game, 15);
		Play.tapTile(13);
		Play.tap(60, 380);
		step(game, 6);
		step(game, 16);
		Play.tapSlot(0);
		Play.tapTile(16);
		step(game, 17);
		step(game, 18);
		Play.tap(60, 60);
		// Waits up to 60 seconds while no tip is open, until tip 19 appears.
		for(int i = 0;i < 60 && game.getSaveData().i[0] == 0;i++) Play.seconds(1);
		step(game, 19);
		step(game, 20);
		Play.tapElement(game, 12);
		Play.tapTile(30);
		step(game, 21);
		game.getSaveData().f[2] = 150;
		Play.tapSlot(1);
		Play.tapSlot(1);
		Play.tapSlot(1);
		Play.tap(162, 422);
		Play.tapTile(16);
		Play.tap(162, 422);
		step(game, 22);
		step(game, 23);
		Play.tap(162, 422);
		Play.tapElement(game, 16);
		step(game, 24);
		Play.tapElement(game, 15);
		Play.tapTile(25);
		step(game, 25);
		Play.seconds(1);
		assertEquals(0, game.getSaveData().i[0]);
		// After the last tip, i[0] is back at 0 and tile 25, the last one tapped, is locked.
		assertTrue(game.tileMap.cells[25].isLocked);
	}

	@Test
	public void battleNormalAndHardUseTheBalancedMonsters() {
		DefGame game = Play.start();
		MenuScene menu = (MenuScene) Scene.main;
		Play.tapMenu(MenuScene.BATTLE);
		assertEquals(1000, game.getSaveData().i[1]);
		int normal = game.getLevelData()[4][2];
		// Entry 2 of the first monster row matches the menu's balance table; hard mode must give
		// more than twice that value.
		assertEquals(menu.balance.monsterData[0][2], normal);
		menu.endLevel(false);
		Play.step();
		Play.tapMenu(MenuScene.BATTLE_HARD);
		assertEquals(2, Scene.data.getParams().gameMode);
		assertEquals(1, Scene.data.getParams().curBattleHardness);
		assertTrue(game.getLevelData()[4][2] > normal * 2);
	}

	@Test
	public void firstLevelHintsAndStoryTipsShowOnce() {
		DefGame game = Play.start();
		Play.tapMenu(MenuScene.CAMPAIGN);
		step(game, 38);
		Play.tapSlot(0);
		Play.tapSlot(0);
		step(game, 39);
		Play.tapSlot(0);
		Play.tapTile(16);
		step(game, 40);
		MenuScene menu = (MenuScene) Scene.main;
		// Each of these levels shows its story tip on the first start only; the second start of
		// the same level opens no tip, so i[0] stays 0.
		for(int level : new int[] {7, 14, 40}) {
			menu.endLevel(false);
			Scene.data.getProfile().level = level;
			Play.step();
			Play.tapMenu(MenuScene.CAMPAIGN);
			step(game, level == 7 ? 32 : level == 14 ? 33 : 34);
			menu.endLevel(false);
			Play.step();
			Play.tapMenu(MenuScene.CAMPAIGN);
			assertEquals(0, game.getSaveData().i[0]);
		}
	}

	/** Presses a button of the level dialog. */
	private static void choose(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the click posts before the test goes on.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapBackTileSavesAndExitsToResumeOnTheNextStartAndBackReturnsToMenu() {
		DefGame game = Play.campaign(500);
		Play.tapElement(game, 12);
		Play.tapTile(30);
		Play.tapSlot(0);
		Play.tapSlot(0);
		Play.tapSlot(0);
		Play.tapTile(16);
		Play.seconds(1);
		Play.tap(60, 60);
		Play.seconds(3);
		// The state is taken after a tower on tile 30, a crystal on tile 16 and 3 seconds of a
		// started wave with monsters out.
		DefGame.SaveData before = (DefGame.SaveData) game.saveState();
		int monsters = game.monsterPool.count;
		assertTrue(monsters > 0);
		Play.tapTile(6);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Tile 6 opens the level dialog, and its neutral button finishes the activity.
		choose(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Play.activity.isFinishing());
		game = Play.start();
		Play.step();
		assertEquals("game", Game.scenes.currentName());
		DefGame.SaveData after = game.getSaveData();
		assertEquals(before.f[0], after.f[0], 0.01f);
		assertEquals(before.f[2], after.f[2], 0.5f);
		assertEquals(before.i[3], after.i[3]);
		assertEquals(monsters, game.monsterPool.count);
		assertEquals(1, game.tileMap.cells[30].objCode);
		assertTrue(game.tileMap.cells[16].gemIdx != -1);
		Screen.back(Play.activity);
		// Back opens the dialog again; its positive button leaves to the menu, and a later start
		// opens the menu instead of resuming.
		choose(DialogInterface.BUTTON_POSITIVE);
		Play.step();
		assertEquals("menu", Game.scenes.currentName());
		Play.start();
		assertEquals("menu", Game.scenes.currentName());
	}

	@Test
	public void aSaveWithAnUnknownLevelStartsTheLevelAfresh() {
		DefGame game = Play.start();
		DefGame.SaveData bad = new DefGame.SaveData();
		// Level id 2000 and mana 77 go into a save marked as not exited by the user, so the next
		// start resumes it.
		bad.i[1] = 2000;
		bad.f[2] = 77;
		Scene.data.levelState = bad;
		Scene.data.getParams().userExit = false;
		Scene.data.save();
		game = Play.start();
		Play.step();
		assertEquals("game", Game.scenes.currentName());
		assertEquals(0, game.getSaveData().i[1]);
		// The unknown id falls back to level 0, with mana near 250 instead of the saved 77.
		assertEquals(250, game.getSaveData().f[2], 1);
	}
}
