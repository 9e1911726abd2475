package game.crystallight;

import alrorio.crlengine.Scene;

/**
 * Level data: [0] the 63 tile ids, [1] the road from the gate to the shield, [2] the tiles that
 * start with a tower, [3] unused, [4] the waves, 8 ints each (monster type, count, health, mana per
 * kill, defence taken, unused, side offset, label colour), [5] {unused, gate tile, shield tile,
 * first tile of the button bar, bar direction, speed-button tile}. Campaign 0..39, tutorial 100,
 * battle 1000 + level.
 */
public class Levels {
	private static final int[] MAP = {
		0, 0, 0, 0, 9, 9, 9,
		0, 1, 0, 0, 0, 9, 9,
		0, 1, 0, 0, 0, 0, 9,
		0, 1, 1, 1, 1, 1, 0,
		0, 0, 0, 0, 0, 1, 0,
		0, 0, 0, 0, 0, 1, 0,
		9, 1, 1, 1, 1, 1, 0,
		9, 1, 0, 0, 0, 0, 0,
		9, 1, 9, 9, 9, 10, 10};
	private static final int[] ROAD = {8, 15, 22, 23, 24, 25, 26, 33, 40, 47, 46, 45, 44, 43, 50, 57};
	private static final int[] LABEL_COLORS = {0x202080, 0x208020, 0x802020, 0x606000, 0x600060, 0x006060};

	public static int[][] getLevel(int n) {
		int[][] waves;
		if(n >= 1000) waves = battleWaves(Scene.main.balance.monsterData);
		else if(n == 100) waves = campaignWaves(20, 0.5f, 0, false);
		else waves = campaignWaves(8 + n / 4, 1 + 0.3f * n, n, n >= 13);
		int[] packed = new int[waves.length * 8];
		for(int w = 0;w < waves.length;w++) System.arraycopy(waves[w], 0, packed, w * 8, 8);
		return new int[][] {MAP.clone(), ROAD.clone(), {16}, {}, packed, {0, 8, 57, 58, 0, 6}};
	}

	private static int[] wave(int type, int count, float health, float mana, int defence) {
		float[] t = Monster.types[type];
		return new int[] {type, Math.max(1, (int) (count * t[5])), Math.max(1, (int) (health * t[2])), (int) (mana * t[3]),
			(int) (defence * t[4] / 2), 0, -6, LABEL_COLORS[type % LABEL_COLORS.length]};
	}

	private static int[][] campaignWaves(int count, float strength, int n, boolean bosses) {
		int[][] waves = new int[count][];
		for(int w = 0;w < count;w++) {
			boolean boss = bosses && w % 5 == 4;
			int type = boss ? Monster.FIRST_BOSS + (n + w / 5) % 5 : (n + w) % Monster.FIRST_BOSS;
			waves[w] = wave(type, boss ? 1 : 4 + w / 2, 12 * strength * (float) Math.pow(1.15, w), 3 + w / 3, 2);
		}
		return waves;
	}

	/** Balance.monsterData rows: type, count, health, mana, defence. */
	private static int[][] battleWaves(int[][] data) {
		int[][] waves = new int[data.length][];
		for(int w = 0;w < data.length;w++) {
			int[] d = data[w];
			waves[w] = new int[] {d[0], d[1], d[2], d[3], d[4], 0, -6, LABEL_COLORS[d[0] % LABEL_COLORS.length]};
		}
		return waves;
	}

	/** The score that earns the extra skill point. */
	public static int getTargetScore(int n) {
		return 2000 + 600 * n;
	}
}
