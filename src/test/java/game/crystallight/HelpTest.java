/*
 * Drives a campaign level through Play and checks the tip panel text for a crystal, the shield,
 * the next wave, the build-tower element, a monster and a vortex tile, closing each tip before
 * opening the next.
 */
package game.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import alrorio.crlengine.GameProcessor.InputEvent;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {
	@Test
	public void helpModeOpensTipsWithTheRulesValuesAndATapClosesThem() throws Exception {
		DefGame game = Play.campaign(300);
		Play.tapSlot(0);
		Play.tapSlot(0);
		Play.tapSlot(0);
		Play.tapTile(16);
		Play.tapTile(13);
		Play.tapTile(16);
		DefGame.SaveData s = (DefGame.SaveData) game.saveState();
		// The attack range is gemdf[0] to gemdf[0] + gemdf[1], each cut to an int.
		assertTrue(Play.tip(), Play.tip().startsWith("0:Crystal level 1|Attack: " + (int) s.gemdf[0] + "-" + (int) (s.gemdf[0] + s.gemdf[1]) + "|"));
		Play.draw();
		Play.close(game);
		// Closing the tip sets i[0] back to 0.
		assertEquals(0, game.getSaveData().i[0]);
		Play.send(InputEvent.IE_KEY_DOWN, 19, 0);
		Play.tap(60, 380);
		assertTrue(Play.tip().startsWith("6:Magic Shield|"));
		Play.close(game);
		Play.send(InputEvent.IE_KEY_DOWN, 84, 0);
		Play.tap(60, 60);
		assertEquals("9:Next Wave: 1 of 8|Monster type: Driller|Quantity: 4|Health: 12|", Play.tip());
		Play.close(game);
		Play.send(InputEvent.IE_CMD, 7, 0);
		Play.tapElement(game, 12);
		assertTrue(Play.tip().startsWith("2:Build Tower|Mana cost: 200|"));
		Play.close(game);
		Monster m = (Monster) game.monsterPool.items[game.monsterPool.allocate()];
		m.spawn(2, 50, 3, 2, 0, 0);
		m.data.f[2] = 300;
		Play.step();
		// 25 moves trace a circle of radius 40 round (160, 240) in steps of pi/12.
		for(int a = 0;a <= 24;a++) {
			Play.send(InputEvent.IE_MOTION_MOVE, 160 + (int) (40 * Math.cos(a * Math.PI / 12)), 240 + (int) (40 * Math.sin(a * Math.PI / 12)));
		}
		Play.tap((int) m.data.f[7], (int) m.data.f[8]);
		// The spawn arguments 50, 3 and 2 come back as maximum health, mana for kill and defence
		// points dec.
		assertTrue(Play.tip().startsWith("1:Tank|Health: " + (int) m.data.f[3] + "/50|Mana for kill: 3|Defence points dec: 2|"));
		Play.close(game);
		// Tile 24, whose centre is (160, 159), becomes a vortex with 7 charges.
		game.tileMap.cells[24].objCode = 3;
		game.tileMap.cells[24].useCnt = 7;
		Play.tapTile(13);
		Play.tapTile(24);
		assertTrue(Play.tip().startsWith("36:Vortex|Charges left: 7|25% chance"));
		Play.draw();
	}
}
