package game.crystallight;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.Robolectric;

import alrorio.crlengine.GameProcessor.InputEvent;
import alrorio.crystallight.Game;
import alrorio.crystallight.MainActivity;
import alrorio.crystallight.MenuScene;

/**
 * A player on the test thread: the launcher starts, and input, updates and drawing go through
 * the scene manager as the render loop hands them on, without the loop's thread.
 */
public class Play {
	public static MainActivity activity;

	public static DefGame start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Game.navigator.load();
		step();
		return Game.scenes.find("menu") == null ? null : ((MenuScene) Game.scenes.find("menu")).game;
	}

	public static void step() {
		Game.animator.update(0.04f);
		Game.scenes.update(0.04f);
	}

	public static void seconds(float s) {
		for(int i = 0;i < s * 25;i++) step();
	}

	public static void send(int type, int x, int y) {
		InputEvent ev = new InputEvent();
		ev.type = type;
		ev.x = x;
		ev.y = y;
		Game.scenes.dispatch(ev);
		Game.scenes.flush();
	}

	public static void tap(int x, int y) {
		send(InputEvent.IE_MOTION_DOWN, x, y);
		send(InputEvent.IE_MOTION_UP, x, y);
		step();
	}

	/** The centre of a map tile on the screen. */
	public static void tapTile(int tile) {
		tap(tile % 7 * 44 + 28, tile / 7 * 44 + 27);
	}

	public static void tapSlot(int slot) {
		tap(slot * 44 + 6 + slot / 3 * 54 + 20, 422);
	}

	public static void tapMenu(int button) {
		tap(160, 252 + (button - 1) * 60 + 20);
		step();
	}

	/** A campaign level of a player who has passed the first level before (no first-level hints). */
	public static DefGame campaign(float mana) {
		DefGame game = start();
		alrorio.crlengine.Scene.data.getProfile().passTimes[0] = 1;
		tapMenu(MenuScene.CAMPAIGN);
		game.getSaveData().f[2] = mana;
		return game;
	}

	public static void tapElement(DefGame game, int index) {
		tap((int) game.elements[index].getX() + 20, (int) game.elements[index].getY() + 20);
	}

	/** The lines of the tip on show. */
	public static String tip() throws Exception {
		TipPanel panel = ((MenuScene) alrorio.crlengine.Scene.main).tipPanel;
		java.lang.reflect.Field labels = TipPanel.class.getDeclaredField("labels"), count = TipPanel.class.getDeclaredField("labelCount");
		java.lang.reflect.Field lines = alrorio.crlengine.TextLabel.class.getDeclaredField("lines");
		labels.setAccessible(true);
		count.setAccessible(true);
		lines.setAccessible(true);
		StringBuilder text = new StringBuilder(panel.tipType + ":");
		for(int i = 0;i < count.getInt(panel);i++) {
			text.append(String.join("\n", (String[]) lines.get(((Object[]) labels.get(panel))[i]))).append('|');
		}
		return text.toString();
	}

	/** Closes the tip on show with a tap, once its pointer lets taps through. */
	public static void close(DefGame game) {
		seconds(1);
		tap(160, 240);
	}

	public static Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		Game.scenes.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static boolean monsterWalks(DefGame game, float distance) {
		for(int c = 0;c < game.monsterPool.end;c++) {
			if(game.monsterPool.items[c].active && game.monsterPool.items[c].data.f[2] > distance) return true;
		}
		return false;
	}

	public static float mana(DefGame game) {
		return game.getSaveData().f[2];
	}

	/** Plays like a player who builds towers and plugs crystals into them, until the level ends. */
	public static void defend(DefGame game, int[] spots, int untilWave) {
		while(game.getSaveData().i[0] != 2 && game.getSaveData().i[3] < untilWave) {
			int spot = -1;
			for(int t : spots) if(spot == -1 && game.tileMap.cells[t].objCode != 1) spot = t;
			DefGame.SaveData s = game.getSaveData();
			int emptyTower = -1;
			for(int t = 0;t < 63;t++) {
				if(game.tileMap.cells[t].objCode == 1 && game.tileMap.cells[t].gemIdx == -1) emptyTower = t;
			}
			if(s.i[0] == 1) tap(160, 240);
			else if(emptyTower != -1 && mana(game) >= 150) {
				tapSlot(0);
				tapSlot(0);
				tapSlot(0);
				tapTile(emptyTower);
			}
			else if(emptyTower == -1 && spot != -1 && mana(game) >= s.f[4]) {
				tap((int) game.elements[12].getX() + 20, (int) game.elements[12].getY() + 20);
				tapTile(spot);
			}
			seconds(1);
		}
	}
}
