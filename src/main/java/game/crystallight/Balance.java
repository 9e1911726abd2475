package game.crystallight;

/** The battle's parameters (set by DefGame.setDifficulty) and the monsters they make. */
public class Balance {
	public float[] values = new float[11];
	/** One row a wave: type, count, health, mana, defence; null until apply. */
	public int[][] monsterData = null;

	/**
	 * values: 0 boss health, 1 and 2 health, 3 mana growth, 4 health growth, 5 count, 6 count
	 * growth, 7 mana growth base, 8 mana, 9 defence, 10 defence of a common monster.
	 */
	public void apply(int level) {
		monsterData = new int[20][];
		for(int w = 0;w < 20;w++) {
			boolean boss = w % 5 == 4;
			int type = boss ? Monster.FIRST_BOSS + (w / 5 + level) % 5 : (w + level) % Monster.FIRST_BOSS;
			float health = values[2] * values[1] * (float) Math.pow(values[4], w + level * 0.5f) * (boss ? values[0] * 3 : 1);
			int count = boss ? 1 + w / 10 : (int) (values[5] + w * values[6]);
			float mana = values[8] * (float) Math.pow(values[7], w * values[3]);
			float defence = values[9] * (boss ? 3 : values[10]);
			monsterData[w] = new int[] {type, count, (int) health, (int) mana, (int) defence};
		}
	}
}
