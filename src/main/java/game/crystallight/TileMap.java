package game.crystallight;

import android.graphics.Canvas;

import alrorio.crlengine.Sprite;

/** The 7 x 9 tiles of the map and what stands on them, drawn in map coordinates (44 px a tile). */
public class TileMap {
	public static class Cell {
		/** 8 or less is ground, above 8 rock or water. */
		public int tileId = 0;
		/** 1 tower, 2 puddle, 3 vortex */
		public int objCode = 0;
		/** A vortex's charges left. */
		public int useCnt = 0;
		public int gemIdx = -1;
		public boolean isLocked = false;
		public boolean road = false;
	}

	private static Sprite tiles = null;
	private static Sprite objects = null;
	private static Sprite glow = null;
	public Cell[] cells = new Cell[63];

	public TileMap() {
		for(int c = 0;c < cells.length;c++) cells[c] = new Cell();
	}

	public static void loadTiles() {
		tiles = new Sprite("tiles", "img/game/tiles.png", 4);
		objects = new Sprite("objects", "img/game/objects.png", 5);
		glow = new Sprite("glow", "img/map/glow.jpg");
		glow.setBlendMode(Sprite.BLEND_ADD);
	}

	public void load(int n) {
		int[][] level = Levels.getLevel(n);
		for(int c = 0;c < cells.length;c++) {
			Cell cell = cells[c];
			cell.tileId = level[0][c];
			cell.objCode = 0;
			cell.useCnt = 0;
			cell.gemIdx = -1;
			cell.isLocked = false;
			cell.road = false;
		}
		for(int t : level[1]) cells[t].road = true;
		for(int t : level[2]) cells[t].objCode = 1;
	}

	private boolean canBuildTower(int tile) {
		Cell cell = cells[tile];
		return cell.tileId <= 8 && !cell.road && cell.objCode == 0 && !cell.isLocked;
	}

	private boolean isFreeRoad(int tile) {
		Cell cell = cells[tile];
		return cell.road && cell.objCode == 0 && !cell.isLocked;
	}

	public boolean placeTower(int tile) {
		if(tile < 0 || tile >= cells.length || !canBuildTower(tile)) return false;
		cells[tile].objCode = 1;
		return true;
	}

	public boolean placePuddle(int tile) {
		if(tile < 0 || tile >= cells.length || !isFreeRoad(tile)) return false;
		cells[tile].objCode = 2;
		return true;
	}

	/** A vortex holds 10 * spellPower monsters. */
	public boolean placeVortex(int tile) {
		if(tile < 0 || tile >= cells.length || !isFreeRoad(tile)) return false;
		cells[tile].objCode = 3;
		cells[tile].useCnt = (int) (10 * DefGame.Tuning.spellPower);
		return true;
	}

	/** A mine locks its road tile. */
	public boolean placeMine(int tile) {
		if(tile < 0 || tile >= cells.length || !isFreeRoad(tile)) return false;
		cells[tile].isLocked = true;
		return true;
	}

	/** A fixed small offset of the tile, up to amp / 2 each way. */
	public float[] getOffset(int tile, float amp) {
		return new float[] {(float) Math.sin(tile * 12.9898) * amp / 2, (float) Math.cos(tile * 78.233) * amp / 2};
	}

	public void draw(Canvas canvas) {
		for(int c = 0;c < cells.length;c++) {
			int id = cells[c].tileId;
			tiles.setFrame(cells[c].road ? 1 : id <= 8 ? 0 : id == 9 ? 2 : 3);
			tiles.setPosition(c % 7 * 44, c / 7 * 44);
			tiles.draw(canvas);
		}
	}

	/** Towers, puddles and mine pits; a vortex shows as its animation. */
	public void drawObjects(Canvas canvas) {
		for(int c = 0;c < cells.length;c++) {
			Cell cell = cells[c];
			int frame = cell.objCode == 1 ? 0 : cell.objCode == 2 ? 1 : cell.road && cell.isLocked ? 3 : -1;
			if(frame < 0) continue;
			objects.setFrame(frame);
			objects.setPosition(c % 7 * 44, c / 7 * 44);
			objects.draw(canvas);
		}
	}

	public void drawGlow(Canvas canvas, int tile, float alpha) {
		glow.setColor(alpha, 1, 1, 1);
		glow.setPosition(tile % 7 * 44 + 22 - glow.getWidth() / 2, tile / 7 * 44 + 22 - glow.getHeight() / 2);
		glow.draw(canvas);
	}

	/** Marks where the pending build may go: 1 a tower, 2 a puddle or vortex, 4 a mine. */
	public void drawGrid(Canvas canvas, int kind) {
		objects.setFrame(4);
		for(int c = 0;c < cells.length;c++) {
			if(kind == 1 ? !canBuildTower(c) : !isFreeRoad(c)) continue;
			objects.setPosition(c % 7 * 44, c / 7 * 44);
			objects.draw(canvas);
		}
	}
}
