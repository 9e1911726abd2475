/*
 * Plays the first campaign level to a win with Play.defend and to a loss by waiting, then checks
 * the level result in the save data and in the profile.
 */
package game.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import alrorio.crlengine.Scene;
import alrorio.crystallight.Game;
import alrorio.crystallight.MenuScene;
import alrorio.crystallight.Screen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelTest {
	@Test
	public void firstLevelIsWonByTowersWithCrystalsAndTheNextLevelFollows() throws Exception {
		DefGame game = Play.start();
		Play.tapMenu(MenuScene.CAMPAIGN);
		assertEquals("game", Game.scenes.currentName());
		// Tower spots in the order defend builds on them; it picks the first one that has no tower
		// yet (objCode 1).
		int[] spots = {30, 32, 39, 9, 29, 31};
		Play.defend(game, spots, 2);
		// Up to 500 frames pass until a monster is more than 100 along the path, so the saved
		// picture shows one.
		for(int i = 0;i < 500 && !Play.monsterWalks(game, 100);i++) Play.step();
		Screen.save(Play.draw(), "target/level.png");
		// With untilWave 99, defend plays on until i[0] turns 2.
		Play.defend(game, spots, 99);
		assertEquals(1, game.getSaveData().i[7]);
		Play.seconds(2);
		Play.tap(160, 240);
		Play.step();
		assertEquals("menu", Game.scenes.currentName());
		assertEquals(2, Scene.data.getProfile().level);
		assertTrue(Scene.data.getProfile().score[0] > 0);
		assertEquals(1, Scene.data.getProfile().passTimes[0]);
	}

	@Test
	public void firstLevelIsLostByDoingNothing() {
		DefGame game = Play.start();
		Play.tapMenu(MenuScene.CAMPAIGN);
		// Each second that i[0] is 1 gets a tap that closes the tip, so the level runs on until
		// i[0] is 2; the loop gives up after 1000 seconds.
		for(int i = 0;i < 1000 && game.getSaveData().i[0] != 2;i++) {
			if(game.getSaveData().i[0] == 1) Play.tap(160, 240);
			Play.seconds(1);
		}
		System.err.println("RESULT lose wave=" + game.getSaveData().i[3]);
		assertEquals(2, game.getSaveData().i[0]);
		assertEquals(0, game.getSaveData().i[7]);
		assertEquals(0, Scene.data.getProfile().passTimes[0]);
	}
}
