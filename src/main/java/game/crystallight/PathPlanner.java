package game.crystallight;

/** The road as a path through the centres of its tiles, in screen coordinates. */
public class PathPlanner {
	private int[] tiles = new int[0];
	private float[] px = new float[0], py = new float[0], dist = new float[0];

	public void build(int[] road) {
		int n = road.length;
		tiles = road.clone();
		px = new float[n];
		py = new float[n];
		dist = new float[n];
		for(int k = 0;k < n;k++) {
			px[k] = road[k] % 7 * 44 + 22 + 6;
			py[k] = road[k] / 7 * 44 + 22 + 5;
			if(k > 0) dist[k] = dist[k - 1] + (float) Math.hypot(px[k] - px[k - 1], py[k] - py[k - 1]);
		}
	}

	public float getLength() {
		return dist.length == 0 ? 0 : dist[dist.length - 1];
	}

	/**
	 * Puts the point at distance d along the road, side px to the right of the way, into out and
	 * returns the road tile it lies on.
	 */
	public int locate(float d, float side, float[] out) {
		int k = 0;
		while(k < dist.length - 2 && dist[k + 1] <= d) k++;
		if(dist.length < 2) {
			out[0] = px.length > 0 ? px[0] : 0;
			out[1] = py.length > 0 ? py[0] : 0;
			return tiles.length > 0 ? tiles[0] : 0;
		}
		float len = dist[k + 1] - dist[k];
		float t = Math.max(0, Math.min(1, (d - dist[k]) / len));
		float dx = (px[k + 1] - px[k]) / len, dy = (py[k + 1] - py[k]) / len;
		out[0] = px[k] + dx * len * t - dy * side;
		out[1] = py[k] + dy * len * t + dx * side;
		return t < 0.5f ? tiles[k] : tiles[k + 1];
	}
}
