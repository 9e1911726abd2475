/*
 * Plays campaign scenes through the Play helper and asserts on the save data and the tile map:
 * building, crystal handling, forcing a wave, the speed button and the shield.
 */
package game.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameplayTest {
	@Test
	public void buildsCostManaLandOnTheirTilesAndTowerAndPuddlePricesGrow() {
		DefGame game = Play.campaign(500);
		DefGame.SaveData s = game.getSaveData();
		Play.tapElement(game, 12);
		Play.tapTile(23);
		// Tile 23 is on the road, and a tower needs ground off the road, so nothing is built.
		assertEquals(0, game.tileMap.cells[23].objCode);
		Play.tapElement(game, 12);
		Play.tapTile(30);
		assertEquals(1, game.tileMap.cells[30].objCode);
		assertEquals(300, s.f[2], 0.5f);
		assertEquals(300, s.f[4], 0.01f);
		Play.tapElement(game, 13);
		Play.tapTile(23);
		assertEquals(2, game.tileMap.cells[23].objCode);
		assertEquals(150, s.f[5], 0.01f);
		Play.tapElement(game, 14);
		Play.tapTile(24);
		assertEquals(3, game.tileMap.cells[24].objCode);
		// useCnt is (int) (10 * spellPower), so 10 here means spellPower is 1.
		assertEquals(10, game.tileMap.cells[24].useCnt);
		assertEquals(100, s.f[2], 0.5f);
		s.f[2] = 300;
		Play.tapSlot(0);
		Play.tapSlot(0);
		Play.tapSlot(0);
		Play.tapElement(game, 15);
		Play.tapTile(25);
		assertTrue(game.tileMap.cells[25].isLocked);
		DefGame.SaveData saved = (DefGame.SaveData) game.saveState();
		assertTrue(saved.gemdb[0]);
	}

	@Test
	public void crystalsAreCreatedMovedSwappedMixedAndEnchanted() {
		DefGame game = Play.campaign(300);
		Play.tapSlot(0);
		Play.tapSlot(0);
		Play.tapSlot(1);
		Play.tapSlot(1);
		assertEquals(0, Play.mana(game), 0.5f);
		Play.tapSlot(0);
		Play.tapTile(16);
		int first = game.tileMap.cells[16].gemIdx;
		Play.tapSlot(1);
		Play.tapTile(16);
		int second = game.tileMap.cells[16].gemIdx;
		assertTrue(first != second && second != -1);
		DefGame.SaveData s = (DefGame.SaveData) game.saveState();
		assertEquals(0, s.gemdi[first * 3]);
		assertEquals(1, s.gemdi[first * 3 + 1]);
		Play.tapTile(16);
		Play.tap(162, 422);
		Play.tapSlot(1);
		Play.tap(162, 422);
		s = (DefGame.SaveData) game.saveState();
		assertEquals(1, s.i[6]);
		assertEquals(2, s.gemdi[2]);
		assertEquals(6, s.gemdi[1]);
		game.getSaveData().f[2] = 500;
		Play.tap(162, 422);
		Play.tapElement(game, 16);
		Play.tapElement(game, 17);
		s = (DefGame.SaveData) game.saveState();
		assertEquals(1, s.gemdf[16], 0);
		assertEquals(1, s.gemdf[17], 0);
		assertEquals(s.gemdf[3] + 6, s.gemdf[2], 0.01f);
		assertEquals(300, s.f[2], 0.5f);
		// A gem made from the first 19 saved floats supplies the getPower used in the score
		// expected at the end of the test.
		Gem left = new Gem();
		System.arraycopy(s.gemdf, 0, left.data.f, 0, 19);
		float score = s.f[0];
		s.i[3] = 99;
		Play.step();
		assertEquals(1, s.i[7]);
		assertEquals((int) ((s.gemdi[2] * 0.4f + 5) / 5 * left.getPower() * 100), s.f[0] - score, 1);
	}

	@Test
	public void forcingAWaveScoresAndTheSpeedButtonToggles() {
		DefGame game = Play.campaign(100);
		Play.seconds(1);
		Play.tap(57, 57);
		Play.seconds(3);
		assertEquals(1, game.getSaveData().i[3]);
		assertTrue(game.getSaveData().f[0] > 0);
		// Health 10000 keeps the monster alive through the steps that measure its walk.
		Monster m = (Monster) game.monsterPool.items[game.monsterPool.allocate()];
		m.spawn(0, 10000, 1, 2, 0, 0);
		float normal = walked(m);
		Play.tap(242, 22);
		// With the speed button on, one step walks 2.5 times as far; a second tap restores the
		// normal distance.
		assertEquals(normal * 2.5f, walked(m), 0.01f);
		Play.tap(242, 22);
		assertEquals(normal, walked(m), 0.01f);
	}

	private static float walked(Monster m) {
		// Resetting the distance to 100 before each step makes the two walks comparable and keeps
		// the monster short of the shield.
		m.data.f[2] = 100;
		Play.step();
		return m.data.f[2] - 100;
	}

	@Test
	public void shieldTapBuysDefenceAndAMonsterAtTheShieldCostsIt() {
		DefGame game = Play.campaign(300);
		DefGame.SaveData s = game.getSaveData();
		float defence = s.f[3];
		Play.tap(60, 380);
		assertEquals(defence + 5, s.f[3], 0);
		// The tap adds 5 defence and leaves 250 mana.
		assertEquals(250, s.f[2], 0.5f);
		Monster m = (Monster) game.monsterPool.items[game.monsterPool.allocate()];
		m.spawn(0, 100, 1, 4, 0, 0);
		m.data.f[2] = game.pathPlanner.getLength() - 0.1f;
		Play.step();
		// A monster that takes 4 defence reaches the shield: defence + 5 - 4 leaves defence + 1.
		assertEquals(defence + 1, s.f[3], 0);
		// Update sets the distance to 0 at the shield, so the monster stays active and is back
		// near the gate.
		assertTrue(m.active && m.data.f[2] < 5);
		s.f[3] = 4;
		m.data.f[2] = game.pathPlanner.getLength() - 0.1f;
		// With defence at 4, the same hit leaves none, which the checks below read.
		Play.step();
		assertEquals(2, s.i[0]);
		assertEquals(0, s.i[7]);
		assertFalse(s.f[3] > 0);
	}
}
