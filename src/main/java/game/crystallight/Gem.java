package game.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;

import alrorio.crlengine.Scene;
import alrorio.crlengine.Sprite;

/**
 * A crystal: element 0 power (red), 1 fire, 2 acid, 3 ice. f: 0 damage, 1 extra random damage,
 * 2 range, 3 base range, 4 seconds between shots, 5 time to the next shot, 6 flame damage, 7 acid
 * per second, 8 slow %, 9 base seconds between shots, 10 flame chance %, 11 acid seconds, 12 slow
 * seconds, 13 element (its colour), 14/15 position, 16/17 range and speed enchantments. i: 0 in a
 * slot (0) or on the map (1), 1 slot or tile, 2 level. b: 0 in a mine, 1 alive.
 */
public class Gem extends Entity {
	private static final int[] COLORS = {0xffff3030, 0xffff9000, 0xff40e040, 0xff40e0ff};
	private static DefGame game = null;
	private static Sprite images = null;
	private static final Paint paint = new Paint();
	private boolean consumed = false;
	private float shotX, shotY, shotTime = 0;
	private float dropX, dropY, dropTime = 0;

	public Gem() {
		super(19, 3, 2);
	}

	public static void setGame(DefGame defGame) {
		game = defGame;
	}

	public static void loadImages() {
		images = new Sprite("gems", "img/game/gems.png", 4);
		paint.setAntiAlias(true);
	}

	/** A new crystal of the element; each level makes it stronger. */
	public void create(int element, int level) {
		float[] f = data.f;
		java.util.Arrays.fill(f, 0);
		float power = 8 * (float) Math.pow(1.6, level - 1);
		f[0] = element == 0 ? power * 1.5f : power;
		f[1] = f[0] * 0.4f;
		f[3] = 70 + 5 * level;
		f[9] = 1.0f;
		f[13] = element;
		if(element == 1) {
			f[6] = power;
			f[10] = 25;
		}
		if(element == 2) {
			f[7] = power * 0.4f;
			f[11] = 3;
		}
		if(element == 3) {
			f[8] = 30;
			f[12] = 2;
		}
		data.i[0] = 0;
		data.i[1] = -1;
		data.i[2] = level;
		data.b[0] = false;
		data.b[1] = true;
		active = true;
		consumed = false;
		applyUpgrades();
	}

	/** Range and firing speed from the enchantments. */
	public void applyUpgrades() {
		data.f[2] = data.f[3] + data.f[16] * 6;
		data.f[4] = data.f[9] / (1 + data.f[17] * 0.15f);
	}

	/** Average damage with the effects, in tens. */
	public float getPower() {
		float[] f = data.f;
		return (f[0] + f[1] * 0.5f + f[6] * f[10] / 100 + f[7] * f[11] / 2 + f[8] / 5) / 10;
	}

	/**
	 * Takes the other crystal in: power and effects add up, better for the same element; two of
	 * one level make the next level.
	 */
	public void mix(Gem other) {
		float[] f = data.f, o = other.data.f;
		float k = f[13] == o[13] ? 1.1f : 0.8f;
		f[0] += o[0] * k;
		f[1] += o[1] * k;
		f[6] += o[6] * k;
		f[10] = Math.min(100, Math.max(f[10], o[10]) + (f[10] > 0 && o[10] > 0 ? 5 : 0));
		f[7] += o[7] * k;
		f[11] = Math.max(f[11], o[11]);
		f[8] = Math.min(80, f[8] + o[8] * k * 0.5f);
		f[12] = Math.max(f[12], o[12]);
		f[3] = Math.max(f[3], o[3]);
		f[9] = Math.min(f[9], o[9]);
		if(o[0] > f[0] - o[0] * k) f[13] = o[13];
		int level = data.i[2] == other.data.i[2] ? data.i[2] + 1 : Math.max(data.i[2], other.data.i[2]);
		data.i[2] = level;
		f[16] = Math.max(f[16], o[16]);
		f[17] = Math.max(f[17], o[17]);
		applyUpgrades();
	}

	/** The crystal becomes a mine on its tile (f[14], f[15] and i[1] are set by the game). */
	public void startMining() {
		data.b[0] = true;
		consumed = false;
	}

	/** True once, after the mine has exploded. */
	public boolean isConsumed() {
		boolean c = consumed;
		consumed = false;
		return c;
	}

	public void restore() {
		consumed = false;
		shotTime = 0;
		dropTime = 0;
	}

	public void leaveMap() {
		data.f[5] = 0;
		shotTime = 0;
	}

	public void setDropPoint(float x, float y) {
		dropX = x;
		dropY = y;
		dropTime = 0.2f;
	}

	public void returnToPlace() {
		dropTime = 0;
	}

	private float screenX() {
		return data.f[14] + (data.i[0] == 1 || data.b[0] ? 6 : 0);
	}

	private float screenY() {
		return data.f[15] + (data.i[0] == 1 || data.b[0] ? 5 : 0);
	}

	public void update(float dt) {
		if(!active) return;
		shotTime -= dt;
		if(data.b[0]) {
			if(!consumed && nearest(18) != null) explode();
			return;
		}
		if(data.i[0] != 1) return;
		data.f[5] -= dt;
		if(data.f[5] > 0) return;
		Monster target = nearest(data.f[2]);
		if(target == null) return;
		data.f[5] = data.f[4];
		shotX = target.data.f[7];
		shotY = target.data.f[8];
		shotTime = 0.12f;
		float damage = data.f[0] + (float) Math.random() * data.f[1];
		if(Math.random() * 100 < data.f[10]) damage += data.f[6];
		strike(target, damage);
		game.playSound(0);
	}

	private void strike(Monster m, float damage) {
		if(data.f[7] > 0) m.poison(data.f[7], data.f[11]);
		if(data.f[8] > 0) m.freeze(data.f[8], data.f[12]);
		m.hit(damage);
	}

	/** The monster on the road nearest to the crystal within range, or null. */
	private Monster nearest(float range) {
		Monster best = null;
		float bestD = range * range;
		for(int c = 0;c < game.monsterPool.end;c++) {
			Monster m = (Monster) game.monsterPool.items[c];
			if(!m.isOnRoad()) continue;
			float dx = m.data.f[7] - screenX(), dy = m.data.f[8] - screenY();
			if(dx * dx + dy * dy <= bestD) {
				best = m;
				bestD = dx * dx + dy * dy;
			}
		}
		return best;
	}

	/** Hurts every monster in range by power, level, speed and effects. */
	private void explode() {
		float damage = getPower() * 10 * (1 + 0.5f * data.i[2]) * (1 + 0.1f * data.f[17]);
		float r2 = data.f[2] * data.f[2];
		for(int c = 0;c < game.monsterPool.end;c++) {
			Monster m = (Monster) game.monsterPool.items[c];
			if(!m.isOnRoad()) continue;
			float dx = m.data.f[7] - screenX(), dy = m.data.f[8] - screenY();
			if(dx * dx + dy * dy <= r2) strike(m, damage);
		}
		consumed = true;
	}

	public void drawBody(Canvas canvas, float dx, float dy) {
		drawAt(canvas, data.f[14] + dx, data.f[15] + dy);
	}

	private void drawAt(Canvas canvas, float x, float y) {
		images.setFrame((int) data.f[13]);
		images.setPosition(x - images.getWidth() / 2, y - images.getHeight() / 2);
		images.draw(canvas);
	}

	/** A flash where the last shot struck. */
	public void drawEffects(Canvas canvas) {
		if(shotTime <= 0) return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(COLORS[(int) data.f[13]]);
		canvas.drawCircle(shotX, shotY, 5, paint);
	}

	public void drawShots(Canvas canvas) {
		if(shotTime <= 0) return;
		paint.setColor(COLORS[(int) data.f[13]]);
		paint.setStrokeWidth(2);
		canvas.drawLine(screenX(), screenY(), shotX, shotY, paint);
	}

	/** The level, beside the crystal. */
	public void drawOverlay(Canvas canvas) {
		if(data.b[0]) return;
		paint.setColor(0xffffffff);
		paint.setTextSize(10);
		canvas.drawText(Integer.toString(data.i[2]), screenX() + 7, screenY() + 12, paint);
	}

	public void drawRange(Canvas canvas, float dx, float dy) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0x80ffffff);
		canvas.drawCircle(data.f[14] + dx, data.f[15] + dy, data.f[2], paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawHighlight(Canvas canvas, float dx, float dy) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(0xffffff40);
		canvas.drawRect(data.f[14] + dx - 15, data.f[15] + dy - 15, data.f[14] + dx + 15, data.f[15] + dy + 15, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/** The crystal falling from where it was dropped; false once it has landed. */
	public boolean drawDropAnimation(Canvas canvas) {
		if(dropTime <= 0) return false;
		dropTime -= Math.max(Scene.frameTime, 0.02f);
		float t = Math.max(0, dropTime) / 0.2f;
		drawAt(canvas, screenX() * (1 - t) + dropX * t, screenY() * (1 - t) + dropY * t);
		return dropTime > 0;
	}
}
