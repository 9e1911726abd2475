package game.crystallight;

/** A pooled thing of the level: a monster or a crystal. */
public class Entity {
	/** The numbers of a monster or crystal, as they are saved. */
	public static class Data {
		public final float[] f;
		public final int[] i;
		public final boolean[] b;

		public Data(int floats, int ints, int booleans) {
			f = new float[floats];
			i = new int[ints];
			b = new boolean[booleans];
		}
	}

	public boolean active = false;
	public int index = 0;
	public final Data data;

	public Entity(int floats, int ints, int booleans) {
		data = new Data(floats, ints, booleans);
	}
}
