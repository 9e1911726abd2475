/*
 * Runs one level of a crystal tower-defence game as a Scene. It loads the level tables, map, gems
 * and monsters either from a SaveData handed to restoreState or fresh, advances play in fixed
 * steps inside update, and paints everything in draw. Touches reported to onInput are only stored,
 * and update then passes them to handleTouch, which offers each tap to map buttons, the mixer
 * slot, build placement, the core, the wave panel and finally gem selection or dropping. The
 * static map lives in a cached bitmap that is repainted only after requestRedraw marks tiles
 * dirty, while monsters, gems, HUD, pointer and banners are drawn over it every frame. saveData is
 * both the live game state and the object saveState hands out.
 */
package game.crystallight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import alrorio.crlengine.AnimatedSprite;
import alrorio.crlengine.Button;
import alrorio.crlengine.Element;
import alrorio.crlengine.GameProcessor.InputEvent;
import alrorio.crlengine.Input;
import alrorio.crlengine.Scene;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.TextLabel;
import alrorio.crlengine.Util;
import alrorio.crystallight_free.R;

import java.io.Serializable;

/**
 * The map is a grid of 7 columns by 9 rows of 44-pixel tiles, numbered row by row so tile = column
 * + row * 7 (0 to 62). The cached map bitmap is drawn at screen offset (6, 5), which is why screen
 * taps subtract 6 and 5 before the tile division.
 */
public class DefGame extends Scene {

	/** 由技能星级决定的平衡参数 */
	public static class Tuning {
		/** 随时间获得法力的倍数 */
		public static float manaRegen = 1F;
		/** 上一关剩余防护值的继承比例 */
		public static float defenceBonus;
		/** 击杀怪物获得法力的倍数 */
		public static float killManaBonus = 1F;
		/** 建造费用倍数 */
		public static float buildCostFactor = 1F;
		/** 第五项技能的倍数 */
		public static float spellPower = 1F;
		/** 法力上限 */
		public static int maxMana = 500;
		/** 开局时法力占上限的比例 */
		public static float startManaRatio = 0.5F;
	}

	/** 时间流逝系数 (调试键可切换慢速) */
	private static float timeScale = 1.0F;
	/** 游戏速度 (加速按钮) */
	private static float gameSpeed = 1.0F;
	/** 地图按钮候选位置, 每三个格子一组 */
	private static final int[] mapButtonTiles = {0, 1, 7, 0, 1, 2, 0, 7, 14, 6, 5, 13, 6, 5, 4, 6, 13, 20, 62, 55, 61, 62, 61, 60,
			62, 55, 48, 56, 49, 57, 56, 57, 58, 56, 49, 42};
	// 画圈手势的状态
	private static float gestureLength = 0.0F;
	/**
	 * -1000 marks "no previous direction" here and "no previous point" in gestureLastX;
	 * detectCircleGesture puts these sentinels back on reset and replaces them with the first
	 * move.
	 */
	private static float gestureDirX = -1000.0F;
	private static float gestureDirY = 0.0F;
	private static float gestureLastX = -1000.0F;
	private static float gestureLastY = 0.0F;
	/**
	 * Sum, in radians, of the turns between successive move directions; acos yields 0 to pi, so
	 * every added turn is non-negative.
	 */
	private static float gestureAngle = 0.0F;
	/** 教程各步骤的指针位置 */
	private static final int[] iconPositions = {114, 314, 122, 160, 210, 380, -100, -100, 120, 347, -100, -100, 24, 32, 24, 32,
			-100, -100, 190, 300, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100};
	/** 提示的指针位置 */
	static final int[] tipPositions = {106, 392, 106, 172, 24, 295, 156, 392, -100, -100, 288, 35, -100, -100};

	/**
	 * Rebuilt from levelData[1] by startLevel after the tile map is loaded.
	 */
	public PathPlanner pathPlanner = new PathPlanner();

	/**
	 * Holds the 63 map cells; startLevel loads it for the level id and then overlays saved object
	 * codes and use counts.
	 */
	public TileMap tileMap = new TileMap();

	/** 游戏存储数据 */
	public static class SaveData implements Serializable {

		private static final long serialVersionUID = 1L;
		/** 浮点数据
		0 - 得分
		1 - 下一波到来的时间
		2 - 法力
		3 - 剩余防护值
		4 - 建塔费用
		5 - 第二种建筑的费用
		*/
		public float[] f = new float[6];
		/** 0 - 游戏状态 (0 进行中, 1 显示提示, 2 已结束)
		1 - 关卡数据编号
		2 - 难度等级
		3 - 当前波数
		5 - 存储的怪物个数
		6 - 存储的魔晶个数
		7 - 胜负 (1 胜利)
		 */
		public int[] i = new int[8];
		/** 每格两项: 设施编号与使用次数 */
		public int[] tilemapData = new int[126];
		/** 每只怪物四项: 浮点数据 2、3、15 与所属波数 */
		public float[] monsdf = null;
		/** 魔晶浮点数据, 每个魔晶 19 项 */
		public float[] gemdf = null;
		/** 魔晶整型数据, 每个魔晶 3 项: 所在位置类型 (0 栏位 / 1 地图)、位置、等级 */
		public int[] gemdi = null;
		/** 魔晶布尔数据, 每个魔晶 2 项 */
		public boolean[] gemdb = null;
	}
	/** 游戏存储 */
	private SaveData saveData = new SaveData();
	TipPanel tipPanel = null;
	Vibrator vibrator = null;
	/**
	 * Filled by initSprites from elements 18 to 38. As used below: 0 core, 1 mana bar, 2 element
	 * icon over empty slots, 3 core hit animation, 4 marker on the mine button, 5 wave panel, 6
	 * wave label background, 7 wave flag, 8 tower animation, 10 mine burst, 11 tutorial and hint
	 * pointer, 12 win banner, 13 loss banner, 14 and 16 wave-force icon and overlay, 15 digits, 17
	 * speed button, 18 help pulse overlay, 19 back button, 20 help button.
	 */
	private Sprite[] sprites = new Sprite[21];
	private TextLabel scoreText = null;
	/**
	 * Set by addScore and startLevel; update copies the score into scoreText at most once per tick
	 * instead of on every hit.
	 */
	private boolean scoreDirty = false;
	private TextLabel manaText = null;
	/**
	 * Same pattern for manaText, set by changeMana.
	 */
	private boolean manaDirty = false;
	private TextLabel maxManaText = null;
	private TextLabel defenceText = null;
	private TextLabel waveText = null;
	/**
	 * True while the player is pulling the next wave forward; updateWaveTimer then runs the
	 * countdown 20 times faster and pays score for the skipped time, and spawnWave clears it.
	 */
	private boolean waveForceActive = false;
	/**
	 * Seconds since the last spawn or wave-panel tap; handleWaveTap ignores taps until it reaches
	 * 0.7.
	 */
	private float waveTimer = 0F;
	private float shakeTimer = 0F;
	/**
	 * Cache of the static map, 308 by 396 pixels (7 by 9 tiles of 44); redrawMap paints into it
	 * through screenCanvas only when a repaint is pending.
	 */
	public Sprite screenSprite = null;
	public Canvas screenCanvas = null;
	/**
	 * Pre-rendered labels for the next wave (0) and the one after (1); drawWaveLabel refills them
	 * whenever the wave index changes and drawHud scrolls them.
	 */
	private Sprite[] bufferSprites = new Sprite[2];
	private Canvas[] bufferCanvases = new Canvas[2];

	/** 怪物池 */
	public EntityPool monsterPool = new EntityPool();
	/** 魔晶池 */
	private EntityPool gemPool = new EntityPool();
	/** 各栏位中的魔晶编号 (第 7 个为合成栏) */
	private int[] slotGem = new int[7];
	/**
	 * Pool index of the selected gem, or -1; while set, the bar shows the gem actions and
	 * drawEntities draws this gem last with its highlight.
	 */
	private int selectedGem = -1;
	/** 各空栏位可生成的元素 */
	private int[] slotElements = new int[6];
	/** 正在播放落下动画的魔晶编号 */
	private int draggedGem = -1;

	/** 该关卡数据内容 */
	int[][] levelData = null;

	/** 本帧触碰已被处理 */
	private boolean inputConsumed = false;
	private float shakeX = 0F;
	private float shakeY = 0F;
	/** 运行计时器 */
	float time = 0F;
	/** 是否处于查看说明的模式 */
	private boolean helpMode = false;
	/**
	 * While above zero the next processed touch is treated as a help-mode tap; update counts it
	 * down and triggerEvent zeroes it.
	 */
	private float helpPulseTime = 0F;
	/**
	 * Set when an empty slot is tapped with at least 150 mana and no gem selected; the next tap on
	 * an empty slot then creates a gem there, while a tap on an occupied slot, selecting a gem or
	 * spending at the core below 150 mana cancels it.
	 */
	private boolean creatingGem = false;
	/** 待放置的建筑按钮编号 */
	private int pendingAction = 0;
	private double animTime = 0.0;
	/** 得分缓动 */
	private float pendingScore = 0F;
	/**
	 * Bonus from the remaining gems, computed by recordResult and counted into the displayed score
	 * gradually by updateEndGame.
	 */
	private int scoreGain = 0;
	private Sprite glowSprite = null;
	/**
	 * Starts at 1 on a button or panel tap and falls by one per second of game time at normal time
	 * scale; draw uses it as the glow's fading first colour component.
	 */
	private float glowTimer = 0F;
	private boolean initialized = false;
	/**
	 * Rest position of the wave-force icon, just below the wave panel at the start tile.
	 */
	private int hudX = 0;
	private int hudY = 0;
	/**
	 * Set to 1 when a wave is forced and reduced by 1.8 per second; drawHud flies the icon from
	 * its rest spot toward (246, 450) as it drops, so the flight takes about 0.56 s.
	 */
	private float forceCharge = 0F;
	/**
	 * Map tiles holding the speed, back and help buttons, chosen by placeMapButtons; backTile and
	 * helpTile are -1 when no corner group fits.
	 */
	private int speedTile = -1;
	private int backTile = -1;
	private int helpTile = -1;
	/**
	 * Screen-space bounding box of the six bar buttons, grown in startLevel; redrawMap(-100) clips
	 * to it.
	 */
	private Rect dirtyRect = new Rect();
	private int rowHeight = 0;
	private int waveCount = 0;
	private float originX = 0F;
	private float originY = 0F;
	/**
	 * Stays false between restoreState and restoreTiles, so saveState returns null instead of
	 * saving a half-built level.
	 */
	private boolean mapLoaded = false;
	/** 待重绘的格子, -1 为全部, -12345 为无 */
	private int pendingRedraw = -1;
	/**
	 * draw uses it to sleep so that frames are at least 35 ms apart.
	 */
	private long lastFrameTime = 0L;
	private Rect clipRect = new Rect();
	private int cycleIndex = 0;
	private boolean paused = false;
	/**
	 * Set by the HOME key; afterwards draw returns at once and update and onInput only sleep.
	 */
	private boolean exiting = false;
	/**
	 * Written by onInput and consumed by processPendingTouch inside update, so map taps are
	 * handled on the update path rather than where the event arrives.
	 */
	boolean pendingTouch = false;
	int touchX = 0;
	int touchY = 0;
	/**
	 * Starts at 0.4 when the level ends and keeps falling; the banner zooms in while it is above
	 * zero, and a tap exits only once it reaches -1, about 1.4 s after the end.
	 */
	private float endTimer = 0F;
	private boolean endShaken = false;
	private float endTime = 0F;
	/**
	 * Each hit or kill sound adds 1 and update drains 10 per second of frame time; while it is
	 * above 5 those sounds are skipped, which limits bursts.
	 */
	private float soundCooldown = 0F;
	/**
	 * Set by restoreState when the saved data passes isSaveValid; init uses it to choose a
	 * restored or fresh start and then clears it.
	 */
	private boolean hasSave = false;
	/**
	 * Event id of the tutorial step being shown (11 to 25), or -1 when no tutorial runs;
	 * iconPositions is indexed by step - 11.
	 */
	private int tutorialStep = -1;
	private float blinkTime = 0F;
	/**
	 * While above zero, onInput drops touch-downs, so a fresh tutorial step or hint cannot be
	 * dismissed during its first 0.6 or 0.9 s.
	 */
	private float pointerDelay = 0F;
	/**
	 * Set when a step is shown; steps 14 and 15 use it so the first closing of their tip only
	 * clears the flag and the next one advances.
	 */
	private boolean tutorialWait = false;
	/**
	 * Indexed by event id; lets steps 21 and 22 appear only once even if their triggering event
	 * repeats.
	 */
	private boolean[] shownSteps = new boolean[64];
	private float tutorialTime = 0F;
	/**
	 * Index 0 to 6 of the hint being shown, or -1; showHint maps hint n to event 38 + n.
	 */
	private int currentHint = -1;
	private boolean hintShown = false;
	private boolean[] seenTips = new boolean[7];

	/**
	 * Builds fixed pools of 80 monsters and 64 gems, the map cache bitmap and the glow sprite, and
	 * registers this scene as Scene.main.game; the level contents are loaded later by init.
	 */
	public DefGame() {
		initialized = false;
		// 怪物池
		monsterPool.items = new Monster[80];
		for(int c = 0; c < monsterPool.items.length; ++c) {
			monsterPool.items[c] = new Monster();
		}
		// reset gives each pooled object its index, matching its array position.
		monsterPool.reset();
		// 魔晶池
		gemPool.items = new Gem[64];
		for(int c = 0; c < gemPool.items.length; ++c) {
			gemPool.items[c] = new Gem();
		}
		gemPool.reset();
		// 画
		screenSprite = new Sprite("screen_bmp", 308, 396, Bitmap.Config.RGB_565);
		// The canvas draws straight into the cached map bitmap, so painting through screenCanvas
		// updates screenSprite.
		screenCanvas = new Canvas(screenSprite.getBitmap());

		Scene.main.game = this;

		// 重设参数
		for(int t = 0; t < monsterPool.items.length; ++t) {
			monsterPool.items[t].active = false;
		}
		monsterPool.count = 0;
		for(int t = 0; t < gemPool.items.length; ++t) {
			gemPool.items[t].active = false;
		}
		gemPool.count = 0;
		glowSprite = new Sprite("glow", "img/map/glow.jpg");
		// Additive blending makes the glow brighten whatever lies under it.
		glowSprite.setBlendMode(Sprite.BLEND_ADD);
		// 震动
		vibrator = (Vibrator)Scene.context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** 在特定关卡首次显示说明 */
	private void showMilestoneTip() {
		// Levels 7, 14 and 40 show their tip (events 32, 33, 34) the first time they are started;
		// bits 2, 4 and 8 of the profile's gameflags remember that it was shown.
		int eventId = -1;
		switch(Scene.data.getProfile().level) {
		case 7:
			if((Scene.data.getProfile().gameflags & 2) == 0) {
				Scene.data.getProfile().gameflags |= 2;
				eventId = 32;
			}
			break;
		case 14:
			if((Scene.data.getProfile().gameflags & 4) == 0) {
				Scene.data.getProfile().gameflags |= 4;
				eventId = 33;
			}
			break;
		case 40:
			if((Scene.data.getProfile().gameflags & 8) == 0) {
				Scene.data.getProfile().gameflags |= 8;
				eventId = 34;
			}
			break;
		}
		if(eventId > 0) {
			this.triggerEvent(eventId, null, 0);
		}
	}

	/**
	 * Derives the Tuning values from the five ability star counts. For stars[0] = 2, 0.4 to the
	 * power 1.5 is about 0.253, so manaRegen is about 1.25 and maxMana is (1 + 0.759) * 500 = 879,
	 * cut to 870; with stars[0] = 5 the power is 1, giving regen 2 and a cap of 2000. stars[3] = 2
	 * lowers buildCostFactor to 0.8.
	 */
	private void applyAbilities() {
		int[] stars = Scene.data.getProfile().abilStars;
		Tuning.spellPower = 1F + stars[4] * 0.2F;
		Tuning.buildCostFactor = 1F - stars[3] * 0.2F * 0.5F;
		Tuning.killManaBonus = 1F + stars[2] * 0.1F;
		Tuning.defenceBonus = stars[1] * 0.1F;
		Tuning.manaRegen = 1F + (float)Math.pow(stars[0] * 0.2, 1.5) * 1F;
		Tuning.maxMana = (int)((1F + (float)Math.pow(stars[0] * 0.2, 1.5) * 3F) * 500F);
		// Integer division drops the last digit, so the cap is a multiple of 10.
		Tuning.maxMana = Tuning.maxMana / 10 * 10;
		Tuning.startManaRatio = 0.5F;
	}
	/** 在点中的格子上放置所选的建筑 */
	private void handleTap(int px, int py) {
		// Converts screen coordinates to map-bitmap coordinates; a tap outside the 308 by 396 map
		// leaves build mode without placing anything and skips the tutorial step below.
		px -= 6;
		py -= 5;
		if(px < 0 || py < 0 || px >= 308 || py >= 396) {
			setBuildMode(false, 0);
			return;
		}
		// Example: a tap at (100, 200) becomes (94, 195), column 2, row 4, so tile 30.
		int tile = px / 44 + py / 44 * 7;
		switch(pendingAction) {
		case 12:
			// 塔
			if(saveData.f[2] >= saveData.f[4] && tileMap.placeTower(tile)) {
				this.changeMana(-saveData.f[4]);
				// Each tower raises the next tower's price by half: with factor 1 the costs run
				// 200, 300, 450. The second building does the same from 100: 100, 150, 225.
				saveData.f[4] = saveData.f[4] * 1.5F;
				// 统计
				if(Scene.data.getParams().gameMode != 1) {
					Scene.data.getProfile().statTowers++;
				}
				Scene.sound.play(R.raw.b_tower);
			}
			break;
		case 13:
			if(saveData.f[2] >= saveData.f[5] && tileMap.placePuddle(tile)) {
				this.changeMana(-saveData.f[5]);
				saveData.f[5] = saveData.f[5] * 1.5F;
				Scene.sound.play(R.raw.b_puddle);
			}
			break;
		case 14:
			// The vortex costs a flat 100 mana and ignores buildCostFactor.
			if(saveData.f[2] >= 100F && tileMap.placeVortex(tile)) {
				this.changeMana(-100F);
				Scene.sound.play(R.raw.b_vortex);
			}
			break;
		case 15:
			// 矿: 放入所选魔晶
			if(selectedGem != -1 && tileMap.placeMine(tile)) {
				Gem gem = (Gem)gemPool.items[selectedGem];
				// Before mining, the gem leaves its old place: a slot is freed and gets a fresh
				// element offer, a map cell loses its link to the gem.
				if(gem.data.i[0] == 0 && gem.data.i[1] != -1) {
					placeGemInSlot(selectedGem, 0, false);
				}
				if(gem.data.i[0] == 1 && gem.data.i[1] != -1) {
					tileMap.cells[gem.data.i[1]].gemIdx = -1;
				}
				// getOffset supplies a per-tile shift added to the tile centre, the same shift
				// drawEntities uses for tower animations.
				float[] pos = tileMap.getOffset(tile, 6.0F);
				gem.data.f[14] = tile % 7 * 44 + 22 + pos[0];
				gem.data.f[15] = tile / 7 * 44 + 22 + pos[1];
				gem.data.i[1] = tile;
				gem.startMining();
				if(Scene.data.getParams().gameMode != 1) {
					Scene.data.getProfile().statMines++;
				}
				setSelectedGem(-1);
				Scene.sound.play(R.raw.b_tower);
				if(tutorialStep != -1) advanceTutorial(7);
			}
			break;
		}
		// 教程
		if(tutorialStep != -1 && pendingAction != 15) advanceTutorial(6);
		// 清空
		pendingAction = 0;
		// Build mode ends after every tap inside the map, whether or not the building could be
		// placed, and the full map is repainted to drop the placement grid.
		highlightButton(-1);
		updateButtonStates(false);
		requestRedraw(-1);
	}
	/** 消耗法力在空栏位生成魔晶, 等级随法力量提升 */
	private void createGem(int slot) {
		// 150 mana is the price of the cheapest gem.
		if(saveData.f[2] < 150F) return;
		int gem = gemPool.allocate();
		// allocate returns the array length when all 64 gems are in use, and then nothing is
		// created.
		if(gem >= gemPool.items.length) return;
		// 门槛值: 150、300、600 ...
		float level = (float)(Math.log(saveData.f[2] * 0.6666666666666666 / 150.0) / Math.log(2.0));
		// Mode 1 always makes level 1 gems. In other modes, 400 mana gives log2(400 * 2 / 3 / 150)
		// = log2(1.78), about 0.83, so tier 0 and a level 1 gem; 450 mana gives log2(2) = 1, tier
		// 1, a level 2 gem costing 300.
		if(level < 0F || Scene.data.getParams().gameMode == 1) level = 0F;
		// The small epsilon keeps exact thresholds such as 450 mana, where the logarithm may come
		// out a hair under 1, in the higher tier.
		int tier = (int)Math.floor(level + 0.0001);
		((Gem)gemPool.items[gem]).create(slotElements[slot], tier + 1);
		placeGemInSlot(gem, slot, true);
		// The cost is 150 * 2^tier, which is at most two thirds of the current mana, so enchanting
		// never takes mana below zero.
		changeMana((1 << tier) * -150.0F);
		creatingGem = false;
		setSelectedGem(-1);
		// 统计
		if(Scene.data.getParams().gameMode != 1) {
			Scene.data.getProfile().statCrystals++;
		}
		Scene.sound.play(R.raw.kr_enchant);
		// 教程
		if(tutorialStep != -1) advanceTutorial(1);
		if(currentHint != -1) onHintEvent(1);
	}
	/** 格子及其周围 (depth 决定范围) 都不是可通行地块 */
	private final boolean isBlocked(int tile, int depth) {
		// tileId above 8 counts as blocked. Neighbours outside the 7 by 9 grid are ignored, so
		// corner tile 0 at depth 2 needs only its three in-map neighbours blocked.
		if((tileMap.cells[tile].tileId > 8)) {
			int px = tile % 7;
			int py = tile / 7;
			int[] adj = {
					1, 0, 0, 1, -1, 0, 0, -1,
					1, 1, -1, 1, -1, -1, 1, -1
			};
			// depth picks how many neighbour pairs are tested. 2 covers all eight neighbours, 1
			// only the four orthogonal ones, and 0 none, so only the tile itself must be blocked.
			for(int i = 0; i < adj.length * depth / 4; ++i) {
				int px2 = px + adj[i * 2 + 0];
				int py2 = py + adj[i * 2 + 1];
				if(px2 >= 0 && px2 < 7 && py2 >= 0 && py2 < 9) {
					if((tileMap.cells[px2 + py2 * 7].tileId <= 8)) return false;
				}
			}
			return true;
		}
		return false;
	}
	/** 画下一波信息面板 */
	private void drawHud(Canvas c) {
		// The panel follows the screen shake only while an offset is active; otherwise it keeps
		// the position set in startLevel.
		if(shakeX != 0 || shakeY != 0) {
			sprites[5].setPosition(originX + shakeX, originY + shakeY);
		}
		sprites[5].draw(c);
		float x = originX + 3;
		float y = originY - 21;
		// 接下来两波的标签
		float waveh = sprites[6].getHeight();
		int clipB = (int)y + (int)waveh * 2 - 10;
		// The labels slide by the share of the 30 s countdown still left: with 15 s left and a 30
		// px label they sit 15 px lower, reaching their rest row as the wave arrives.
		float pr = saveData.f[1] / 30F;
		float alpha = 1F;
		for(int i = 0; i < 1; ++i) {
			if(alpha < 0.05F) break;
			int offset = -i;
			for(int c2 = 0; c2 < 2; ++c2) {
				if(saveData.i[3] + c2 >= waveCount) continue;
				float yr = pr * waveh + y + c2 * waveh + offset / Scene.density;
				int clip = (int)(clipB - yr);
				// clip keeps only the part of a label above clipB; a label that fits fully is
				// drawn unclipped.
				if(clip < 0) clip = 0;
				bufferSprites[c2].setColor(alpha, 1F, 1F, 1F);
				bufferSprites[c2].setPosition(x, yr);
				if(clip < rowHeight) {
					bufferSprites[c2].setClip(0, 0, sprites[6].getWidth(), clip);
				}
				else {
					bufferSprites[c2].clearClip();
				}
				bufferSprites[c2].draw(c);
			}
			float n = (sprites[6].getHeight() * pr);
			alpha = 1F - (n - (int)n);
		}
		// 新波次的旗帜
		AnimatedSprite forcer = (AnimatedSprite)sprites[7];
		// The flag plays once per spawned wave and is skipped once its animation has finished.
		if(!forcer.anim.isFinished()) forcer.draw(c);
		float mx = hudX, my = hudY;
		if(waveForceActive) {
			if(forceCharge > 0F) {
				// r eases from 1 to 0 as forceCharge falls, moving the icon from (hudX, hudY)
				// toward (246, 450); the scale r(1 - r) * 3 + 0.5 is 0.5 at both ends and peaks at
				// 1.25 halfway.
				float r = (float)Math.pow(forceCharge, 0.7);
				mx = (mx * r + 246F * (1F - r));
				my = (my * r + 450F * (1F - r));
				sprites[14].setPosition(mx, my);
				float scale = r * (1F - r) * 3F + 0.5F;
				sprites[14].setScale(scale, scale);
				sprites[14].draw(c);
			}
			else {
				sprites[14].setPosition(mx, my);
			}
		}
		// 提前召唤下一波可得的分数
		if(forceCharge > 0F || !waveForceActive) {
			if(saveData.i[3] < waveCount) {
				x = mx + 22;
				// The bonus for forcing the wave now: (wave * 0.4 + 1) * 7 * seconds left. Wave
				// index 2 with 20 s left shows (0.8 + 1) * 7 * 20 = 252, the same total
				// updateWaveTimer pays out while the forced countdown runs.
				int value = (int)((saveData.i[3] * 0.4F + 1F) * 7F * saveData.f[1]);
				// Up to five digits are drawn right to left, 6 px apart; a value of 0 draws
				// nothing.
				for(int p = 0; p < 5; ++p) {
					if(value != 0) {
						int digit = value % 10;
						sprites[15].setFrame(digit);
						sprites[15].setPosition(x - p * 6 + shakeX, my);
						sprites[15].draw(c);
						value /= 10;
					}
				}
			}
		}
		if(waveForceActive) {
			float a = (float)(Math.sin(time * 18.0) * 0.5 + 0.5);
			sprites[14].setColor(0.4F * a + 0.3F, 1F, 1F, 1F);
			sprites[16].setColor(a * 0.6F + 0.1F, 1F, 1F, 1F);
			sprites[16].draw(c);
		}
	}
	/** 重绘地图缓存; tile >= 0 只重绘该格, -100 只重绘按钮区域 */
	private void redrawMap(int tile) {
		// A non-negative tile clips painting to that 44-pixel cell, -100 clips to the button bar
		// area and -1 repaints the whole cache; layers go tiles, mining gems, objects, placement
		// grid, map gems, core.
		if(tile >= 0) {
			clipRect.left = (tile % 7) * 44;
			clipRect.top = (tile / 7) * 44;
			clipRect.right = clipRect.left + 44;
			clipRect.bottom = clipRect.top + 44;
			screenCanvas.clipRect(clipRect, Region.Op.REPLACE);
		}
		if(tile == -100) {
			screenCanvas.clipRect(dirtyRect, Region.Op.REPLACE);
		}
		tileMap.draw(screenCanvas);
		// 矿中的魔晶
		Gem gem;
		for(int c = 0; c < gemPool.end; ++c) {
			if(!gemPool.items[c].active) continue;
			gem = (Gem)gemPool.items[c];
			if(!gem.data.b[0]) continue;
			if(selectedGem == c) continue;
			gem.drawBody(screenCanvas, 0F, 0F);
			float[] f = gem.data.f;
			// Mining gem positions are in map-bitmap pixels, so the tile under them is found
			// without the 6 and 5 screen offset.
			int t = (int)f[14] / 44 + ((int)f[15] / 44) * 7;
			tileMap.drawGlow(screenCanvas, t, 0.4F);
		}
		// 场景设施
		tileMap.drawObjects(screenCanvas);
		// The grid argument differs per building: 1 for towers, 2 for the second building and the
		// vortex, 4 for mines.
		switch(pendingAction) {
		case 12:
			tileMap.drawGrid(screenCanvas, 1);
			break;
		case 13:
		case 14:
			tileMap.drawGrid(screenCanvas, 2);
			break;
		case 15:
			tileMap.drawGrid(screenCanvas, 4);
			break;
		}
		// 地图上的魔晶
		for(int c = 0; c < gemPool.end; ++c) {
			if(!gemPool.items[c].active) continue;
			gem = (Gem)gemPool.items[c];
			if(gem.data.i[0] != 1 || gem.data.b[0]) continue;
			gem.drawBody(screenCanvas, 0F, 0F);
		}
		// Any clipped repaint restores a full-bitmap clip, so later repaints and the core start
		// unclipped.
		if(tile != -1) {
			// 恢复窗口
			clipRect.left = 0;
			clipRect.top = 0;
			clipRect.right = screenCanvas.getWidth();
			clipRect.bottom = screenCanvas.getHeight();
			screenCanvas.clipRect(clipRect, Region.Op.REPLACE);
		}
		// 绘制核心
		if(saveData.i[0] != 2 || saveData.f[3] > 0F) {
			// The core is hidden only once the level has ended with defence at zero or below.
			sprites[0].draw(screenCanvas);
		}
	}
	/** 选择此魔晶 */
	private void setSelectedGem(int s) {
		// Selecting a gem switches the bar to gem actions and cancels gem creation; deselecting
		// returns to the build bar.
		if(s != -1) {
			creatingGem = false;
			Scene.sound.play(R.raw.kr_select);
			setButtonMode(2);
		}
		else {
			setButtonMode(1);
		}
		// Button affordability depends on the selected gem, so it is refreshed only when the
		// selection changes.
		if(selectedGem != s) {
			selectedGem = s;
			updateButtonStates(false);
		}
	}
	/** 设定按钮栏模式: 1 建造, 2 魔晶操作 */
	private void setButtonMode(int mode) {
		// Buttons 12 to 14 and 15 to 17 share the same three positions (see startLevel), so one
		// set of three is shown at a time.
		switch(mode) {
		case 1:
			elements[12].setVisible(true);
			elements[13].setVisible(true);
			elements[17].setVisible(false);
			elements[16].setVisible(false);
			elements[15].setVisible(false);
			elements[14].setVisible(true);
			break;
		case 2:
			elements[12].setVisible(false);
			elements[13].setVisible(false);
			elements[17].setVisible(true);
			elements[16].setVisible(true);
			elements[15].setVisible(true);
			elements[14].setVisible(false);
			break;
		}
		// The blinking marker on button 15 belongs to the gem bar.
		sprites[4].setVisible(mode == 2);
	}
	/** 为加速、返回与说明三个地图按钮选择位置 */
	private void placeMapButtons() {
		// Picks one of 12 three-tile groups near the map corners for the speed, back and help
		// buttons, starting with the corner opposite the button bar.
		int startTile = levelData[5][1];
		int coreTile = levelData[5][2];
		int barTile = levelData[5][3];
		// barSideX is 0 for columns 0 to 3 and 1 for columns 4 to 6; barSideY is 0 for rows 0 to 4
		// and 1 for rows 5 to 8.
		int barSideX = barTile % 7 * 2 / 7;
		int barSideY = barTile / 7 * 2 / 9;
		// 从按钮栏所在象限的对面开始找
		int dir = ((barSideX == 1) ? (barSideY + 1) : (barSideY * 3)) + 2;
		// Corners run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left in mapButtonTiles. A
		// bar in the top-left gives dir 2, top-right 3, bottom-left 5 % 4 = 1 and bottom-right 4 %
		// 4 = 0, so the search starts at the opposite corner.
		dir = dir % 4;
		int decided = -1;
		// Each pass relaxes the test: pass 0 needs all eight neighbours blocked and no path beside
		// the tile, pass 1 only the four orthogonal neighbours, pass 2 only the tile itself.
		for(int loop = 0; loop < 3; ++loop) {
			// mapButtonTiles holds 12 groups of three tiles, three per map corner. Each step of dir
			// skips 12 / 4 = 3 groups, which is one corner.
			int groupCount = mapButtonTiles.length / 3;
			for(int tried = 0; tried < groupCount; ++tried) {
				int group = (tried + (groupCount / 4) * dir) % groupCount;
				// 三个格子都须封锁, 且不在按钮栏上, 不与起点和核心相邻
				boolean ok = true;
				for(int sp = group * 3; sp < group * 3 + 3; ++sp) {
					int cur = mapButtonTiles[sp];
					if(isBlocked(cur, 2 - loop)) {
						// Tiles that pass the blocked test are locked at once, even when their
						// group is rejected later.
						if(tileMap.cells[cur].objCode == 0) tileMap.cells[cur].isLocked = true;
					}
					if(tileMap.cells[cur].isLocked && (loop != 0 || !isNextToPath(cur))) {
						// The button bar covers three tiles from barTile: a step of 1 when
						// horizontal, 7 when vertical. A candidate on any of them is rejected.
						int step = levelData[5][4] * 6 + 1;
						for(int i = 0; i < 3; ++i) {
							if(i * step + barTile == cur) {
								ok = false;
								break;
							}
						}
						if(!ok || !isAdjacent(cur, startTile) && !isAdjacent(cur, coreTile)) continue;
					}
					ok = false;
					break;
				}
				if(ok) {
					decided = group;
					break;
				}
			}
			if(decided != -1) break;
		}
		// When no group fits, only the speed button gets a tile, taken from levelData[5][5].
		if(decided == -1) {
			speedTile = levelData[5][5];
			backTile = -1;
			helpTile = -1;
		}
		else {
			speedTile = mapButtonTiles[decided * 3 + 1];
			backTile = mapButtonTiles[decided * 3 + 0];
			helpTile = mapButtonTiles[decided * 3 + 2];
		}
		sprites[17].setPosition((speedTile % 7) * 44 + 6, (speedTile / 7) * 44 + 5);
		sprites[19].setPosition(backTile % 7 * 44 + 6, backTile / 7 * 44 + 5);
		sprites[20].setPosition(helpTile % 7 * 44 + 6, helpTile / 7 * 44 + 5);
	}
	/** 随机元素, 同种元素过多时换一种 */
	private int randomElement() {
		// The four elements are equally likely at first. Example: if five slots already offer
		// element 2, a roll of 2 becomes 3.
		int c = (int)(Math.random() * 4.0) % 4;
		int t = 0;
		for(int i = 0; i < 6; ++i) {
			if(slotElements[i] == c) t++;
		}
		if(t > 4) {
			c = (c + 1) % 4;
		}
		return c;
	}
	/** 通关时剩余魔晶的额外得分 */
	private int computeGemScore() {
		// Released gems are inactive and skipped; the total is truncated to an int only at the
		// end.
		float delta = 0;
		for(int i = 0; i < gemPool.end; ++i) {
			Gem gem = (Gem)gemPool.items[i];
			if(!gem.active || gem.data.b[0]) continue;
			// Each gem left at victory scores power * (level * 0.4 + 5) / 5 * 100. A level 5 gem
			// scores 1.4 * power * 100. Released gems and gems in mines are skipped.
			float n = (gem.data.i[2] * 0.4F + 5F) / 5F;
			delta += n * gem.getPower();
		}
		return (int)(delta * 100);
	}
	/**
	 * Clears the record of shown hints and starts the hint chain from hint 0; startLevel calls it
	 * on the first campaign level until that level has been passed once.
	 */
	private void resetTips() {
		for(int i = 0; i < seenTips.length; ++i) {
			seenTips[i] = false;
		}
		blinkTime = 0;
		showHint(0);
	}
	private void initSprites() {
		for(int s = 0; s < 21; ++s) {
			// Sprites occupy elements 18 onward, after the slots (5 to 10), the mixer (11) and the
			// bar buttons (12 to 17).
			sprites[s] = (Sprite)elements[s + 18];
			sprites[s].setVisible(true);
		}
		// The core hit animation stays hidden until changeDefence takes points away.
		sprites[3].setVisible(false);
		// 中点
		sprites[13].setPivot(sprites[13].getWidth() / 2, sprites[13].getHeight() / 2);
		// 中点
		sprites[12].setPivot(sprites[12].getWidth() / 2, sprites[12].getHeight() / 2);
		// Height of a wave label, used by drawHud to decide whether a label needs clipping.
		rowHeight = sprites[6].getHeight();
	}
	/** 设定文本 */
	private void initTexts() {
		// 得分
		scoreText = (TextLabel)findElement("scoretext");
		// All five labels get the same paint settings for smooth text.
		scoreText.getPaint().setSubpixelText(true);
		scoreText.getPaint().setAntiAlias(true);
		scoreText.getPaint().setDither(true);
		manaText = (TextLabel)findElement("manatext");
		manaText.getPaint().setSubpixelText(true);
		manaText.getPaint().setAntiAlias(true);
		manaText.getPaint().setDither(true);
		maxManaText = (TextLabel)findElement("maxmanatext");
		maxManaText.getPaint().setSubpixelText(true);
		maxManaText.getPaint().setAntiAlias(true);
		maxManaText.getPaint().setDither(true);

		defenceText = (TextLabel)findElement("defence_points_text");
		defenceText.getPaint().setSubpixelText(true);
		defenceText.getPaint().setAntiAlias(true);
		defenceText.getPaint().setDither(true);
		waveText = (TextLabel)findElement("wavetext");
		waveText.getPaint().setSubpixelText(true);
		waveText.getPaint().setAntiAlias(true);
		waveText.getPaint().setDither(true);
	}
	/** 派出下一波怪物 */
	private boolean spawnWave() {
		// Returns false once every wave has been sent, and also when the monster pool runs out
		// partway; then the monsters already spawned stay active and the wave counter is not
		// advanced.
		if(saveData.i[3] >= waveCount) return false;
		// 战旗
		sprites[7].setPosition(originX - sprites[7].getWidth() / 2 + 16F, originY - sprites[7].getHeight() / 2 - 10F);
		((AnimatedSprite)sprites[7]).play(30F, 1, 1);
		// 怪物配置
		int monType = levelData[4][saveData.i[3] * 8 + 0];
		// levelData[4] holds eight ints per wave; this reads entries 0 to 4 and 6, and
		// drawWaveLabel uses entry 7 as the label colour.
		int count = levelData[4][saveData.i[3] * 8 + 1];
		int finalCount = levelData[4][saveData.i[3] * 8 + 2];
		int altNum0 = levelData[4][saveData.i[3] * 8 + 3];
		int altNum1 = levelData[4][saveData.i[3] * 8 + 4];
		int inter = levelData[4][saveData.i[3] * 8 + 6];
		Monster m;
		// Monster i gets f[15] = i times its type's entry 9 divided by its f[0], so the wave
		// enters one by one; inter plus a random 0 to 12 is passed per monster.
		for(int i = 0; i < count; ++i) {
			int newSpawn = monsterPool.allocate();
			if(newSpawn >= monsterPool.items.length) return false;
			m = (Monster)monsterPool.items[newSpawn];
			m.spawn(monType, finalCount, altNum0, altNum1, inter + (int)(Math.random() * 13.0), saveData.i[3]);
			// 怪物依次间隔出场
			m.data.f[15] = i * Monster.types[monType][9] / m.data.f[0];
		}
		// After the counter moves on, the 30 s countdown restarts and both labels are re-rendered,
		// since label 0 now shows the following wave.
		saveData.i[3]++;
		saveData.f[1] = 30F;
		waveForceActive = false;
		for(int c = 0; c < 2; ++c) {
			drawWaveLabel(c);
		}
		Scene.sound.play(R.raw.wave_next);
		// 恢复原速度
		if(gameSpeed > 1F) {
			// A new wave drops the game back to normal speed.
			gameSpeed = 1F;
			sprites[17].setFrame(0);
			requestRedraw(speedTile);
		}
		waveTimer = 0F;
		return true;
	}
	/** 处理在输入线程中记录下的触碰 */
	private void processPendingTouch() {
		// inputConsumed is set when onInput handled a bar button since the last tick, so the same
		// press is not also treated as a map tap.
		if(!pendingTouch) return;
		if(!inputConsumed) {
			boolean modeCache = helpMode;
			// During a help pulse the touch is handled in help mode, and the previous mode is put
			// back right after.
			if(helpPulseTime > 0F) helpMode = true;
			handleTouch(touchX, touchY);
			helpMode = modeCache;
		}
		pendingTouch = false;
	}
	/** 从存档恢复魔晶 */
	private void restoreGems() {
		// Saved gems are packed from index 0 with strides of 19 floats, 3 ints and 2 booleans; the
		// second boolean is the active flag.
		gemPool.count = 0;
		gemPool.end = 0;
		for(int c = 0; c < gemPool.items.length; ++c) {
			Gem gem = (Gem)gemPool.items[c];
			if(hasSave && c < saveData.i[6]) {
				gem.active = saveData.gemdb[c * 2 + 1];
				if(gemPool.items[c].active) {
					for(int i = 0; i < gem.data.f.length; ++i) {
						gem.data.f[i] = saveData.gemdf[c * 19 + i];
					}
					for(int i = 0; i < gem.data.i.length; ++i) {
						gem.data.i[i] = saveData.gemdi[c * 3 + i];
					}
					for(int i = 0; i < gem.data.b.length; ++i) {
						gem.data.b[i] = saveData.gemdb[c * 2 + i];
					}
					gemPool.count++;
					// Pool indices after a restore follow the saved order, so slotGem and the
					// cells' gemIdx links are rebuilt here rather than loaded.
					gemPool.end = c + 1;
					gem.restore();
					// 栏位中的魔晶
					if(gem.data.i[0] == 0) {
						if(!gem.data.b[0]) {
							if(gem.data.i[1] < 0 || gem.data.i[1] >= slotGem.length) {
								gem.data.i[1] = 0;
								for(int i = 0; i < slotGem.length; ++i) {
									if(slotGem[i] == -1) continue;
									gem.data.i[1] = i;
									break;
								}
							}
							// Slot 6 is the mixer, which has no element offer, hence the bound
							// check below.
							slotGem[gem.data.i[1]] = c;
							// 已占用
							if(gem.data.i[1] < slotElements.length) {
								slotElements[gem.data.i[1]] = -1;
							}
						}
					}
					// 地图上的魔晶
					if(gem.data.i[0] == 1 && !gem.data.b[0]) {
						tileMap.cells[gem.data.i[1]].gemIdx = c;
					}
					// Gems that were mining restart their mining state and are linked to no slot
					// or cell.
					if(gem.data.b[0]) {
						gem.startMining();
					}
				}
			}
			else {
				gem.active = false;
			}
		}
	}
	/** 从存档恢复怪物 */
	private void restoreMonsters() {
		// Saved monsters hold four floats each: f[2], f[3], f[15] and the index of the wave they
		// came from.
		monsterPool.count = 0;
		monsterPool.end = 0;
		for(int c = 0; c < monsterPool.items.length; ++c) {
			Monster mon = (Monster)monsterPool.items[c];
			if(hasSave && c < saveData.i[5]) {
				// 存储的是怪物所属的波数
				int monType = (int)saveData.monsdf[c * 4 + 3];
				// The monster is first rebuilt from its wave's row so its type data is complete,
				// then its saved values overwrite the fresh ones; levelData must already be
				// loaded.
				mon.spawn(
						levelData[4][monType * 8 + 0],
						levelData[4][monType * 8 + 2],
						levelData[4][monType * 8 + 3],
						levelData[4][monType * 8 + 4],
						levelData[4][monType * 8 + 6] + (int)(Math.random() * 13.0),
						monType);
				// A monster whose spawn left data.i[1] at -1 is not revived.
				mon.active = mon.data.i[1] != -1;
				if(mon.active) {
					mon.data.f[3] = saveData.monsdf[c * 4 + 1];
					mon.data.f[2] = saveData.monsdf[c * 4 + 0];
					mon.data.f[15] = saveData.monsdf[c * 4 + 2];
					monsterPool.count++;
					monsterPool.end = c + 1;
					mon.restore();
					// A zero-length update runs once so the restored monster is refreshed before
					// it is drawn.
					mon.update(0F);
				}
			}
			else {
				monsterPool.items[c].active = false;
			}
		}
	}
	/** 恢复地图 */
	private void restoreTiles() {
		// tilemapData holds two ints per cell, 126 entries for the 63 cells.
		if(hasSave && saveData.tilemapData != null) {
			for(int c = 0; c < tileMap.cells.length; ++c) {
				tileMap.cells[c].objCode = saveData.tilemapData[c * 2 + 0];
				tileMap.cells[c].useCnt = saveData.tilemapData[c * 2 + 1];
				// Gem links are cleared here and set again by restoreGems, which therefore has to
				// run afterwards.
				tileMap.cells[c].gemIdx = -1;
				if(tileMap.cells[c].objCode != 0) tileMap.cells[c].isLocked = true;
			}
		}
		mapLoaded = true;
	}
	/** 设定难度参数, mapkind 非 0 时难度更高 */
	public void setDifficulty(int mapkind, int level) {
		saveData.i[2] = level;
		// With mapkind non-zero, hardness is 2.9 and grow is (2.9 - 1) * 0.07 + 1 = 1.133, so
		// values[1] becomes 3.915, values[2] 40.6, values[4] about 1.246 and values[5] about 9.06;
		// with mapkind 0 they are 1.35, 14, 1.1 and 8.
		float hardness = (mapkind != 0) ? 2.9F : 1F;
		Balance d = Scene.main.balance;
		d.values[1] = 1.35F * hardness;
		d.values[0] = 1.4F;
		d.values[2] = 14F * hardness;
		float grow = (hardness - 1F) * 0.07F + 1F;
		d.values[4] = grow * 1.1F;
		d.values[3] = 0.58F;
		d.values[5] = grow * 8F;
		d.values[7] = 1.1F;
		d.values[6] = 0.5F;
		d.values[8] = 8F;
		d.values[9] = 2F;
		d.values[10] = 1F;
		// 设定怪物数据
		d.apply(level);
	}
	/** 开始关卡; reset 为 false 时沿用存档 */
	public void startLevel(boolean reset)
	{
		// Ability bonuses apply outside mode 1; mode 1 resets Tuning to neutral values instead.
		scoreDirty = true;
		setSelectedGem(-1);
		pendingScore = 0;
		if(Scene.data.getParams().gameMode != 1) {
			applyAbilities();
		}
		else {
			resetBalance();
		}
		// Level id: campaign level n uses n - 1, mode 1 uses 100 and mode 2 adds 1000; isSaveValid
		// accepts ids from 0 to 1040.
		int data = Scene.data.getProfile().level - 1;
		switch(Scene.data.getParams().gameMode) {
		case 0:
			break;
		case 1:
			data = 100;
			break;
		case 2:
			data += 1000;
			break;
		default:
			data = 0;
			break;
		}
		// In mode 2 the monster stats are set up from saveData.i[2] when no balance data exists
		// yet.
		if(Scene.main.balance.monsterData == null && Scene.data.getParams().gameMode == 2) {
			setDifficulty(Scene.data.getParams().curBattleHardness, this.saveData.i[2]);
		}
		// 存储关卡编号
		saveData.i[1] = data;
		// 关卡数据(地图、路径、怪物)
		levelData = Levels.getLevel(data);
		// Order matters: the map loads before saved tiles overlay it, tiles before gems
		// (restoreTiles clears cell gem links) and levelData before monsters.
		tileMap.load(data);
		restoreTiles();
		// Eight ints per wave, so a 96-entry row means 12 waves.
		waveCount = levelData[4].length / 8;
		pathPlanner.build(levelData[1]);
		restoreGems();
		restoreMonsters();
		// 下一波信息面板
		int startTile = levelData[5][1];
		// The wave panel sits at the start tile, 5 and 6 px into it plus the 6, 5 map offset; the
		// force icon rests 48 px below.
		int sx = (startTile % 7) * 44 + 5 + 6;
		int sy = (startTile / 7) * 44 + 6 + 5;
		sprites[5].setPosition(sx, sy);
		hudX = sx - 1;
		hudY = sy + 48;
		originX = sprites[5].getX();
		originY = sprites[5].getY();
		sprites[14].setPosition(hudX, hudY);
		sprites[14].setPivot(sprites[14].getWidth() / 2, sprites[14].getHeight() / 2);
		// 核心
		int coreTile = levelData[5][2];
		// Cores on the bottom row (tile 56 or above) sit 11 px down instead of 5. Example: tile 58
		// is column 2, row 8, so the core goes to (91, 363).
		int ty = coreTile < 56 ? 5 : 11;
		int cx = (coreTile % 7) * 44;
		int cy = (coreTile / 7) * 44;
		sprites[0].setPosition(cx + 3, ty + cy);
		sprites[3].setPosition(cx + 6 + 22 - sprites[3].getWidth() / 2, cy + 5 + 22 - sprites[3].getHeight() / 2);
		defenceText.setValue((int)saveData.f[3]);
		defenceText.setPosition(sprites[0].getX() + 19F + 6F, sprites[0].getY() + 17F + 5F);
		manaDirty = true;
		maxManaText.setText("/ " + Tuning.maxMana);
		// A fresh start resets score, mana, defence and wave state; a restored start keeps them.
		if(reset) {
			saveData.f[0] = 0F;
			if(Scene.data.getParams().gameMode != 1) {
				// Starting defence is 10 per ability star plus 10, e.g. 30 with two stars; in
				// campaign mode lastDp times defenceBonus is added, e.g. 50 * 0.2 = 10 more.
				saveData.f[3] = (Scene.data.getProfile().abilStars[1] + 1) * 10;
			}
			// Mana is zeroed first so changeMana below sets it to exactly half the cap, e.g. 250
			// of 500.
			saveData.f[2] = 0F;
			saveData.i[0] = 0;
			saveData.i[7] = 0;
			// Mana starts at half the cap and is set through changeMana, so the bar and buttons
			// match.
			changeMana(Tuning.maxMana * Tuning.startManaRatio);
			if(Scene.data.getParams().gameMode == 0) {
				saveData.f[3] += Scene.data.getProfile().lastDp * Tuning.defenceBonus;
			}
			defenceText.setValue((int)saveData.f[3]);
			if(Scene.data.getParams().gameMode == 0) {
				showMilestoneTip();
			}
			// 统计
			if(Scene.data.getParams().gameMode != 1) {
				Scene.data.getProfile().statGamesPlayed++;
			}
			startTutorial(Scene.data.getParams().gameMode == 1);
			// The first campaign level adds 40 defence and, until it has been passed once, starts
			// the hint chain.
			if(Scene.data.getParams().gameMode == 0 && Scene.data.getProfile().level == 1) {
				changeDefence(40);
				if(Scene.data.getProfile().passTimes[0] == 0) {
					resetTips();
				}
			}
			// The first wave comes after 45 s instead of the usual 30, and the tower and second
			// building start at 200 and 100 scaled by buildCostFactor.
			saveData.i[3] = 0;
			saveData.f[1] = 45F;
			saveData.f[4] = 200F * Tuning.buildCostFactor;
			saveData.f[5] = Tuning.buildCostFactor * 100F;
		}
		else {
			// Taking 5 off and adding it back through changeMana refreshes the mana bar and button
			// states without changing the value, except that mana above a smaller cap is cut to
			// it.
			saveData.f[2] -= 5F;
			changeMana(5F);
		}
		manaText.setValue((int)saveData.f[2]);
		creatingGem = false;
		// Runs after restoreGems has filled slotGem: empty slots get a random element offer,
		// occupied ones -1.
		for(int c = 0; c < slotElements.length; ++c) {
			if(slotGem[c] == -1) {
				slotElements[c] = randomElement();
			}
			else {
				slotElements[c] = -1;
			}
		}
		Scene.sound.stopAll();
		placeMapButtons();
		gameSpeed = 1F;
		sprites[17].setFrame(0);
		for(int c = 0; c < 2; ++c) {
			drawWaveLabel(c);
		}
		// 按钮栏沿横向或纵向排列
		int barX = levelData[5][3] % 7 * 44;
		int barY = levelData[5][3] / 7 * 44;
		float dx = 0, dy = 0, vx = 0, vy = 0;
		// levelData[5][4] is 0 for a horizontal bar and otherwise vertical; a bar starting at
		// column 4 or later, or row 6 or later, is shifted 10 px back.
		if(levelData[5][4] == 0) {
			dx = (barX >= 44 * 4) ? -10F : 0F;
			vx = 1;
			vy = 0;
			dy = 0;
		}
		else {
			dy = (barY >= 44 * 6) ? -10F : 0F;
			vx = 0;
			vy = 1;
			dx = 0;
		}
		dirtyRect.left = 1000;
		dirtyRect.top = 1000;
		dirtyRect.right = -1000;
		dirtyRect.bottom = -1000;
		for(int ci = 12; ci <= 17; ++ci) {
			// (ci - 12) % 3 gives buttons 12 and 15, 13 and 16, 14 and 17 the same spot;
			// setButtonMode shows one of each pair.
			int n = (ci - 12) % 3;
			elements[ci].setPosition(
					barX + n * vx * 44F + 6F + dx,
					barY + n * vy * 44F + 5F + dy
			);
			dirtyRect.left = (int)Math.min(dirtyRect.left, elements[ci].getX());
			dirtyRect.top = (int)Math.min(dirtyRect.top, elements[ci].getY());
			dirtyRect.right = (int)Math.max(dirtyRect.right, elements[ci].getX() + elements[ci].getWidth());
			dirtyRect.bottom = (int)Math.max(dirtyRect.bottom, elements[ci].getY() + elements[ci].getHeight());
		}
		// Places the mine-button marker for this level's bar layout, replacing the position set in
		// init.
		sprites[4].setPosition(elements[15].getX() + 16F, elements[15].getY() + 15F);
		setButtonMode(1);
		updateButtonStates(true);
		redrawMap(-1);
		shakeX = 0; shakeY = 0;
		shakeTimer = 0F;
	}
	@Override
	public void init() {
		// Sets up statics, sprites and labels, then starts the level fresh or from the restored
		// save.
		exiting = false;
		waveForceActive = false;
		Scene.frameDelay = 50;
		loadResources();
		Monster.initStatics();
		TipPanel.setGame(this);
		Monster.setGame(this);
		Gem.setGame(this);
		tipPanel = Scene.main.tipPanel;
		// Slots must be empty before startLevel, because restoreGems fills only the slots of saved
		// gems.
		for(int s = 0; s < slotGem.length; ++s) {
			slotGem[s] = -1;
		}
		initSprites();
		initTexts();
		// 存档时正显示的提示不再保留
		if(saveData.i[0] == 1) {
			// A tip open at save time is not restored, so the state returns to running.
			saveData.i[0] = 0;
		}
		// 波次标签缓存
		for(int c = 0; c < 2; ++c) {
			bufferSprites[c] = new Sprite("screen_bmp", sprites[6].getWidth(), sprites[6].getHeight(), Bitmap.Config.RGB_565);
			bufferCanvases[c] = new Canvas(bufferSprites[c].getBitmap());
		}
		sprites[4].setPosition(elements[15].getX() + 20F, elements[15].getY() + 20F);
		// 按钮状态
		((Button)elements[12]).pressable = false;
		((Button)elements[13]).pressable = false;
		((Button)elements[17]).pressable = false;
		((Button)elements[16]).pressable = false;
		((Button)elements[14]).pressable = false;
		for(int m = 0; m < 6; ++m) ((Button)elements[5 + m]).pressable = false;
		sprites[11].setVisible(false);
		// Any exception while starting the level sets userExit, saves the profile data and halts
		// the process at once.
		try {
			startLevel(!hasSave);
		}
		catch(Exception e) {
			Scene.data.getParams().userExit = true;
			Scene.data.save();
			Runtime.getRuntime().halt(0);
		}
		// The save is used once, so a later startLevel on this scene starts fresh.
		if(hasSave) hasSave = false;
	}
	/** 离开关卡; 未胜利时不计得分 */
	public void exitLevel() {
		setSelectedGem(-1);
		// Without a win the score is discarded before the level ends.
		if(saveData.i[7] == 0) saveData.f[0] = 0F;
		Scene.main.endLevel(saveData.i[7] == 1);
	}
	public int[][] getLevelData() {
		return levelData;
	}
	public SaveData getSaveData() {
		return saveData;
	}
	/** 初始化 */
	public void loadResources() {
		// Tile and gem images load once per scene object.
		if(!initialized) {
			TileMap.loadTiles();
			Gem.loadImages();
			initialized = true;
		}
	}

	/**
	 * Neutral values with no ability bonuses, used in mode 1.
	 */
	void resetBalance() {
		Tuning.spellPower = 1F;
		Tuning.buildCostFactor = 1F;
		Tuning.killManaBonus = 1F;
		Tuning.defenceBonus = 0F;
		Tuning.manaRegen = 1F;
		Tuning.maxMana = 500;
		Tuning.startManaRatio = 0.5F;
	}

	/** 突出显示按钮 btn, -1 全部正常显示 */
	private void highlightButton(int btn) {
		for(int row = 12; row <= 17; ++row) {
			// The first colour component drops to 0.3 on every bar button except btn.
			if(row == btn || btn == -1) elements[row].setColor(1F, 1F, 1F, 1F);
			else elements[row].setColor(0.3F, 1F, 1F, 1F);
		}
	}
	/** 是否与路径邻接 */
	private final boolean isNextToPath(int tile) {
		int px = tile % 7;
		int py = tile / 7;
		int[] adj = {
				1, 0, 0, 1, -1, 0, 0, -1
		};
		for(int i = 0; i < adj.length / 2; ++i) {
			int px2 = px + adj[i * 2 + 0];
			int py2 = py + adj[i * 2 + 1];
			if(px2 >= 0 && px2 < 7 && py2 >= 0 && py2 < 9) {
				// objCode 1 marks path cells, the same code placeGemOnMap requires for gems.
				if(tileMap.cells[px2 + py2 * 7].objCode == 1) return true;
			}
		}
		return false;
	}
	/** 点击核心: 用法力换防护值 */
	private boolean handleCoreTap(int x, int y) {
		// The hit box is the core sprite widened by 10 px on each side and extended 20 px upward.
		if(x >= sprites[0].getX() - 10F && x < sprites[0].getX() + sprites[0].getWidth() + 10F &&
				y >= sprites[0].getY() - 20F && y < sprites[0].getY() + sprites[0].getHeight()) {
			if(helpMode) {
				triggerEvent(6, null, 0);
				return true;
			}
			// Defence costs 10 mana per point either way: above 50 mana a tap buys 5 points, above
			// 10 it buys 1, at 10 or less nothing happens; exactly 50 mana buys 1 point.
			if(saveData.f[2] > 50F) {
				changeMana(-50F);
				changeDefence(5);
			}
			else if(saveData.f[2] > 10F) {
				changeMana(-10F);
				changeDefence(1);
			}
			// Gem creation needs 150 mana, so creation mode is dropped once spending goes below
			// that.
			if(saveData.f[2] < 150F) creatingGem = false;
			return true;
		}
		return false;
	}
	/** 显示教程步骤 */
	private final void showTutorialStep(int event) {
		shownSteps[event] = true;
		triggerEvent(event, null, 0);
		tutorialWait = true;
		tutorialStep = event;
		tutorialTime = 0F;
		if(tutorialStep != -1) {
			// Pointer positions come in x, y pairs for steps 11 to 25, and -100 puts the pointer
			// off screen; step 15 points at the help button instead, and step 23 at gem 0 when no
			// gem is selected.
			sprites[11].setPosition(iconPositions[(tutorialStep - 11) * 2 + 0], iconPositions[(tutorialStep - 11) * 2 + 1]);
			switch(tutorialStep) {
			case 23:
				if(selectedGem == -1) {
					Gem gem = (Gem)gemPool.items[0];
					if(gem != null) {
						sprites[11].setPosition(gem.data.f[14] - 5F, gem.data.f[15] - 32F);
					}
				}
				break;
			case 15:
				sprites[11].setPosition(sprites[20].getX() + 22F, sprites[20].getY() - 22F);
				break;
			}
		}
		if(saveData.i[0] == 1 && !tutorialWait && tutorialStep == 15) {
			sprites[11].setVisible(false);
		}
		else {
			sprites[11].setVisible(tutorialStep != -1);
		}
		// For steps below 21 with a tip open, touch-downs are ignored for 0.6 s.
		if(tutorialStep < 21 && saveData.i[0] == 1) {
			pointerDelay = 0.6F;
		}
	}
	/** 说明模式下点击怪物 */
	private boolean handleMonsterTap(int x, int y) {
		if(!helpMode) return false;
		Monster mon;
		for(int m = 0; m < monsterPool.end; ++m) {
			mon = (Monster)monsterPool.items[m];
			if(!mon.active) continue;
			// A 40 by 40 px box around the monster's f[7], f[8] position; the first active monster
			// in pool order wins.
			if(x >= mon.data.f[7] - 20 &&
					x < mon.data.f[7] + 20 &&
					y >= mon.data.f[8] - 20 &&
					y < mon.data.f[8] + 20) {
				triggerEvent(1, mon, 0);
				return true;
			}
		}
		return false;
	}
	/** 请求重绘地图缓存; 已有请求时改为全部重绘 */
	private void requestRedraw(int tile) {
		// -12345 means nothing is pending. A second request before draw consumes the first widens
		// to a full repaint, e.g. requests for tiles 10 and 11 in one frame give -1.
		if(pendingRedraw != -12345) pendingRedraw = -1;
		else pendingRedraw = tile;
	}
	/** 地图上的加速、返回与说明按钮 */
	private boolean handleMapButtonTap(int x, int y) {
		// Map buttons do not respond in build mode.
		if(pendingAction != 0) return false;
		// The column is wrapped with % 7, and tiles 63 and above lie below the map and are
		// ignored.
		int tile = (x - 6) / 44 % 7 + ((y - 5) / 44) * 7;
		if(tile >= 63) {
			return false;
		}
		int tappedButton = -1;
		// 加速
		if(tile == speedTile) {
			if(helpMode) {
				triggerEvent(45, null, 0);
				return true;
			}
			// Speed toggles between 1 and 2.5; sprite frame 1 shows the fast state.
			if(gameSpeed != 1F) {
				gameSpeed = 1F;
				sprites[17].setFrame(0);
			}
			else {
				gameSpeed = 2.5F;
				sprites[17].setFrame(1);
			}
			tappedButton = 17;
		}
		// 返回
		if(tile == backTile) {
			if(helpMode) {
				return true;
			}
			// The back button sends a BACK key release through the view's input connection, so it
			// takes the same path as the device's back key.
			InputConnection ic = new BaseInputConnection(Scene.view, true);
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			tappedButton = 19;
		}
		// 说明模式
		if(tile == helpTile) {
			if(helpMode) return true;
			tappedButton = 20;
			// The pulse starts only while no tip or end screen is showing; it sets helpPulseTime
			// rather than helpMode, and processPendingTouch applies it to the next tap.
			if(saveData.i[0] == 0) {
				// Help mode lasts as long as helpPulseTime; update() counts it down.
				helpPulseTime = 3F;
				helpMode = false;
				if(tutorialStep != -1) advanceTutorial(8);
			}
		}
		if(tappedButton != -1) {
			Scene.sound.play(R.raw.map_bclick);
			// tappedButton is the sprite index of the tapped button, used to centre the glow on
			// it.
			glowSprite.setPosition(
					sprites[tappedButton].getX() + sprites[tappedButton].getWidth() / 2 - glowSprite.getWidth() / 2,
					sprites[tappedButton].getY() + sprites[tappedButton].getHeight() / 2 - glowSprite.getHeight() / 2
					);
			glowTimer = 1.0F;
			return true;
		}
		return false;
	}
	/** 说明模式下点击塔 */
	private boolean handleTowerTap(int x, int y) {
		int tile = (x - 6) / 44 + (y - 5) / 44 * 7;
		if(helpMode && tile < 63) {
			// objCode 3 marks a tower; its useCnt is passed to the tip.
			if(tileMap.cells[tile].objCode == 3) {
				triggerEvent(36, null, tileMap.cells[tile].useCnt);
				return true;
			}
		}
		return false;
	}
	/** 存档数据是否可用 */
	private boolean isSaveValid() {
		boolean b = true;
		// The level id must be 0 to 1040 and the gem count non-negative; otherwise the save is
		// ignored.
		b &= (saveData.i[1] >= 0 && saveData.i[1] <= 1040);
		b &= (saveData.i[6] >= 0);
		return b;
	}
	/** 调试按键 */
	private void debugCommand(int keyCode) {
		// Developer keys, reached only when Scene.debug is set: slow motion, score, event preview,
		// pause, kill all monsters, mana, a third of the target score, skip waves, milestone tips,
		// spawn.
		switch(keyCode) {
		case KeyEvent.KEYCODE_1:
			timeScale = (timeScale > 0.5F) ? 0.1F : 1F;
			break;
		case KeyEvent.KEYCODE_A:
			saveData.f[0] += 5000F;
			break;
		case KeyEvent.KEYCODE_D:
			triggerEvent(cycleIndex + 11, null, 0);
			cycleIndex++;
			cycleIndex %= 15;
			break;
		case KeyEvent.KEYCODE_F:
			paused = !paused;
			break;
		case KeyEvent.KEYCODE_K:
			for(int c = 0; c < monsterPool.end; ++c) {
				Monster mon = (Monster)monsterPool.items[c];
				mon.kill();
				monsterPool.release(c);
			}
			break;
		case KeyEvent.KEYCODE_M:
			changeMana(100F);
			break;
		case KeyEvent.KEYCODE_S:
			saveData.f[0] += Levels.getTargetScore(saveData.i[1]) / 3;
			break;
		case KeyEvent.KEYCODE_W:
			saveData.i[3] = waveCount;
			break;
		case KeyEvent.KEYCODE_X:
			triggerEvent(cycleIndex + 32, null, 0);
			cycleIndex++;
			cycleIndex %= 3;
			break;
		case KeyEvent.KEYCODE_Z:
			spawnWave();
			break;
		}
	}
	/** 点击下一波面板: 提前召唤下一波 */
	private boolean handleWaveTap(int x, int y) {
		// The panel hit box is 34 px wide and runs from 20 px above to 50 px below the panel
		// origin.
		if(x >= originX && x <= originX + 34F && y >= originY - 20F && y <= originY + 50F) {
			if(saveData.i[3] >= waveCount) return true;
			if(helpMode) {
				triggerEvent(9, this, 0);
			}
			else {
				// During the tutorial a wave can be forced only before the first wave, and taps
				// within 0.7 s of the last one are swallowed.
				if(tutorialStep != -1 && saveData.i[3] > 0) return true;
				if(waveTimer < 0.7F) return true;
				// Only the first tap starts a force; later taps just restart the 0.7 s guard.
				if(!waveForceActive) {
					Scene.sound.play(R.raw.wave_force);
					forceCharge = 1F;
					glowSprite.setPosition(originX + sprites[5].getWidth() / 2 - glowSprite.getWidth() / 2,
							originY + sprites[5].getHeight() / 2 - glowSprite.getHeight() / 2);
					glowTimer = 1F;
					waveForceActive = true;
				}
				waveTimer = 0F;
			}
			return true;
		}
		return false;
	}
	/** 推进下一波的计时, 并随时间获得法力 */
	private void updateWaveTimer(float dt) {
		// Game speed scales the countdown, so at 2.5x a 0.04 s tick takes 0.1 s off it.
		float step = dt * gameSpeed;
		// 怪物过多时放慢
		if(monsterPool.count > 50) {
			// With more than 50 monsters each tick removes a share of the step proportional to the
			// time left, e.g. half a step with 15 s left; the countdown then shrinks toward zero
			// without reaching it until the count falls to 50.
			step *= saveData.f[1] / 30F;
			if(step >= saveData.f[1]) step = 0F;
		}
		// A forced countdown runs 20 times faster; the skipped time earns score at (wave * 0.4 +
		// 1) * 7 per second and mana at the regen rate.
		if(waveForceActive) {
			float fast = step * 20F;
			saveData.f[1] -= fast;
			addScore((saveData.i[3] * 0.4F + 1F) * 7F * fast, fast * 1F * Tuning.manaRegen);
		}
		else {
			saveData.f[1] -= step;
			float gain = step * 1F * Tuning.manaRegen;
			// changeMana only runs when the whole-number mana changes; 10.30 + 0.04 only adds to
			// the field. This avoids refreshing the bar and buttons on every tick.
			if((int)saveData.f[2] != (int)(saveData.f[2] + gain)) {
				changeMana(gain);
			}
			else {
				saveData.f[2] += gain;
			}
		}
		if(saveData.f[1] <= 0F) {
			spawnWave();
		}
	}
	/** 把第 offset 个后续波次的标签画入缓存 */
	private void drawWaveLabel(int offset) {
		// Nothing is drawn for waves past the last one; drawHud skips those labels too.
		if(saveData.i[3] + offset >= waveCount) return;
		sprites[6].setPosition(0F, 0F);
		sprites[6].draw(bufferCanvases[offset]);
		// Entry 7 of the wave row is an RGB colour; OR-ing 0xff000000 makes it opaque.
		waveText.getPaint().setColor(0xff000000 | levelData[4][(saveData.i[3] + offset) * 8 + 7]);
		waveText.setValue(saveData.i[3] + offset + 1);
		waveText.setPosition(sprites[6].getWidth() / 2, 19F);
		waveText.draw(bufferCanvases[offset]);
	}
	/** 屏幕震动 */
	private void shake() {
		// Shake lasts 0.35 s and vibrates the device for 25 ms when a vibrator is available.
		shakeTimer = 0.35F;
		if(vibrator != null) {
			vibrator.vibrate(25L);
		}
	}
	@Override
	public void draw(Canvas canvas) {
		if(exiting) return;
		// The pending repaint of the map cache runs first in draw and is then marked done.
		int redraw = pendingRedraw;
		if(redraw != -12345) {
			redrawMap(redraw);
			pendingRedraw = -12345;
		}
		// 控制帧率
		long now = System.currentTimeMillis();
		long elapsed = now - lastFrameTime;
		lastFrameTime = now;
		// Sleeps the rest of a 35 ms frame, capping drawing at roughly 28 frames per second; the
		// timestamp is taken again after the sleep.
		if(elapsed > 0L && elapsed < 35L) {
			try {
				Thread.sleep(35L - elapsed);
			}
			catch(InterruptedException e) { }
		}
		lastFrameTime = System.currentTimeMillis();
		screenSprite.setPosition(shakeX + 6F, shakeY + 5F);
		screenSprite.draw(canvas);
		// Elements 0 to 11 go first; 5 to 10 are the slots and 11 the mixer.
		for(int i = 0; i < 12; ++i) {
			elements[i].draw(canvas);
		}
		// The defence number disappears with the core after a loss.
		if(saveData.i[0] != 2 || saveData.f[3] > 0F) {
			defenceText.draw(canvas);
		}
		drawEntities(canvas);
		if(creatingGem) {
			drawElementSlots(canvas);
		}
		sprites[1].draw(canvas);
		scoreText.draw(canvas);
		manaText.draw(canvas);
		maxManaText.draw(canvas);
		sprites[3].draw(canvas);
		for(int i = 12; i < 18; ++i) {
			if(elements[i].isVisible()) {
				elements[i].draw(canvas);
			}
		}
		sprites[17].draw(canvas);
		sprites[19].draw(canvas);
		sprites[20].draw(canvas);
		if(helpPulseTime > 0F) {
			sprites[18].draw(canvas);
		}
		if(sprites[4].isVisible()) {
			float a = (float)(Math.cos(animTime * 8.0) * 0.5 + 0.5);
			sprites[4].setColor(a, 1F, 1F, 1F);
			sprites[4].draw(canvas);
			animTime += Scene.frameTime;
		}
		drawHud(canvas);
		// The tip panel, tutorial pointer, end banner, glow and hint are drawn above the whole
		// board.
		if(saveData.i[0] == 1) {
			tipPanel.draw(canvas);
		}
		if(tutorialStep != -1) {
			drawGuide(canvas);
		}
		if(saveData.i[0] == 2) {
			drawEndBanner(canvas);
		}
		if(glowTimer > 0F) {
			glowSprite.setColor(glowTimer * 1.2F, 1F, 1F, 1F);
			glowSprite.draw(canvas);
		}
		if(currentHint != -1) {
			drawHint(canvas);
		}
		if(tutorialStep != -1) {
			drawGuide(canvas);
		}
	}
	/** 胜利或失败的标志 */
	private void drawEndBanner(Canvas canvas) {
		Sprite banner;
		if(saveData.i[7] == 0) {
			banner = sprites[13];
		}
		else if(saveData.i[7] == 1) {
			banner = sprites[12];
		}
		else {
			banner = null;
		}
		if(banner == null) return;
		// While endTimer is positive the banner is zooming in and drawn plainly; afterwards it
		// flickers.
		if(endTimer > 0F) {
			banner.draw(canvas);
		}
		else {
			drawFlicker(banner, canvas);
		}
	}
	private void drawGuide(Canvas canvas) {
		sprites[11].draw(canvas);
	}
	/** 离 (x, y) 最近且足够近的魔晶, 没有则 -1 */
	private int findGemAt(int x, int y) {
		int found = -1;
		// A gem is found only within sqrt(1100), about 33 px, of its centre, and the closest wins;
		// mining gems are skipped.
		float best = 2200F;
		for(int c = 0; c < gemPool.end; ++c) {
			Gem gem = (Gem)gemPool.items[c];
			if(!gem.active || gem.data.b[0]) continue;
			float dx = gem.data.f[14] - x;
			float dy = gem.data.f[15] - y;
			float d = dx * dx + dy * dy;
			if(d < 1100F && d < best) {
				found = c;
				best = d;
			}
		}
		return found;
	}
	/** 显示提示 */
	private void showHint(int hint) {
		// Hint n shows event 38 + n and moves the pointer to tipPositions pair n; touch-downs are
		// then ignored for 0.9 s.
		currentHint = hint;
		switch(currentHint) {
		case 0:
			triggerEvent(38, null, 0);
			break;
		case 1:
			triggerEvent(39, null, 0);
			break;
		case 2:
			triggerEvent(40, null, 0);
			break;
		case 3:
			triggerEvent(41, null, 0);
			break;
		case 4:
			triggerEvent(42, null, 0);
			break;
		case 5:
			triggerEvent(43, null, 0);
			break;
		case 6:
			triggerEvent(44, null, 0);
			break;
		}
		hintShown = true;
		seenTips[currentHint] = true;
		pointerDelay = 0.9F;
		sprites[11].setPosition(tipPositions[currentHint * 2], tipPositions[currentHint * 2 + 1]);
		sprites[11].setVisible(true);
	}
	/** 教程进度: 根据发生的事情进入下一步 */
	private void advanceTutorial(int event) {
		// Events: 0 tip closed, 1 gem created, 2 gem placed on the map, 3 wave cleared in step 18,
		// 4 gems mixed, 5 gem upgraded, 6 building placed, 7 mine placed, 8 help pulse started, 9
		// help pulse ended. Events 3, 5, 7 and 9 jump straight to their step; the others depend on
		// the current step or on shownSteps.
		switch(event) {
		case 0:
			// 提示被关闭
			switch(tutorialStep) {
			case 11:
				showTutorialStep(12);
				break;
			case 12:
				showTutorialStep(13);
				break;
			// Step 14's first close shows event 14 once more and clears the wait; the close after
			// that moves to step 15.
			case 14:
				if(tutorialWait) {
					tutorialWait = false;
					triggerEvent(14, null, 0);
					return;
				}
				showTutorialStep(15);
				break;
			// Step 15's first close only clears the wait; the next goes to 17 if gem 0 is already
			// on the map, otherwise to 16.
			case 15:
			{
				if(tutorialWait) {
					tutorialWait = false;
					return;
				}
				Gem gem = (Gem)gemPool.items[0];
				showTutorialStep(gem == null || gem.data.i[0] != 1 ? 16 : 17);
				break;
			}
			case 17:
				showTutorialStep(18);
				tutorialWait = false;
				break;
			case 18:
				sprites[11].setPosition(-100F, -100F);
				return;
			case 19:
				showTutorialStep(20);
				break;
			case 22:
				showTutorialStep(23);
				tutorialWait = false;
				break;
			// Step 25 ends the tutorial and moves any gem left in the mixer back to the first
			// empty slot.
			case 25:
				tutorialWait = false;
				tutorialStep = -1;
				// 把合成栏中的魔晶放回空栏位
				if(slotGem[6] != -1) {
					int slot = 0;
					while(slotGem[slot] != -1 && slot < 6) slot++;
					if(slot < 6) {
						placeGemInSlot(slotGem[6], slot, true);
					}
				}
				break;
			}
			break;
		case 1:
			if(tutorialStep == 13) showTutorialStep(14);
			break;
		case 2:
			if(tutorialStep == 16) showTutorialStep(17);
			break;
		case 3:
			// Step 19 sets mana to exactly 200: 100 directly plus 100 through changeMana so the
			// bar updates.
			showTutorialStep(19);
			saveData.f[2] = 100F;
			changeMana(100F);
			break;
		case 4:
			// shownSteps keeps steps 22 and 21 from firing twice, so their mana gifts (100 and
			// 150) arrive once.
			if(shownSteps[22]) break;
			showTutorialStep(22);
			tutorialWait = false;
			changeMana(100F);
			break;
		case 5:
			showTutorialStep(24);
			break;
		case 6:
			if(shownSteps[21]) break;
			showTutorialStep(21);
			tutorialWait = false;
			changeMana(150F);
			break;
		case 7:
			showTutorialStep(25);
			changeMana(200F);
			break;
		case 8:
			if(tutorialStep == 15) sprites[11].setPosition(111F, 354F);
			break;
		case 9:
			showTutorialStep(15);
			break;
		}
	}
	/** 更新怪物与魔晶 */
	private void updateEntities(float dt) {
		// The mine burst animation advances only while playing.
		if(!((AnimatedSprite)sprites[10]).anim.isFinished()) {
			sprites[10].update(dt);
		}
		int passes;
		// At high speed each tick runs two passes of dt * speed / 2, e.g. two 0.05 s passes at
		// 2.5x, so entities move 2.5 times as far while each pass stays short.
		if(gameSpeed > 1F) {
			dt *= gameSpeed * 0.5F;
			passes = 2;
		}
		else {
			passes = 1;
		}
		for(int p = 0; p < passes; ++p) {
			for(int c = 0; c < monsterPool.end; ++c) {
				if(!monsterPool.items[c].active) continue;
				Monster mon = (Monster)monsterPool.items[c];
				mon.update(dt);
				// 怪物到达核心
				if(mon.reachedCore()) {
					// A monster reaching the core costs its f[6] in defence and drops the game
					// back to normal speed.
					changeDefence(-(int)mon.data.f[6]);
					if(gameSpeed != 1F) {
						gameSpeed = 1F;
						sprites[17].setFrame(0);
						requestRedraw(speedTile);
					}
				}
			}
			for(int c = 0; c < gemPool.end; ++c) {
				if(!gemPool.items[c].active) continue;
				Gem gem = (Gem)gemPool.items[c];
				gem.update(dt);
				// 矿中的魔晶耗尽
				if(gem.isConsumed()) {
					// A gem whose mine is used up is removed, the burst plays at its spot, its
					// tile is unlocked and repainted, and the screen shakes.
					gem.data.b[1] = false;
					gemPool.release(c);
					sprites[10].setPosition(gem.data.f[14] - sprites[10].getWidth() / 2, gem.data.f[15] - sprites[10].getHeight() / 2);
					((AnimatedSprite)sprites[10]).play(16F, 1, 1);
					int tile = gem.data.i[1];
					if(tile >= 0 && tile < 63) {
						tileMap.cells[tile].isLocked = false;
						requestRedraw(tile);
					}
					shake();
				}
			}
		}
	}
	private void startTutorial(boolean enable) {
		if(enable) {
			tutorialStep = 11;
			// The tutorial sets mana to 250 and defence to 50 through changeMana and changeDefence
			// so the bar and labels match.
			saveData.f[2] = 200F;
			changeMana(50F);
			saveData.f[3] = 40F;
			changeDefence(10);
			triggerEvent(11, null, 0);
			tutorialWait = true;
		}
		else {
			tutorialStep = -1;
			tutorialWait = false;
		}
		pointerDelay = 0F;
		sprites[11].setVisible(false);
		Util.fill(shownSteps, false);
	}
	/** 两格是否相同或上下左右相邻 */
	private boolean isAdjacent(int a, int b) {
		// Manhattan distance of at most 1, so a tile counts as adjacent to itself.
		int ax = a % 7;
		int ay = a / 7;
		int bx = b % 7;
		int by = b / 7;
		return Math.abs(ax - bx) + Math.abs(ay - by) <= 1;
	}
	/** 把所选魔晶放到 (x, y): 先试地图, 再试栏位 */
	private boolean dropSelectedGem(int x, int y) {
		// The map is tried before the slots; if neither accepts, the gem goes back to where it
		// was, and the selection is cleared in every case.
		Gem gem = (Gem)gemPool.items[selectedGem];
		gem.setDropPoint(x, y);
		// draggedGem keeps the drop animation drawn by drawEntities until the gem reports it
		// finished.
		draggedGem = selectedGem;
		boolean placed = placeGemOnMap(draggedGem, x, y);
		if(!placed) {
			placed = dropGemInSlot(selectedGem, x, y);
		}
		if(!placed) {
			gem.returnToPlace();
		}
		setSelectedGem(-1);
		return placed;
	}
	/** 画实体精灵 (魔晶、怪物等) */
	private void drawEntities(Canvas canvas) {
		// Layers: gem effects, monsters, the drop animation, slot gem bodies with shots and
		// overlays, tower animations, then the selected gem on top.
		for(int c = 0; c < gemPool.end; ++c) {
			if(c == selectedGem) continue;
			Gem gem = (Gem)gemPool.items[c];
			if(gem.active) {
				gem.drawEffects(canvas);
			}
		}
		for(int c = 0; c < monsterPool.end; ++c) {
			Monster mon = (Monster)monsterPool.items[c];
			if(mon.active) {
				mon.draw(canvas, shakeX, shakeY);
			}
		}
		if(draggedGem != -1 && !((Gem)gemPool.items[draggedGem]).drawDropAnimation(canvas)) {
			draggedGem = -1;
		}
		for(int c = 0; c < gemPool.end; ++c) {
			Gem gem = (Gem)gemPool.items[c];
			if(!gem.active) continue;
			// Map gems and mining gems are part of the cached map bitmap, so only slot gems get
			// their body drawn here.
			if(gem.data.i[0] != 1 && !gem.data.b[0]) {
				gem.drawBody(canvas, 0F, 0F);
			}
			gem.drawShots(canvas);
			gem.drawOverlay(canvas);
		}
		// 塔的动画
		for(int c = 0; c < tileMap.cells.length; ++c) {
			if(tileMap.cells[c].objCode == 3) {
				float[] pos = tileMap.getOffset(c, 6.0F);
				sprites[8].setPosition(c % 7 * 44 + 6 + 4 + pos[0], c / 7 * 44 + 5 + 4 + pos[1]);
				// Adding the tile index to the frame offsets each tower's animation, so towers do
				// not animate in step.
				sprites[8].setFrame(((int)(time * 25F) + c) % sprites[8].getFrameCount());
				sprites[8].draw(canvas);
			}
		}
		// A selected map gem gets its range drawn with the map offset; a slot gem is already in
		// screen coordinates.
		if(selectedGem != -1) {
			Gem gem = (Gem)gemPool.items[selectedGem];
			if(gem.data.i[0] == 1) {
				gem.drawRange(canvas, shakeX + 6F, shakeY + 5F);
				gem.drawHighlight(canvas, shakeX + 6F, shakeY + 5F);
			}
			else {
				gem.drawHighlight(canvas, shakeX, shakeY);
			}
			gem.drawOverlay(canvas);
		}
		if(!((AnimatedSprite)sprites[10]).anim.isFinished()) {
			sprites[10].draw(canvas);
		}
	}
	/** 胜利后记录得分与统计 */
	private void recordResult() {
		DataHolder.SaveDataProfile profile = Scene.data.getProfile();
		// Only wins count; the gem bonus is added at once, but pendingScore starts at minus the
		// bonus so the shown score can count up to it.
		if(saveData.i[7] != 1) return;
		scoreGain = computeGemScore();
		pendingScore = -scoreGain;
		saveData.f[0] += scoreGain;
		int lvl = profile.level - 1;
		if(Scene.data.getParams().gameMode == 0 && lvl >= 0) {
			profile.lastDp = (int)saveData.f[3];
			int old = profile.score[lvl];
			if(saveData.f[0] > old) {
				profile.score[lvl] = (int)saveData.f[0];
				// A first clear gives 2 skill points and first reaching the target score gives 1
				// more, so a first clear above the target gives 3.
				if(old == 0) {
					profile.skillPoints += 2;
				}
				if(old < Levels.getTargetScore(lvl) && saveData.f[0] >= Levels.getTargetScore(lvl)) {
					profile.skillPoints++;
				}
				// campScore is recomputed as the sum of all level bests.
				profile.campScore = 0;
				for(int i = 0; i < profile.score.length; ++i) {
					profile.campScore += profile.score[i];
				}
			}
			profile.passTimes[lvl]++;
		}
		if(Scene.data.getParams().gameMode == 2) {
			if(saveData.f[0] > profile.survScore) {
				profile.survScore = (int)saveData.f[0];
			}
		}
	}
	/** 把魔晶放入 (x, y) 处的栏位; 第 7 个为合成栏 */
	private boolean dropGemInSlot(int gemIdx, int x, int y) {
		// Elements 5 to 11 are tested in order; idx ends at 7 when none contains the point.
		Element slot = elements[5];
		int idx = 0;
		while(true) {
			if(slot.getX() < x && slot.getX() + slot.getWidth() > x &&
					slot.getY() < y && slot.getY() + slot.getHeight() > y) {
				break;
			}
			if(idx >= 7) break;
			if(++idx < 7) {
				slot = elements[idx + 5];
			}
		}
		// Slots 0 to 5 accept a gem only when empty; the mixer (6) always accepts, mixing when
		// occupied.
		if(idx < 6 && slotGem[idx] == -1 || idx == 6) {
			int group = ((Gem)gemPool.items[gemIdx]).data.i[0];
			int tile = ((Gem)gemPool.items[gemIdx]).data.i[1];
			placeGemInSlot(gemIdx, idx, true);
			Scene.sound.play(R.raw.drop);
			if(group == 1) {
				requestRedraw(tile);
			}
			return true;
		}
		return false;
	}
	/** 点击合成栏 */
	private boolean handleMixerTap(int x, int y) {
		Element mixer = elements[11];
		// The mixer hit box extends 20 px below the element.
		if(x > mixer.getX() && y > mixer.getY() && x < mixer.getX() + mixer.getWidth() && y < mixer.getY() + mixer.getHeight() + 20F) {
			// With a gem already in the mixer, only a different selected gem is dropped in to mix;
			// otherwise the tap falls through to later handlers, e.g. to select the mixer gem.
			if(slotGem[6] != -1) {
				if(selectedGem != -1 && slotGem[6] != selectedGem) {
					dropSelectedGem(x, y);
					return true;
				}
			}
			else {
				if(helpMode) {
					triggerEvent(41, null, 0);
					return true;
				}
				if(selectedGem != -1) {
					dropSelectedGem(x, y);
					return true;
				}
			}
		}
		return false;
	}
	/** 提示指针的闪烁与后续提示 */
	private void updateHints(float dt) {
		pointerDelay -= dt;
		blinkTime += dt;
		if(pointerDelay < 0F) {
			pointerDelay = 0F;
		}
		float a = (float)(Math.cos(blinkTime * 7.0) * 0.5 + 0.5);
		sprites[11].setColor(a, 1F, 1F, 1F);
		// No new hint is chosen while a tip is open.
		if(saveData.i[0] == 1) return;
		// Hint 4 follows hint 2 once a wave has been cleared or four waves have been sent; hint 5
		// follows after seven waves.
		if(seenTips[2] && !seenTips[4] && (saveData.i[3] != 0 && monsterPool.count == 0 || saveData.i[3] > 3)) {
			showHint(4);
			return;
		}
		if(seenTips[4] && !seenTips[5] && saveData.i[3] > 6) {
			showHint(5);
		}
	}
	/** 附近最近的路径格, 太远则 -1 */
	private int findNearestPathTile(float x, float y) {
		// Callers pass map-bitmap coordinates; only the 3 by 3 block of tiles around the point is
		// searched for path cells.
		int tile = (int)x / 44 + (int)y / 44 * 7;
		int col = tile % 7;
		int minX = Math.max(0, col - 1);
		int maxX = Math.min(6, col + 1);
		int row = tile / 7;
		int minY = Math.max(0, row - 1);
		int maxY = Math.min(8, row + 1);
		float best = 1E06F;
		int found = -1;
		for(int ty = minY; ty <= maxY; ++ty) {
			for(int tx = minX; tx <= maxX; ++tx) {
				int t = ty * 7 + tx;
				if(tileMap.cells[t].objCode == 1) {
					float dy = (ty + 0.5F) * 44F - y;
					float dx = (tx + 0.5F) * 44F - x;
					float d = dx * dx + dy * dy;
					if(d < best) {
						best = d;
						found = t;
					}
				}
			}
		}
		// 1742.4 equals 0.9 * 44 squared, so the path tile centre must lie within about 41.7 px.
		if(best < 1742.3999F) {
			return found;
		}
		return -1;
	}
	/** 教程指针的动画与自动推进 */
	private void updateTutorial(float dt) {
		if(tutorialStep == -1) return;
		blinkTime += dt;
		if(pointerDelay > 0F) {
			pointerDelay -= dt;
		}
		// 教程前段不让波次到来
		if(tutorialStep < 18) {
			// Before step 18 no wave can arrive: the countdown is held at 45 s and forcing is
			// cancelled.
			waveForceActive = false;
			saveData.f[1] = 45F;
		}
		float frac = blinkTime - (float)Math.floor(blinkTime);
		tutorialTime += dt;
		switch(tutorialStep) {
		case 13:
			// Steps 13 and 23 show their tip again after 12 and 15 s without progress.
			if(tutorialTime > 12F) showTutorialStep(13);
			break;
		case 16:
			// Step 16 alternates each second between pointing at an occupied slot (the last one
			// found) and at (108, 170).
			if((int)blinkTime % 2 == 0) {
				for(int i = 0; i < slotGem.length; ++i) {
					if(slotGem[i] != -1) {
						sprites[11].setPosition(i * 44 + 11 + i / 3 * 54, 380F);
					}
				}
				break;
			}
			sprites[11].setPosition(108F, 170F);
			break;
		case 18:
			// Step 18 ends once a wave has been sent and every monster is gone.
			if(saveData.i[3] > 0 && monsterPool.count == 0) advanceTutorial(3);
			break;
		case 21:
		{
			// Step 21 cycles over four seconds: at 0 and 2 it points at gem 0 or gem 1, or at
			// (206, 390) when that gem is inactive; at 1 and 3 it points at (154, 390).
			int phase = (int)blinkTime % 4;
			if(phase == 1 || phase == 3) {
				sprites[11].setPosition(154F, 390F);
				break;
			}
			Gem gem = (Gem)gemPool.items[phase / 2];
			if(!gem.active) {
				sprites[11].setPosition(206F, 390F);
			}
			else {
				sprites[11].setPosition(gem.data.f[14] - 5F, gem.data.f[15] - 32F);
			}
			sprites[11].setColor(frac * 1.2F + 0.3F, 1F, 1F, 1F);
			break;
		}
		case 23:
			if(tutorialTime > 15F) showTutorialStep(23);
			break;
		}
		if(sprites[11].isVisible()) {
			float a = (float)(Math.cos(blinkTime * 6.0) * 0.5 + 0.5);
			sprites[11].setColor(a, 1F, 1F, 1F);
		}
	}
	/** 结束关卡 */
	private void endGame(boolean win) {
		// The banner zooms for 0.4 s; the result is recorded only on the first call, since the
		// state becomes 2 afterwards.
		endTimer = 0.4F;
		endShaken = false;
		if(win) {
			saveData.i[7] = 1;
			playSound(7);
		}
		else {
			saveData.i[7] = 0;
			playSound(8);
		}
		if(saveData.i[0] != 2) {
			recordResult();
		}
		saveData.i[0] = 2;
		shakeX = 0F;
		shakeY = 0F;
		endTime = 0F;
		requestRedraw(-1);
		setSelectedGem(-1);
		Scene.sound.stopAll();
	}
	/** 播放音效; 0、1 为随机的击中声并限制频率 */
	public void playSound(int id) {
		switch(id) {
		case 0:
			if(!(soundCooldown > 5F)) {
				// Math.random() * 7 gives 0 to 6, so % 3 picks the first hit sound 3 times in 7
				// and the others 2 in 7; the ids after R.raw.hit1 and R.raw.kill1 must be
				// consecutive.
				int r = (int)(Math.random() * 7.0) % 3;
				Scene.sound.play(r + R.raw.hit1);
				soundCooldown += 1F;
			}
			break;
		case 1:
			if(!(soundCooldown > 5F)) {
				int r = (int)(Math.random() * 7.0) % 2;
				Scene.sound.play(r + R.raw.kill1);
				soundCooldown += 1F;
			}
			break;
		case 2:
			if((int)(Math.random() * 7.0) % 2 == 0) {
				Scene.sound.play(R.raw.shd_click1);
			}
			else {
				Scene.sound.play(R.raw.shd_click2);
			}
			break;
		case 3:
			Scene.sound.play(R.raw.shd_dec);
			break;
		case 6:
			Scene.sound.play(R.raw.kr_mix);
			break;
		case 7:
			Scene.sound.play(R.raw.otb_victory);
			break;
		case 8:
			Scene.sound.play(R.raw.otb_defeat);
			break;
		}
	}
	/** 画出带随机抖动叠影的精灵 */
	private void drawFlicker(Sprite s, Canvas canvas) {
		float x = s.getX();
		float y = s.getY();
		// The sprite is drawn normally, then an additive copy up to 1 px off with a random 0.2 to
		// 0.8 strength; position and blend mode are put back afterwards.
		s.setBlendMode(Sprite.BLEND_NORMAL);
		s.setColor(1F, 1F, 1F, 1F);
		s.draw(canvas);
		s.setBlendMode(Sprite.BLEND_ADD);
		s.setPosition((float)(Math.random() * 2.0 - 1.0) + x, (float)(Math.random() * 2.0 - 1.0) + y);
		s.setColor((float)(Math.random() * 0.6) + 0.2F, 1F, 1F, 1F);
		s.draw(canvas);
		s.setPosition(x, y);
		s.setBlendMode(Sprite.BLEND_NORMAL);
	}
	@Override
	public Object saveState() {
		// Before restoreTiles has run there is no consistent level to save.
		if(!mapLoaded) return null;
		// 怪物
		saveData.monsdf = new float[monsterPool.count * 4];
		// Active monsters are packed from index 0; restoreMonsters relies on this order.
		int saved = 0;
		for(int c = 0; c < monsterPool.end; ++c) {
			Monster mon = (Monster)monsterPool.items[c];
			if(mon.active && saved < saveData.monsdf.length) {
				saveData.monsdf[saved * 4 + 1] = mon.data.f[3];
				saveData.monsdf[saved * 4 + 0] = mon.data.f[2];
				saveData.monsdf[saved * 4 + 2] = mon.data.f[15];
				saveData.monsdf[saved * 4 + 3] = mon.data.i[4];
				saved++;
			}
		}
		// These counts tell the restore how many packed entries are valid.
		saveData.i[5] = monsterPool.count;
		// 魔晶
		int gems = gemPool.count;
		// Gems are packed the same way, written with strides 19, 3 and 2 to match restoreGems.
		saveData.gemdf = new float[gems * 19];
		saveData.gemdi = new int[gems * 19];
		saveData.gemdb = new boolean[gems * 19];
		int savedGems = 0;
		for(int c = 0; c < gemPool.end; ++c) {
			Gem gem = (Gem)gemPool.items[c];
			if(gem.active && savedGems < gemPool.count) {
				for(int i = 0; i < gem.data.f.length; ++i) {
					saveData.gemdf[savedGems * 19 + i] = gem.data.f[i];
				}
				for(int i = 0; i < gem.data.i.length; ++i) {
					saveData.gemdi[savedGems * 3 + i] = gem.data.i[i];
				}
				for(int i = 0; i < gem.data.b.length; ++i) {
					saveData.gemdb[savedGems * 2 + i] = gem.data.b[i];
				}
				savedGems++;
			}
		}
		saveData.i[6] = gemPool.count;
		// 地图
		for(int t = 0; t < saveData.tilemapData.length / 2; ++t) {
			// Only object code and use count are saved per cell; gem links are rebuilt from the
			// gems on load.
			saveData.tilemapData[t * 2 + 0] = tileMap.cells[t].objCode;
			saveData.tilemapData[t * 2 + 1] = tileMap.cells[t].useCnt;
		}
		// The live saveData object itself is returned.
		return saveData;
	}
	/** 按法力更新各按钮是否可用 */
	private void updateButtonStates(boolean all) {
		// State 0 marks an affordable button and 1 an unaffordable one; onInput ignores presses of
		// state-1 buttons.
		int state = saveData.f[2] >= saveData.f[4] ? 0 : 1;
		Button button = (Button)elements[12];
		button.state = state;
		button.setFrame(state);
		state = saveData.f[2] >= saveData.f[5] ? 0 : 1;
		button = (Button)elements[13];
		button.state = state;
		button.setFrame(state);
		state = saveData.f[2] >= 100F ? 0 : 1;
		button = (Button)elements[14];
		button.state = state;
		button.setFrame(state);
		if(selectedGem != -1 && gemPool.items[selectedGem].active) {
			Gem gem = (Gem)gemPool.items[selectedGem];
			// 两种强化: 费用随次数增加, 次数受魔晶等级限制
			state = (saveData.f[2] >= gem.data.f[17] * 25F + 100F && gem.data.f[17] < (gem.data.i[2] - 1) * 3) ? 0 : 1;
			// Each upgrade of a kind costs 100 plus 25 per earlier upgrade, up to (level - 1) * 3
			// upgrades: a level 3 gem takes six, the fourth costing 175.
			button = (Button)elements[17];
			button.state = state;
			button.setFrame(state);
			state = (saveData.f[2] >= gem.data.f[16] * 25F + 100F && gem.data.f[16] < (gem.data.i[2] - 1) * 3) ? 0 : 1;
			button = (Button)elements[16];
			button.state = state;
			button.setFrame(state);
		}
	}
	/** 识别画圈手势, 转过的角度足够大时返回 true */
	public static boolean detectCircleGesture(boolean reset, float x, float y) {
		// Reset on every touch release so each gesture is measured from scratch.
		if(reset) {
			gestureAngle = 0F;
			gestureLength = 0F;
			gestureDirX = -1000F;
			gestureLastX = -1000F;
			return false;
		}
		// The first point after a reset only sets the start and adds no length.
		if(gestureLastX <= -1000F) {
			gestureLastX = x;
			gestureLastY = y;
		}
		float dx = x - gestureLastX;
		float dy = y - gestureLastY;
		float len = (float)Math.sqrt(dx * dx + dy * dy);
		gestureLength += len;
		if(len > 0.01F) {
			float nx = dx / len;
			float ny = dy / len;
			if(gestureDirX <= -1000F) {
				gestureDirX = nx;
				gestureDirY = ny;
			}
			// The turn is the angle between the previous and current unit directions; moves under
			// 0.01 px leave the direction unchanged.
			float angle = (float)Math.acos(gestureDirX * nx + gestureDirY * ny);
			// Turns of 2 rad or more are not counted.
			if(angle < 2F) {
				gestureAngle += angle;
			}
			gestureDirX = nx;
			gestureDirY = ny;
		}
		gestureLastX = x;
		gestureLastY = y;
		// A gesture counts once it covers more than 120 px and has turned more than 4.8 rad, about
		// 275 degrees, as in one loop of a circle.
		if(gestureLength > 120F && (gestureAngle > 4.8F || gestureAngle < -4.8F)) {
			return true;
		}
		return false;
	}
	/** 提示相关的事件 */
	private void onHintEvent(int event) {
		// Closing hint 5 leads to hint 6 and closing hint 6 ends the chain; closing any other hint
		// only hides the pointer.
		switch(event) {
		case 0:
			sprites[11].setVisible(false);
			if(currentHint == 5) {
				showHint(6);
			}
			else if(currentHint == 6) {
				currentHint = -1;
			}
			break;
		case 1:
			// Creating a gem during hint 0 moves on to hint 1; otherwise hint 3 appears once, when
			// more than two gems exist.
			if(currentHint == 0) {
				showHint(1);
			}
			else if(!seenTips[3] && gemPool.count > 2) {
				showHint(3);
			}
			break;
		case 2:
			if(!seenTips[2]) showHint(2);
			break;
		}
	}
	/** 空栏位中闪烁的元素 */
	private void drawElementSlots(Canvas canvas) {
		// Slots whose offer is -1 are occupied and get no icon; the phase offset i makes the icons
		// pulse out of step.
		for(int i = 0; i < slotElements.length; ++i) {
			if(slotElements[i] < 0) continue;
			float a = (float)(Math.cos(time * 5.0 + i) * 0.4 + 0.6);
			sprites[2].setColor(a, 1F, 1F, 1F);
			sprites[2].setFrame(slotElements[i]);
			sprites[2].setPosition(elements[i + 5].getX(), elements[i + 5].getY());
			sprites[2].draw(canvas);
		}
	}
	/** 强化所选魔晶 (按钮 16 或 17) */
	private void upgradeSelectedGem(int button) {
		// Mana is not checked here; onInput calls this only for buttons whose state shows the
		// upgrade is affordable.
		if(selectedGem == -1 || !gemPool.items[selectedGem].active) return;
		if(button == 16) {
			Gem gem = (Gem)gemPool.items[selectedGem];
			if(gem.data.f[16] < (gem.data.i[2] - 1) * 3) {
				changeMana(-100F - gem.data.f[16] * 25F);
				gem.data.f[16] += 1F;
				gem.applyUpgrades();
				if(gem.data.i[0] == 1) requestRedraw(gem.data.i[1]);
			}
		}
		else if(button == 17) {
			Gem gem = (Gem)gemPool.items[selectedGem];
			if(gem.data.f[17] < (gem.data.i[2] - 1) * 3) {
				changeMana(-100F - gem.data.f[17] * 25F);
				gem.data.f[17] += 1F;
				gem.applyUpgrades();
				if(gem.data.i[0] == 1) requestRedraw(gem.data.i[1]);
			}
		}
		Scene.sound.play(R.raw.kr_enchant);
		if(tutorialStep != -1) advanceTutorial(5);
		if(currentHint != -1) onHintEvent(5);
	}
	@Override
	public boolean onInput(Input.Event ev) {
		// While exiting, input is swallowed after a short sleep.
		if(exiting) {
			try {
				Thread.sleep(100L);
			}
			catch(InterruptedException e) {
				Scene.logError(e);
			}
			return true;
		}
		// 指针刚出现时忽略触碰
		if((tutorialStep != -1 || currentHint != -1) && pointerDelay > 0F && ev.type == InputEvent.IE_MOTION_DOWN) {
			// Touch-downs are dropped while a fresh tutorial or hint pointer is still in its
			// delay.
			return true;
		}
		// After the end, a button event or touch exits once endTimer is at -1 or below; earlier
		// ones are swallowed.
		if(saveData.i[0] == 2 && (ev.type == Input.Event.BUTTON || ev.type == InputEvent.IE_MOTION_DOWN)) {
			if(endTimer <= -1F) exitLevel();
			return true;
		}
		// An open hint tip closes on the first input after its delay.
		if(currentHint != -1 && hintShown && saveData.i[0] == 1 && pointerDelay == 0F) {
			triggerEvent(-1, null, 0);
			hintShown = false;
			if(saveData.i[0] == 1) return true;
		}
		// 按钮
		if(ev.type == Input.Event.BUTTON && saveData.i[0] == 0) {
			// Button ids 5 to 10 are the six slots.
			int slot = ev.id - 5;
			if(slot >= 0 && slot < 6) {
				if(!helpMode && !(helpPulseTime > 0F)) {
					// Slot taps: the first tap on an empty slot with 150 mana and no gem selected
					// enters creation mode, a second tap on an empty slot creates the gem, and
					// tapping the selected gem's own slot deselects it.
					if(creatingGem && slotGem[slot] == -1) {
						createGem(slot);
						inputConsumed = true;
					}
					else if(!creatingGem && slotGem[slot] == -1 && saveData.f[2] >= 150F && selectedGem == -1) {
						creatingGem = true;
					}
					else {
						creatingGem = false;
						if(slotGem[slot] == selectedGem) {
							setSelectedGem(-1);
							Scene.sound.play(R.raw.drop);
							inputConsumed = true;
						}
					}
					return true;
				}
				// In help mode a slot tap shows the slot tip, event 10.
				triggerEvent(10, null, 0);
				inputConsumed = true;
				return true;
			}
			inputConsumed = true;
			// 说明模式: 显示按钮的说明
			if(helpMode || helpPulseTime > 0F) {
				// Help-mode tips for the bar: 12 to event 2, 13 to 3, 14 to 8, 15 to 7, 16 to 4
				// and 17 to 5, the last two with the selected gem attached.
				int tip = 4;
				Entity target = null;
				switch(ev.id) {
				case 12:
					tip = 2;
					break;
				case 13:
					tip = 3;
					break;
				case 14:
					tip = 8;
					break;
				case 15:
					tip = 7;
					break;
				case 16:
					target = gemPool.items[selectedGem];
					break;
				case 17:
					target = gemPool.items[selectedGem];
					tip = 5;
					break;
				default:
					tip = -1;
					break;
				}
				if(tip != -1) {
					triggerEvent(tip, target, 0);
					return true;
				}
			}
			int pressed = 0;
			int id = ev.id;
			switch(id) {
			case 12:
			case 13:
			case 14:
			case 15:
				// A build button starts build mode when none is pending and ends it otherwise; a
				// press on an unaffordable button changes nothing but still clicks and glows.
				if(((Button)elements[id]).state != 1) {
					setBuildMode(pendingAction == 0, ev.id);
				}
				pressed = ev.id;
				Scene.sound.play(R.raw.map_bclick);
				break;
			case 16:
			case 17:
				if(((Button)elements[id]).state != 1) {
					upgradeSelectedGem(id);
				}
				pressed = ev.id;
				break;
			}
			if(pressed != 0) {
				glowSprite.setPosition(elements[pressed].getX() + elements[pressed].getWidth() / 2 - glowSprite.getWidth() / 2,
						elements[pressed].getY() + elements[pressed].getHeight() / 2 - glowSprite.getHeight() / 2);
				glowTimer = 1F;
				inputConsumed = true;
			}
			return true;
		}
		// 触碰留到更新时处理
		if(ev.type == InputEvent.IE_MOTION_DOWN) {
			// Touches are only recorded here; update handles them through processPendingTouch.
			touchX = ev.x;
			touchY = ev.y;
			pendingTouch = true;
			return true;
		}
		// 方向键、搜索键或画圈进入说明模式 (按键事件中 x 为按键码)
		boolean help;
		// For key events the key code is carried in ev.x.
		if(ev.type == InputEvent.IE_KEY_DOWN) {
			int key = ev.x;
			help = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_SEARCH;
		}
		else {
			help = false;
		}
		// Circle gestures are tracked only outside help mode, and every release resets the
		// tracker.
		if(ev.type == InputEvent.IE_MOTION_MOVE && !helpMode) {
			help |= detectCircleGesture(false, ev.x, ev.y);
		}
		if(ev.type == InputEvent.IE_MOTION_UP) {
			detectCircleGesture(true, 0F, 0F);
		}
		// A key, a circle gesture, or command 7 (the options menu's Info) starts the 3 s help pulse. It only
		// works while no tip or end screen shows.
		if((help | (ev.type == InputEvent.IE_CMD && ev.x == 7)) && saveData.i[0] == 0) {
			helpPulseTime = 3F;
			helpMode = false;
			if(tutorialStep != -1) advanceTutorial(8);
		}
		// HOME stops the scene: from then on update, draw and input do nothing useful.
		if(ev.type == InputEvent.IE_KEY_DOWN && ev.x == KeyEvent.KEYCODE_HOME) {
			Scene.log("KEYCODE_HOME");
			exiting = true;
		}
		if(ev.type == InputEvent.IE_KEY_DOWN && Scene.debug) {
			debugCommand(ev.x);
		}
		return false;
	}
	private void drawHint(Canvas canvas) {
		sprites[11].draw(canvas);
	}
	/** 处理地图上的点击 */
	private boolean handleTouch(int x, int y) {
		// While a tip is open outside help mode, any tap closes it and does nothing else.
		if(saveData.i[0] == 1 && !helpMode) {
			triggerEvent(-1, null, 0);
			return true;
		}
		// The handlers run in a fixed order and the first that accepts the tap wins; in build mode
		// every tap reaching handleTap ends there.
		if(handleMapButtonTap(x, y)) return true;
		if(handleMixerTap(x, y)) return true;
		if(pendingAction != 0) {
			handleTap(x, y);
			return true;
		}
		if(handleCoreTap(x, y)) return true;
		if(handleWaveTap(x, y)) {
			if(waveForceActive) {
				Scene.sound.play(R.raw.map_bclick);
			}
			return true;
		}
		if(handleTowerTap(x, y)) return true;
		if(handleMonsterTap(x, y)) return true;
		// In help mode a tapped gem shows its info but is not selected.
		int gem = findGemAt(x, y);
		if(helpMode && gem != -1) {
			triggerEvent(0, gemPool.items[gem], 0);
		}
		// If the selected gem cannot be dropped at the tap, dropSelectedGem deselects it and the
		// gem under the finger, if any, becomes the new selection.
		if(selectedGem >= 0 && dropSelectedGem(x, y)) return true;
		if(!helpMode || gem == -1) {
			setSelectedGem(gem);
		}
		return gem != -1;
	}
	/** 结束画面的动画; 胜利时剩余魔晶飞向得分处 */
	private void updateEndGame(float dt) {
		Element banner;
		if(saveData.i[7] == 0) {
			banner = sprites[13];
		}
		else {
			banner = sprites[12];
		}
		// k falls from 1 to 0 over 0.4 s, shrinking the banner from 3 times to normal size while
		// its first colour component rises from 0 to 1; it is centred on (160, 200).
		float k = Math.max(endTimer, 0F) / 0.4F;
		float scale = 2F * k + 1F;
		banner.setScale(scale, scale);
		banner.setColor(1F - k, 1F, 1F, 1F);
		banner.setPosition(160 - banner.getWidth() / 2 + shakeX, 200 - banner.getHeight() / 2 + shakeY);
		// The screen shakes once when the zoom finishes.
		if(k == 0F && !endShaken) {
			shake();
			endShaken = true;
		}
		banner.update(dt);
		endTimer -= dt;
		if(saveData.i[7] == 1) {
			endTime += dt;
			boolean done = true;
			for(int c = 0; c < gemPool.end; ++c) {
				Gem gem = (Gem)gemPool.items[c];
				if(!gem.active || gem.data.b[0]) continue;
				// Map gems are switched to group 0 and the cache is repainted, so they leave the
				// cached map and fly as sprites.
				if(gem.data.i[0] == 1) {
					gem.data.i[0] = 0;
					requestRedraw(-1);
				}
				float dx = 268F - gem.data.f[14];
				float dy = 460F - gem.data.f[15];
				float dist = (float)Math.sqrt(dx * dx + dy * dy);
				float nx = dx / dist;
				float ny = dy / dist;
				// Gems fly at 400 px per second to (268, 460) and are released on arrival.
				float step = 400F * dt;
				if(step > dist) {
					gemPool.release(c);
				}
				else {
					gem.data.f[14] += nx * step;
					gem.data.f[15] += ny * step;
					done = false;
				}
			}
			// pendingScore climbs by scoreGain per second from -scoreGain, so the bonus is counted
			// into the display over one second, e.g. 250 of a 500 bonus after 0.5 s; it snaps to 0
			// once all gems have arrived.
			pendingScore += scoreGain * dt;
			if(pendingScore > 0F || done) {
				pendingScore = 0F;
			}
			scoreText.setValue((int)saveData.f[0] + (int)pendingScore);
		}
	}
	/** 增减法力 (负值为消耗), 并更新法力条与按钮 */
	private void changeMana(float amount) {
		// Mana is capped at Tuning.maxMana but has no lower bound here, so callers check that a
		// cost is affordable.
		saveData.f[2] += amount;
		if(saveData.f[2] > Tuning.maxMana) {
			saveData.f[2] = Tuning.maxMana;
		}
		// The bar is clipped to the mana share of its width, e.g. 250 of 500 shows half.
		float ratio = saveData.f[2] / Tuning.maxMana;
		int width = (int)(sprites[1].getWidth() * ratio);
		sprites[1].setClip(0, 0, width, sprites[1].getHeight());
		manaDirty = true;
		// Slot buttons show frame 0 while a gem can be created (150 mana or more) and frame 1
		// otherwise.
		if(saveData.f[2] >= 150F) {
			for(int i = 0; i < 6; ++i) {
				((Button)elements[i + 5]).setFrame(0);
			}
		}
		if(saveData.f[2] < 150F) {
			for(int i = 0; i < 6; ++i) {
				((Button)elements[i + 5]).setFrame(1);
			}
		}
		updateButtonStates(true);
	}
	/** 增减防护值, 归零时失败 */
	private void changeDefence(int delta) {
		// Gains play a click; losses play a decrease sound and start the core hit animation unless
		// it is already showing.
		if(delta > 0) {
			playSound(2);
		}
		else {
			playSound(3);
			if(!sprites[3].isVisible()) {
				sprites[3].setVisible(true);
				((AnimatedSprite)sprites[3]).play(25F, 1, 1);
			}
		}
		saveData.f[3] += delta;
		// Reaching zero ends the level as a loss only once, since endGame moves the state to 2.
		if(saveData.f[3] <= 0F && saveData.i[0] != 2) {
			endGame(false);
		}
		defenceText.setValue((int)saveData.f[3]);
	}
	@Override
	public void onLeave() {
		// Pairs with Monster.initStatics in init.
		Monster.releaseStatics();
	}
	/** 进入或退出建造模式 */
	private void setBuildMode(boolean enable, int action) {
		// Entering build mode cancels gem creation; the whole cache is repainted either way so the
		// placement grid appears or disappears.
		if(enable) {
			creatingGem = false;
			pendingAction = action;
			highlightButton(action);
			requestRedraw(-1);
		}
		else {
			pendingAction = 0;
			highlightButton(-1);
			requestRedraw(-1);
		}
	}
	/** place 为 true 时把魔晶放入栏位 slot (合成栏中已有魔晶则合成), 否则让出其原来的栏位 */
	private void placeGemInSlot(int gemIdx, int slot, boolean place) {
		// With place false the gem's own slot is emptied and gets a new element offer; the gem's
		// fields are left as they are, so the caller must move it.
		if(place) {
			Gem gem = (Gem)gemPool.items[gemIdx];
			// Before being placed, the gem leaves wherever it was: a slot is emptied and
			// re-offered, a map cell loses its link.
			if(gem.data.i[0] == 0) {
				if(gem.data.i[1] != -1) {
					slotGem[gem.data.i[1]] = -1;
					if(gem.data.i[1] < 6) {
						slotElements[gem.data.i[1]] = randomElement();
					}
				}
			}
			else if(gem.data.i[0] == 1) {
				tileMap.cells[gem.data.i[1]].gemIdx = -1;
				gem.leaveMap();
			}
			// Dropping into an occupied mixer merges this gem into the mixer gem, releases this
			// gem's pool entry and returns without moving anything else.
			if(slot == 6 && slotGem[slot] != -1) {
				((Gem)gemPool.items[slotGem[slot]]).mix(gem);
				gem.data.b[1] = false;
				gemPool.release(gemIdx);
				playSound(6);
				if(tutorialStep != -1) advanceTutorial(4);
				return;
			}
			slotGem[slot] = gemIdx;
			if(slot < 6) {
				slotElements[slot] = -1;
			}
			gem.data.i[1] = slot;
			// Slot gems sit at the centre of their slot element in screen coordinates.
			gem.data.f[14] = elements[slot + 5].getX() + elements[slot + 5].getWidth() / 2;
			gem.data.f[15] = elements[slot + 5].getY() + elements[slot + 5].getHeight() / 2;
			gem.data.i[0] = 0;
		}
		else {
			int oldSlot = ((Gem)gemPool.items[gemIdx]).data.i[1];
			slotGem[oldSlot] = -1;
			if(oldSlot < 6) {
				slotElements[oldSlot] = randomElement();
			}
		}
	}
	/** 把魔晶放到地图路径上, 与该处已有的魔晶交换位置 */
	public boolean placeGemOnMap(int gemIdx, int x, int y) {
		// Returns false, leaving the gem untouched, when the point is outside the map or no path
		// cell is close enough.
		Gem gem = (Gem)gemPool.items[gemIdx];
		float ex = x - 6;
		float ey = y - 5;
		if(ex < 0 || ey < 0 || ex >= 308 || ey >= 396) {
			return false;
		}
		int tile = (int)ex / 44 + (int)ey / 44 * 7;
		if(tile >= 63) {
			return false;
		}
		// Only path cells (objCode 1) take gems; a drop near a path snaps to the nearest path tile
		// within reach.
		boolean valid = tileMap.cells[tile].objCode == 1;
		// 自动捕捉附近的路径格
		if(!valid) {
			int nearTile = findNearestPathTile(ex, ey);
			if(nearTile != -1) {
				valid = true;
				tile = nearTile;
			}
		}
		if(valid) {
			// 对齐格中
			gem.data.f[14] = tile % 7 * 44 + 22;
			// Gem positions on the map are tile centres in map-bitmap pixels, e.g. tile 30 gives
			// (110, 198).
			gem.data.f[15] = tile / 7 * 44 + 22;
			Gem oldGem = null;
			int oldTile = -1, oldVal = -1, oldIdx = -1;
			// oldVal holds the moving gem's previous slot or tile, captured before it is changed
			// below.
			if(tileMap.cells[tile].gemIdx != -1) {
				oldIdx = tileMap.cells[tile].gemIdx;
				oldGem = (Gem)gemPool.items[oldIdx];
				oldVal = gem.data.i[1];
			}
			switch(gem.data.i[0]) {
			case 1:
				// 从地图到地图: 原有的魔晶换到本魔晶的旧位置
				if(gem.data.i[1] >= 0 && gem.data.i[1] < 63) {
					// From the map to the map, a gem already on the target tile swaps onto the
					// moving gem's old tile; with no such gem the old tile's link becomes -1.
					if(oldIdx != -1 && oldGem != null) {
						oldGem.data.f[14] = oldVal % 7 * 44 + 22;
						oldGem.data.f[15] = oldVal / 7 * 44 + 22;
						oldGem.data.i[1] = gem.data.i[1];
						oldGem.data.i[0] = 1;
					}
					tileMap.cells[gem.data.i[1]].gemIdx = oldIdx;
					oldTile = gem.data.i[1];
				}
				break;
			case 0:
				// 从栏位到地图: 原有的魔晶放回本魔晶的栏位
				placeGemInSlot(gemIdx, 0, false);
				// From a slot, the gem's slot is emptied first and any gem on the target tile is
				// then put into that slot.
				if(oldIdx != -1) {
					placeGemInSlot(oldIdx, oldVal, true);
				}
				break;
			}
			tileMap.cells[tile].gemIdx = gemIdx;
			gem.data.i[1] = tile;
			gem.data.i[0] = 1;
			// 清除选择
			setSelectedGem(-1);
			Scene.sound.play(R.raw.kr_plug);
			// Both the old and new tiles are repainted, since map gems live in the cached bitmap.
			if(oldTile != -1 && oldTile != gem.data.i[1]) requestRedraw(oldTile);
			requestRedraw(gem.data.i[1]);
			if(tutorialStep != -1) advanceTutorial(2);
			if(currentHint != -1) onHintEvent(2);
			return true;
		}
		return false;
	}
	/** 显示提示面板; eventId 为 -1 时关闭 */
	private void triggerEvent(int eventId, Object info, int extra) {
		// -1 closes the open tip and resumes play, notifying the tutorial and hints; any other id
		// opens a tip and pauses update until it is closed.
		if(eventId == -1) {
			saveData.i[0] = 0;
			if(tutorialStep != -1) advanceTutorial(0);
			if(currentHint != -1) onHintEvent(0);
		}
		else {
			// The wave tip receives the current wave index as its extra value.
			if(eventId == 9) extra = saveData.i[3];
			if(tutorialStep != -1) {
				forceRedraw = true;
				helpMode = false;
			}
			tipPanel.showTip(eventId, info, extra);
			saveData.i[0] = 1;
		}
		// Showing or closing a tip ends a help pulse.
		helpPulseTime = 0F;
	}
	@Override
	public void update(float deltaSeconds) {
		// update does nothing after HOME or while paused.
		if(exiting) {
			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {
				Scene.logError(e);
			}
			return;
		}
		if(paused) {
			return;
		}
		tipPanel.slideSpeed = 0.04F;
		// 固定步长
		final float tickSec = timeScale * 0.04F;
		// Each update advances by 0.04 s times timeScale whatever the real frame time; only the
		// sound cooldown uses Scene.frameTime.
		soundCooldown -= Scene.frameTime * 10.0F;
		if(soundCooldown < 0F) soundCooldown = 0F;
		waveTimer += tickSec;
		glowTimer -= tickSec;
		if(glowTimer < 0F) glowTimer = 0F;
		if(waveForceActive) {
			forceCharge -= 1.8F * tickSec;
			if(forceCharge < 0F) forceCharge = 0F;
		}
		// Pending touches are handled before the tip pause below, so a tap can close a tip while
		// play is paused.
		processPendingTouch();
		// 震动
		if(shakeTimer > 0F) {
			shakeTimer -= tickSec;
			if(shakeTimer <= 0F) shakeTimer = 0F;
			// Shake amplitude shrinks with the remaining time: at most 0.35 * 8 = 2.8 px at the
			// start, 0 at the end.
			shakeX = shakeTimer * (float)(Math.sin(shakeTimer * 30.0) * 8.0);
			shakeY = shakeTimer * (float)(Math.sin(shakeTimer * 40.0 + 2.0) * 8.0);
		}
		// 说明按钮闪烁
		if(helpPulseTime > 0F) {
			// The overlay pulses between 0.4 and 1.0 and fades during its last 0.7 s, where
			// helpPulseTime * 1.4 drops under 1.
			float pulse = 0.7F + 0.3F * (float)Math.sin(helpPulseTime * 12.0F);
			pulse *= Math.min(helpPulseTime * 1.4F, 1F);
			sprites[18].setColor(pulse, 1F, 1F, 1F);
			helpPulseTime -= tickSec;
			// 教程
			if(tutorialStep != -1 && helpPulseTime <= 0F) advanceTutorial(9);
		}
		// After the end only the end animation and the core hit animation advance.
		if(saveData.i[0] == 2) {
			updateEndGame(tickSec);
			sprites[3].update(tickSec);
			return;
		}
		// Cleared after processPendingTouch, so a button press since the previous tick suppresses
		// at most one touch.
		inputConsumed = false;
		if(scoreDirty) {
			scoreText.setValue((int)saveData.f[0] + (int)pendingScore);
			scoreDirty = false;
		}
		if(manaDirty) {
			manaText.setValue((int)saveData.f[2]);
			manaDirty = false;
		}
		if(tutorialStep != -1) updateTutorial(tickSec);
		if(currentHint != -1) updateHints(tickSec);
		// 显示提示或建造时暂停
		if(saveData.i[0] == 1) return;
		// Play pauses while a tip is open or a building is being placed.
		if(pendingAction != 0) return;
		time += tickSec;
		if(time > 10000F) time = 0F;
		updateEntities(tickSec);
		screenSprite.setPosition(shakeX + 6F, shakeY + 5F);
		if(sprites[3].isVisible() && ((AnimatedSprite)sprites[3]).anim.isFinished()) {
			sprites[3].setVisible(false);
		}
		else {
			sprites[3].update(tickSec);
		}
		// 场上没有怪物时自动召唤下一波
		if(monsterPool.count == 0 && tutorialStep == -1) {
			// When the field is empty after the first wave, outside the tutorial and hints 0 and
			// 1, the next wave is forced automatically; waveTimer is set to 1 to pass the 0.7 s
			// guard.
			if(currentHint == -1 || currentHint > 1) {
				if(!waveForceActive && saveData.i[3] > 0) {
					waveTimer = 1F;
					handleWaveTap((int)originX + 2, (int)originY + 2);
				}
			}
		}
		updateWaveTimer(tickSec);
		// The level is won when every wave has been sent and no monster is left.
		if(saveData.i[0] == 0 && saveData.i[3] >= waveCount && monsterPool.count == 0) {
			endGame(true);
		}
		if(saveData.i[0] == 2) {
			updateEndGame(tickSec);
		}
	}
	/** 加分, 并可同时获得法力 */
	private void addScore(float value, float mana) {
		// The score reaches the display through scoreDirty on the next tick; zero or negative mana
		// is not applied.
		saveData.f[0] += value;
		if(mana > 0F) changeMana(mana);
		scoreDirty = true;
	}

	@Override
	public void restoreState(Object data) {
		// A null or unreadable object means a fresh start; mapLoaded is cleared so saveState
		// returns null until startLevel has restored the tiles.
		if(data != null) {
			try {
				saveData = (SaveData)data;
				hasSave = isSaveValid();
			}
			catch(Exception e) { hasSave = false; }
			mapLoaded = false;
		}
		else {
			hasSave = false;
		}
	}
	/** 怪物被击杀 */
	public void onMonsterKilled(Monster mon) {
		// f[4] goes to the score and f[5], scaled by killManaBonus, to mana; monsters with
		// data.i[1] at or above Monster.FIRST_BOSS shake the screen.
		float[] f = mon.data.f;
		addScore(f[4], f[5] * Tuning.killManaBonus);
		playSound(1);
		if(mon.data.i[1] >= Monster.FIRST_BOSS) shake();
		if(Scene.data.getParams().gameMode != 1) {
			Scene.data.getProfile().statKills++;
		}
	}
	@Override
	public void dispose() {
	}

	/** 实体池 */
	public static class EntityPool {
		/**
		 * Fixed-size pool: count is the number of active items and end is one past the highest
		 * slot handed out; loops scan 0 to end and skip inactive items.
		 */
		public Entity[] items;
		/** 活动个数 */
		public int count;
		/** 使用中的最高下标 + 1 */
		public int end;
		public EntityPool() {
			items = null;
			count = 0;
			end = 0;
		}
		/**
		 * Releasing an inactive item does nothing. end shrinks by one only when the last slot is
		 * released, so gaps below it remain, e.g. releasing 2 when 1 is already free leaves end at
		 * 2.
		 */
		public void release(int index) {
			if(!items[index].active) return;
			items[index].active = false;
			if(end == index + 1) end--;
			count--;
		}
		/**
		 * Marks every item free and stamps its index; count and end are not touched.
		 */
		public void reset() {
			for(int c2 = 0; c2 < items.length; ++c2) {
				items[c2].active = false;
				items[c2].index = c2;
			}
		}
		/** 占用第一个空槽并返回其下标; 池满时返回 items.length */
		public int allocate() {
			// Takes the lowest free slot: with items 0 and 2 active it returns 1 and end stays 3.
			int i = 0;
			for(i = 0; i < items.length; ++i) {
				if(items[i].active) continue;
				break;
			}
			// A full pool returns items.length without changing count, so callers compare against
			// the length.
			if(i == items.length) return i;
			if(i + 1 > end) end = i + 1;
			++count;
			return i;
		}
	}
}
