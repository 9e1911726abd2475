package game.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;

import alrorio.crlengine.Sprite;

/**
 * An iron monster walking the road. f: 0 speed, 1 side offset, 2 distance along the road,
 * 3 health, 4 full health, 5 mana for a kill, 6 defence taken, 7/8 screen position, 10 acid damage
 * per second, 11 acid time, 12 frozen slow %, 13 frozen time, 14 time left walking back, 15 delay
 * before it enters. i: 1 type (-1 none), 2 road tile it is on, 4 wave.
 */
public class Monster extends Entity {
	/**
	 * Per type: 0 speed (px/s), 1 size, 2 health, 3 mana, 4 defence taken, 5 count (factors of the
	 * wave's), 6 speed on a puddle, 7 frost and 8 acid taken (factors), 9 spacing (px).
	 */
	public static final float[][] types = {
		{32, 18, 1.0f, 1, 2, 1.0f, 0.5f, 1.0f, 1.0f, 40},
		{44, 16, 0.7f, 1, 2, 1.2f, 0.5f, 1.0f, 1.0f, 36},
		{26, 22, 1.6f, 1, 2, 0.7f, 0.6f, 0.8f, 1.0f, 48},
		{36, 18, 1.0f, 1, 2, 1.0f, 0.4f, 1.0f, 0.6f, 40},
		{30, 20, 1.2f, 1, 2, 1.0f, 0.5f, 0.6f, 1.0f, 44},
		{50, 14, 0.6f, 1, 2, 1.4f, 0.6f, 1.0f, 1.0f, 30},
		{28, 20, 1.4f, 1, 3, 0.8f, 0.5f, 1.0f, 0.8f, 44},
		{38, 18, 1.0f, 1, 2, 1.0f, 0.3f, 1.0f, 1.0f, 40},
		{24, 24, 2.0f, 2, 3, 0.6f, 0.7f, 0.7f, 0.7f, 52},
		{46, 16, 0.8f, 1, 2, 1.3f, 0.5f, 1.0f, 1.0f, 34},
		{34, 22, 1.5f, 2, 3, 0.8f, 0.5f, 0.8f, 0.8f, 46},
		{22, 26, 6.0f, 6, 6, 0.2f, 0.8f, 0.5f, 0.5f, 60},
		{26, 26, 5.0f, 6, 6, 0.2f, 0.8f, 0.5f, 0.5f, 60},
		{20, 28, 7.0f, 7, 8, 0.2f, 0.8f, 0.4f, 0.6f, 64},
		{28, 26, 5.0f, 6, 6, 0.2f, 0.7f, 0.6f, 0.4f, 60},
		{18, 28, 9.0f, 9, 10, 0.1f, 0.9f, 0.3f, 0.3f, 70}
	};
	public static final String[] NAMES = {"Driller", "Runner", "Tank", "Digger", "Crusher", "Scout", "Hammer",
		"Roller", "Walker", "Spider", "Grinder", "Boss Driller", "Boss Runner", "Boss Tank", "Boss Digger", "Forge Boss"};
	/** Bosses shake the screen when killed and are not turned by vortexes. */
	public static final int FIRST_BOSS = 11;

	private static DefGame game = null;
	private static Sprite images = null;
	private static final Paint bar = new Paint();
	private final float[] pos = new float[2];
	private boolean reached = false;

	public Monster() {
		super(16, 5, 0);
		data.i[1] = -1;
	}

	public static void setGame(DefGame defGame) {
		game = defGame;
	}

	public static void initStatics() {
		if(images == null) images = new Sprite("monsters", "img/game/monsters.png", types.length);
	}

	public static void releaseStatics() {
		if(images != null) images.getBitmap().recycle();
		images = null;
	}

	public void spawn(int type, int health, int mana, int defence, int sideOffset, int wave) {
		float[] f = data.f;
		java.util.Arrays.fill(f, 0);
		data.i[1] = type >= 0 && type < types.length ? type : -1;
		data.i[2] = -1;
		data.i[4] = wave;
		active = data.i[1] != -1;
		if(!active) return;
		f[0] = types[type][0];
		f[1] = sideOffset;
		f[3] = health;
		f[4] = health;
		f[5] = mana;
		f[6] = defence;
		reached = false;
	}

	/** After a restore: the saved distance, health and delay are set; the rest follows. */
	public void restore() {
		data.i[2] = -1;
		reached = false;
	}

	public void update(float dt) {
		if(!active) return;
		float[] f = data.f;
		if(f[15] > 0) {
			f[15] -= dt;
			if(f[15] > 0) return;
			dt = -f[15];
			f[15] = 0;
		}
		if(f[11] > 0) {
			f[3] -= f[10] * Math.min(dt, f[11]);
			f[11] -= dt;
			if(f[11] <= 0) f[10] = 0;
		}
		if(f[13] > 0) {
			f[13] -= dt;
			if(f[13] <= 0) f[12] = 0;
		}
		if(f[3] <= 0) {
			kill();
			return;
		}
		int type = data.i[1];
		float speed = f[0] * (1 - f[12] / 100);
		if(data.i[2] >= 0 && game.tileMap.cells[data.i[2]].objCode == 2) speed *= types[type][6];
		if(f[14] > 0) {
			f[14] -= dt;
			f[2] = Math.max(0, f[2] - speed * dt);
		}
		else f[2] += speed * dt;
		if(f[2] >= game.pathPlanner.getLength()) {
			// The shield throws the monster back to the gate.
			reached = true;
			f[2] = 0;
			f[14] = 0;
		}
		int tile = game.pathPlanner.locate(f[2], f[1], pos);
		f[7] = pos[0];
		f[8] = pos[1];
		if(tile != data.i[2]) {
			data.i[2] = tile;
			enterVortex(game.tileMap.cells[tile]);
		}
	}

	/** A vortex turns a monster back for 3 s at a 25% * spellPower chance and loses a charge each time. */
	private void enterVortex(TileMap.Cell cell) {
		if(cell.objCode != 3 || data.i[1] >= FIRST_BOSS || data.f[14] > 0) return;
		if(Math.random() >= 0.25f * DefGame.Tuning.spellPower) return;
		data.f[14] = 3;
		if(--cell.useCnt <= 0) {
			cell.objCode = 0;
			cell.useCnt = 0;
		}
	}

	/** True once each time the monster has reached the shield. */
	public boolean reachedCore() {
		boolean r = reached;
		reached = false;
		return r;
	}

	/** Whether the monster walks the road and can be hit. */
	public boolean isOnRoad() {
		return active && data.f[15] <= 0;
	}

	public void hit(float damage) {
		data.f[3] -= damage;
		if(data.f[3] <= 0) kill();
	}

	public void poison(float perSecond, float seconds) {
		data.f[10] = Math.max(data.f[10], perSecond * types[data.i[1]][8]);
		data.f[11] = Math.max(data.f[11], seconds);
	}

	public void freeze(float percent, float seconds) {
		data.f[12] = Math.min(90, Math.max(data.f[12], percent * types[data.i[1]][7]));
		data.f[13] = Math.max(data.f[13], seconds);
	}

	/** Scores the kill and frees the pool entry. */
	public void kill() {
		if(!active) return;
		game.onMonsterKilled(this);
		game.monsterPool.release(index);
	}

	public void draw(Canvas canvas, float dx, float dy) {
		if(!isOnRoad()) return;
		float[] f = data.f;
		float size = types[data.i[1]][1];
		float x = f[7] + dx, y = f[8] + dy;
		images.setFrame(data.i[1]);
		images.setColor(1, f[12] > 0 ? 0.5f : 1, 1, f[10] > 0 ? 0.5f : 1);
		images.setScale(size / images.getWidth(), size / images.getHeight());
		images.setPosition(x - size / 2, y - size / 2);
		images.draw(canvas);
		bar.setColor(0xff40ff40);
		canvas.drawRect(x - size / 2, y - size / 2 - 4, x - size / 2 + size * Math.max(0, f[3]) / f[4], y - size / 2 - 2, bar);
	}

	/** The picture of a monster type, centred at (x, y), for a tip. */
	public static void drawTip(Canvas canvas, int type, float x, float y, int frame) {
		if(images == null || type < 0 || type >= types.length) return;
		images.setFrame(type);
		images.setColor(1, 1, 1, 1);
		images.setScale(1, 1);
		images.setPosition(x - images.getWidth() / 2, y - images.getHeight() / 2);
		images.draw(canvas);
	}
}
