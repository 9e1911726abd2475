/*
 * Checks game rules one object at a time: entity pool allocation, path positions, the vortex and
 * mine effects on monsters placed at a chosen path distance, crystal mixing, and the tip text for
 * enchant and vortex spells.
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
public class RulesTest {
	@Test
	public void poolHandsOutTheFirstFreeEntryAndReleasesEachOnce() {
		DefGame.EntityPool pool = new DefGame.EntityPool();
		pool.items = new Entity[] {new Monster(), new Monster()};
		pool.reset();
		// allocate returns the first inactive index without marking it; the test sets active
		// itself, and a full pool of 2 answers 2.
		assertEquals(0, pool.allocate());
		pool.items[0].active = true;
		assertEquals(1, pool.allocate());
		pool.items[1].active = true;
		assertEquals(2, pool.allocate());
		assertEquals(2, pool.count);
		assertEquals(2, pool.end);
		pool.release(0);
		// A second release of index 0 leaves count at 1; end drops to 1 only when the last entry
		// is released.
		pool.release(0);
		assertEquals(1, pool.count);
		assertEquals(2, pool.end);
		pool.release(1);
		assertEquals(0, pool.count);
		assertEquals(1, pool.end);
		assertEquals(0, pool.allocate());
	}

	@Test
	public void pathRunsFromTheGateToTheShieldWithTheSideOffset() {
		PathPlanner path = new PathPlanner();
		path.build(new int[] {8, 15, 22, 23});
		float[] p = new float[2];
		// Distance 0 is the centre of tile 8, (44 + 28, 44 + 27).
		assertEquals(8, path.locate(0, 0, p));
		assertEquals(72, p[0], 0.01f);
		assertEquals(71, p[1], 0.01f);
		assertEquals(23, path.locate(path.getLength(), 0, p));
		assertEquals(116, p[0], 0.01f);
		// 50 along the first leg from (72, 71) gives y 121, inside tile 15 (centre y 115), and
		// side offset 6 moves x from 72 to 66.
		assertEquals(15, path.locate(50, 6, p));
		assertEquals(66, p[0], 0.01f);
		assertEquals(121, p[1], 0.01f);
	}

	private static Monster monsterAt(DefGame game, int type, float distance) {
		Monster m = (Monster) game.monsterPool.items[game.monsterPool.allocate()];
		m.spawn(type, 1000, 1, 2, 0, 0);
		m.data.f[2] = distance;
		return m;
	}

	@Test
	public void vortexTurnsMonstersBackUntilItsChargesRunOutButNotBosses() {
		DefGame game = Play.campaign(0);
		TileMap.Cell vortex = game.tileMap.cells[24];
		vortex.objCode = 3;
		vortex.useCnt = 2;
		DefGame.Tuning.spellPower = 4;
		Monster boss = monsterAt(game, Monster.FIRST_BOSS, 170);
		// A boss at the vortex gets no turn-back time in f[14].
		boss.update(0.04f);
		assertEquals(0, boss.data.f[14], 0);
		Monster m = monsterAt(game, 0, 170);
		m.update(0.04f);
		// With spellPower 4, an ordinary monster gets 3 in f[14], and one more second moves it
		// back below 170.
		assertEquals(3, m.data.f[14], 0.01f);
		m.update(1);
		assertTrue(m.data.f[2] < 170);
		monsterAt(game, 1, 170).update(0.04f);
		// After one more monster, the vortex's objCode is 0.
		assertEquals(0, vortex.objCode);
	}

	@Test
	public void mineExplodesOnAMonsterNearItAndHurtsAllInRangeOnce() {
		DefGame game = Play.campaign(0);
		Gem mine = new Gem();
		mine.create(0, 2);
		mine.data.f[14] = 110;
		mine.data.f[15] = 154;
		mine.startMining();
		Monster near = monsterAt(game, 0, 132);
		Monster inRange = monsterAt(game, 0, 100);
		Monster far = monsterAt(game, 0, 500);
		for(Monster m : new Monster[] {near, inRange, far}) m.update(0);
		mine.update(0.04f);
		assertTrue(mine.isConsumed());
		// isConsumed reports true once, then false.
		assertFalse(mine.isConsumed());
		assertTrue(near.data.f[3] < 1000 && inRange.data.f[3] < 1000);
		// Only the monster at 500 keeps its full 1000 health.
		assertEquals(1000, far.data.f[3], 0);
	}

	@Test
	public void mixingAddsPowerAndEffectsAndTwoOfOneLevelMakeTheNext() {
		Gem red = new Gem(), red2 = new Gem(), ice = new Gem();
		red.create(0, 1);
		red2.create(0, 1);
		ice.create(3, 2);
		float alone = red.data.f[0];
		red.mix(red2);
		assertEquals(2, red.data.i[2]);
		// Two level-1 reds make level 2 with 2.1 times the f[0] of one.
		assertEquals(alone * 2.1f, red.data.f[0], 0.01f);
		red.mix(ice);
		assertEquals(3, red.data.i[2]);
		// Adding a level-2 ice crystal gives level 3 and sets both f[8] and f[12].
		assertTrue(red.data.f[8] > 0 && red.data.f[12] > 0);
		ice.create(3, 1);
		ice.mix(red);
		// A level-1 crystal mixed with a level-3 one stays at level 3.
		assertEquals(3, ice.data.i[2]);
	}

	@Test
	public void enchantAndVortexTipsPrintTheCostsAndChancesTheRulesUse() throws Exception {
		Play.start();
		TipPanel panel = ((alrorio.crystallight.MenuScene) alrorio.crlengine.Scene.main).tipPanel;
		Gem gem = new Gem();
		gem.create(1, 2);
		gem.data.f[16] = 2;
		panel.showTip(4, gem, 0);
		// Gem type 1 at level 2, with f[16] at 2, gives a range cost of 150 and +3.
		assertTrue(Play.tip(), Play.tip().matches("4:Increase Range\\|Mana cost: 150\\|.*for Crystal level 2: \\+3\\|"));
		gem.data.f[17] = 1;
		panel.showTip(5, gem, 0);
		assertTrue(Play.tip().startsWith("5:Increase Firing Speed|Mana cost: 125|"));
		panel.showTip(4, null, 0);
		assertTrue(Play.tip().startsWith("4:Increase Range|"));
		panel.showTip(5, null, 0);
		assertTrue(Play.tip().startsWith("5:Increase Firing Speed|"));
		DefGame.Tuning.spellPower = 2;
		panel.showTip(8, null, 0);
		// With spellPower 2, the vortex tip gives a 50% chance and a collapse after 20 monsters.
		assertTrue(Play.tip().startsWith("8:Vortex|Mana cost: 100|50% chance to baffle a monster:\nmonster in vortex changes direction\nto opposite for 3 seconds.\nIt collapses after 20 monsters"));
	}
}
