/*
 * Runs one stage of a platform-jumping game: staged loading, the per-frame update, input, drawing
 * and a modal dialog. update() first calls continueLoading() once per call until loadStep reaches
 * 100. After that, each update advances timers, platforms swinging on a sine table, the player's
 * ballistic jump (tested against platform boxes with swept hit boxes), score particles and the
 * camera. Nearly all state is static and shared through the vars slots and the temp scratch array:
 * helpers such as platformPosition, platformAnchor and screenToWorld leave their results in
 * temp[0] and temp[1], so callers must read them before the next such call. draw() composes tiles,
 * sky, platforms, effects and HUD into screenBuffer, and keyEvent and pointerPressed turn a select
 * press into a jump or a dialog action. Stage 45 runs with its own layout, scoring, scroll and
 * tile-map rules.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

	public static boolean enabled = false;
	/**
	 * Maps a resource id, boxed as an Integer, to the frame data from Sprite.loadFrameData, so
	 * each id is read once per stage load; unload clears it.
	 */
	private static Hashtable frameCache = new Hashtable<>();
	/**
	 * Records every sprite built by loadCachedSpriteSet so that unload can release each one.
	 * Sprites built by loadRawSprite or loadSpriteSet are not added here.
	 */
	private static Vector createdSprites = new Vector<>();
	/**
	 * Width in tiles of one row map: 13 in stage 45 and 11 otherwise, set at the end of loadStage.
	 * A row map's length divided by this gives its height in tile rows.
	 */
	private static int tileColumns;
	public static Sprite[] digitSprites;
	/**
	 * Both sizes are captured when the class initializes and are refreshed by updateScreenSize on
	 * every loading step.
	 */
	private static int screenHeight = GameScreen.getGameAreaHeight();
	private static int screenWidth = GameScreen.getScreenWidth();
	/**
	 * 0 means no dialog. Otherwise it grows by the frame delta up to 500, where the dialog is
	 * fully open and accepts keys; drawDialog scales the frame by progress/500.
	 */
	public static int dialogProgress;
	/**
	 * closeDialog sets this to 300 ms and update counts it down; while it is positive, drawDialog
	 * draws the frame collapsing vertically.
	 */
	public static int dialogCloseTimer;
	public static Menu dialog;
	public static String[] dialogArgs;
	public static Sprite dialogIcon;
	/**
	 * Slots: 0 frame width, 1 frame height, 2 title text id, 3 body text id, 4 dialog type, 5
	 * sound id or -1 for none.
	 */
	public static int[] dialogParams = new int[6];
	private static Sprite dialogIndicator;
	private static Sprite[] flareSprites;
	private static boolean flareVisible;
	private static int flareColor;
	private static String[] startHintLines;
	public static boolean started;
	/**
	 * Scratch array shared by many methods. It holds results of the position helpers as x and y,
	 * the four control values of interpolate, raw event bytes during loadStage, and single pixels
	 * read with getRGB.
	 */
	private static int[] temp = new int[6];
	private static Sprite[] resultSprites;
	/**
	 * Fixed point with 7 fraction bits; the displayed points are score >> 7. For example, 12800
	 * shows as 100.
	 */
	private static int score;
	public static BitmapFont boldFont;
	public static BitmapFont smallFont;
	public static BitmapFont largeFont;
	public static BitmapFont plainFont;
	public static int stage;
	private static int landingTimer;
	public static Image tileBuffer;
	private static Image screenBuffer;
	/**
	 * State of the linear congruential generator used by random(), seeded from the clock.
	 */
	private static int randomSeed = (int) System.currentTimeMillis();
	private static Sprite splashSprite;
	private static Sprite[] platformParts;
	private static Sprite[] platforms;
	private static Sprite[][] decorations;
	/**
	 * glintColors, glintX and glintY hold up to 64 decoration anchor points per frame, together
	 * with the pixel color sampled there right after the decoration was drawn.
	 */
	private static int[] glintColors = new int[64];
	private static int[] glintX = new int[64];
	private static int[] glintY = new int[64];
	private static Sprite[] comboSprites;
	private static Sprite[] baseSprites;
	private static Image[] edgeImages;
	/**
	 * Spin gains are in 1/8192 units: a landing adds gain >> 13 to rotation, so 57344 adds 7 and
	 * 32768 adds 4. Event type 2 scales both by its percent.
	 */
	private static int normalSpinGain;
	private static int goodSpinGain;
	/**
	 * Current spin amplitude of the player's tilt cycle, clamped by setSpin to plus or minus
	 * vars[2].
	 */
	private static int rotation;
	/**
	 * Amount added to player.progress per millisecond while the player stands. It starts at 256
	 * and is scaled by event type 3.
	 */
	private static int spinRate;
	/**
	 * Slots: 0 launch vertical velocity (negative is up), 1 start y, 2 start x, 3 elapsed ms, 4
	 * horizontal velocity, 5 and 6 landing offset in screen pixels, which drawPlayer fades out
	 * over 400 ms.
	 */
	private static int[] jumpParams = new int[7];
	/**
	 * Screen y of the current platform's anchor, sampled when the player falls; the fall animation
	 * eases the player back up to it.
	 */
	private static int fallReturnY;
	private static Sprite player;
	private static Sprite crackSprite;
	/**
	 * One array per player frame, made of groups of four values (x, y, width, height) in world
	 * units relative to the player position. updatePlayer walks each group from its end.
	 */
	private static final int[][] hitBoxes = { { -65536, -24576, 40960, 24576, -16384, 24576, 40960, 24576, 0, 49152,
			40960, 24576, -81920, -49152, 40960, 24576, -40960, 0, 40960, 24576 }, { -57344, -16384, 40960, 24576,
					-24576, 8192, 40960, 24576, 16384, 32768, 40960, 24576, -81920, -40960, 40960, 24576 },
			{ -8192, 0, 40960, 24576, 32768, 16384, 40960, 24576, -49152, -16384, 40960, 24576, -81920, -40960, 40960,
					24576 },
			{ -49152, -16384, 40960, 24576, -90112, -24576, 40960, 24576, 32768, 8192, 40960, 24576, -8192, 0, 40960,
					24576 },
			{ 0, 0, 90112, 32768, -90112, -8192, 90112, 32768 }, { -90112, 0, 180224, 24576 }, { -90112, 0, 90112, 32768,
					0, -8192, 90112, 32768 },
			{ 8192, -16384, 40960, 24576, 49152, -24576, 40960, 24576, -32768, 0, 40960, 24576, -73728, 8192, 40960,
					24576 },
			{ 8192, -16384, 40960, 24576, -32768, 0, 40960, 24576, 49152, -32768, 40960, 24576, -73728, 16384, 40960,
					24576 },
			{ -8192, 0, 40960, 24576, 24576, -24576, 40960, 24576, 57344, -49152, 40960, 24576, -40960, 24576, 40960,
					24576, -65536, 49152, 40960, 24576 },
			{ -49152, 40960, 40960, 24576, -24576, 16384, 40960, 24576, 0, -8192, 40960, 24576, 24576, -32768, 40960,
					24576, 49152, -57344, 40960, 24576 } };
	/**
	 * Indexed [platform type][animation]. Each entry is {jump start offset x, y} followed by
	 * {landing box x, y, width, height}, in world units relative to the platform position.
	 */
	private static final int[][][][] platformBoxes = { {
			{ { 8192, -114688 }, { -98304, -122880, 221184, 65536 } },
			{ { -24576, -114688 }, { -131072, -122880, 221184, 65536 } },
			{ { -8192, -204800 }, { -106496, -188416, 204800, 81920 } },
			{ { 0, -204800 }, { -98304, -188416, 204800, 81920 } },
			{ { -16384, -221184 }, { -90112, -229376, 147456, 24576 } },
			{ { 8192, -221184 }, { -57344, -229376, 147456, 24576 } } }, {
					{ { 0, -163840 }, { -98304, -204800, 188416, 81920 } },
					{ { -16384, -163840 }, { -98304, -204800, 196608, 81920 } },
					{ { -8192, -204800 }, { -98304, -237568, 196608, 65536 } },
					{ { -8192, -204800 }, { -98304, -237568, 196608, 65536 } },
					{ { -8192, -204800 }, { -106496, -278528, 196608, 90112 } },
					{ { 0, -204800 }, { -81920, -278528, 180224, 90112 } } },
			{ { { -24576, -73728 }, { -114688, -114688, 180224, 49152 } },
					{ { 24576, -73728 }, { -65536, -106496, 180224, 65536 } },
					{ { -16384, -57344 }, { -106496, -114688, 180224, 49152 } },
					{ { 8192, -57344 }, { -90112, -114688, 196608, 40960 } },
					{ { -32768, -98304 }, { -122880, -139264, 180224, 40960 } },
					{ { 24576, -98304 }, { -57344, -131072, 180224, 40960 } } },
			{ { { -8192, -155648 }, { -90112, -163840, 180224, 98304 } },
					{ { -8192, -155648 }, { -90112, -163840, 180224, 98304 } },
					{ { -8192, -155648 }, { -90112, -163840, 180224, 81920 } },
					{ { -8192, -155648 }, { -90112, -163840, 180224, 81920 } },
					{ { 0, -262144 }, { -106496, -212992, 204800, 98304 } },
					{ { -16384, -237568 }, { -106496, -253952, 196608, 90112 } } },
			{ { { -237568, -147456 }, { -311296, -163840, 163840, 81920 } },
					{ { -253952, -147456 }, { -327680, -163840, 163840, 81920 } } } };
	private static Sprite[] wallSprites;
	private static Image[] wallTiles;
	/**
	 * One full turn in 256 entries. Values peak near 1024, so callers shift products right by 10.
	 */
	private static short[] sineTable = new short[256];
	/**
	 * Phase advance per millisecond for a moving platform, in the 3200-units-per-step phase scale;
	 * a full turn is 819200.
	 */
	private static int platformSpeed;
	/**
	 * Milliseconds since the last setState, advanced by DCTriangle.frameDelta and not by the delta
	 * passed to update.
	 */
	private static int stateTime;
	/**
	 * Tile bytes for each row map, tileColumns wide, stored top line first. platformData[i][0]
	 * selects the map used by platform i.
	 */
	private static byte[][] rowMaps;
	/**
	 * Five bytes per platform: 0 row map, 1 tile set, 2 sprite kind (values of 10 or more are
	 * folded into the bonus flag by createPlatforms), 3 starting phase in 1/256 turn, 4 bonus
	 * flag.
	 */
	private static byte[][] platformData;
	private static Sprite[] skySprites;
	private static boolean[] usedTileSets;
	private static Image[] tileSheets;
	private static Image[][] tileSetImages;
	private static Image[] tiles;
	/**
	 * firstVisible and lastVisible are refreshed by findVisiblePlatforms. They stay MAX_VALUE and
	 * MIN_VALUE when nothing is visible, so loops from lastVisible down to firstVisible then do
	 * nothing.
	 */
	private static int firstVisible;
	/**
	 * Six bytes per event: 0 type, 1 hint index, 3 index of the platform that triggers it, 4 and 5
	 * parameters.
	 */
	private static byte[][] events;
	/**
	 * How often each event type has fired. Bird and leaf counts grow with it, and repeated speed
	 * events are damped by it.
	 */
	private static int[] eventCounts;
	private static boolean[] eventTypes;
	private static String[][] eventHints;
	public static int currentPlatform;
	private static Sprite[] birds;
	private static Sprite[] leaves;
	private static int lastVisible;
	private static int lastVisibleY;
	private static int fallTime;
	private static Sprite hitEffect;
	private static Sprite[] particleSprites;
	/**
	 * Pool of 32 score particles. Progress runs from 0 to 1000 while in flight, and -32768 marks a
	 * free slot; negative values below 0 delay the start.
	 */
	private static short[] particleProgress;
	private static byte[] particleWobble;
	private static byte[] particleType;
	private static int[] particleValue;
	/**
	 * Landing quality of each scored jump, indexed by vars[7] and replayed by drawScoreBar during
	 * the results animation.
	 */
	private static byte[] collectedTypes;
	private static int comboTime;
	private static int comboCount;
	private static int maxCombo;
	private static int comboTextTime;
	public static int scoreBarValue;
	private static Sprite[] hudSprites;
	/**
	 * Slots 0 to 2 count landings by quality (plain, good, perfect); slot 3 counts falls.
	 */
	public static int[] landingStats;
	/**
	 * Set to 500 on a fall and decreased every frame, also below zero. Positive values shake the
	 * camera, and update waits for it to reach 0 or -1500 before recovering or ending.
	 */
	private static int fallShake;
	private static int shakeOffset;
	private static Sprite[] backgroundSprites;
	private static int cloudOffset;
	/**
	 * Triples of x in 176-wide units, height in 176 units and backgroundSprites index. Layout 0 is
	 * used in stage 45 and layout 1 otherwise; loading step 90 randomizes the first x.
	 */
	private static short[][] backgroundLayouts = { { 0, 293, 1, 55, 1188, 3, 80, 1330, 3, 44, 1503, 3, 80, 1910, 3, 139,
			2069, 3, 82, 2249, 3, 37, 1420, 4, 121, 1474, 4, 151, 1724, 4, 43, 2094, 4, 130, 2149, 4, 100, 1569, 5, 70,
			1816, 5, 69, 2002, 5, 20, 2189, 5, 57, 1676, 2, 55, 1292, 0, 64, 227, 7, 190, 260, 6, 67, 280, 6, 167, 328,
			6, 180, 389, 7, 51, 407, 7, 190, 429, 6, 185, 497, 7, 86, 506, 6, 161, 627, 7, 61, 638, 7, 168, 775, 7, 153,
			835, 9, 75, 861, 7, 122, 945, 9, 178, 998, 9, 76, 1031, 9, 159, 1112, 8, 118, 1144, 9, 113, 1176, 8, 180,
			1223, 9, 154, 1280, 9 }, { 0, 241, 1, 58, 188, 7, 186, 226, 6, 97, 270, 6 } };
	/**
	 * Band colors from the bottom band upward; drawSky indexes by band number and keeps using the
	 * last color once it runs out.
	 */
	private static final int[] skyColors = { 12966911, 11324159, 8828661, 4095428, 2511768, 1522036, 796244, 70708,
			2494515, 3348312, 4667498, 2699103, 4667498 };
	public static int gameState;
	public static int loadStep;
	public static int[] maxScores;
	/**
	 * Shared values by slot: 1 bonus percent, 2 spin limit, 3 wall style, 4 latest event type, 5
	 * and 6 hint index and timer, 7 scored jumps, 8 jumps since landing, 9 boost charges, 10 bar
	 * flash flag, 11 tile-map rebuild counter, 12 to 16 vertical scroll start, target, current,
	 * duration and elapsed, 17 landing cooldown, 18 and 19 tile-map origin offset, 20 platform the
	 * camera last settled on, 21 to 23 horizontal scroll, 24 run time, 25 time limit.
	 */
	private static int[] vars;
	private static Sprite boostSprite;
	private static Sprite bonusSprite;
	public static boolean redrawAll;
	private static int mapWidth;
	private static int mapHeight;
	private static byte[] tileMap;
	public static int[] totalStats;
	public static int totalTime;
	public static int bestCombo;
	public static boolean loading;
	/**
	 * For each platform type, the resource ids combined into one sprite set by createPlatforms.
	 */
	private static final int[][] platformSpriteIds = { { 131115, 131102, 262156, 262175, 196687, 196683 },
			{ 131089, 131116, 196689, 262155, 196679, 196688 }, { 458754, 458753, 262226, 262231, 262215, 262230 },
			{ 262232, 262239, 196673, 196666, 196674, 196678 }, { 262250, 327686 } };
	/**
	 * bufferX and bufferY are the world pixel position drawn at the tile buffer's logical origin.
	 * bufferColumn and bufferRow count how many tiles the wrap seam has moved from the buffer's
	 * left and top edges.
	 */
	private static int bufferX;
	private static int bufferY;
	private static int bufferColumn;
	private static int bufferRow;

	/**
	 * Returns the pixel y of the bottom of the given platform. Platforms stack upward from the map
	 * bottom, so the row heights of all platforms below it are subtracted. Example: mapHeight 40,
	 * 11 columns, platform 0 using a 66-byte map (6 rows): platformBottom(1) is (440 - 66) / 11 *
	 * 23 = 782.
	 */
	private static final int platformBottom(int index) {
		int y = mapHeight * tileColumns;
		while (--index >= 0) {
			y -= rowMaps[platformData[index][0]].length;
		}
		return y / tileColumns * 23;
	}

	/**
	 * Left pixel of a platform's row map. Stage 45 shifts each platform 3 tiles further right;
	 * other stages center the 11-wide row, so createBuffers keeps the margin even.
	 */
	private static final int platformX(int index) {
		if (stage == 45) {
			return (mapWidth - 13 - 12 + index * 3) * 23;
		}
		return (mapWidth - 11) * 23 >> 1;
	}

	/**
	 * Starts a camera glide toward platform to. With from -1 the glide begins at the current
	 * camera position in vars[23] and vars[14]. The duration is 1000/184 ms per pixel, at least 1
	 * ms; a 368-pixel climb takes 2000 ms. The closing updateScroll(1) applies the first step at
	 * once.
	 */
	private static void scrollTo(int from, int to) {
		int offsetX = 230 - screenWidth;
		int targetX = platformX(to) + offsetX;
		int startX = vars[23];
		if (from != -1) {
			startX = platformX(from) + offsetX;
		}
		vars[21] = startX;
		vars[22] = targetX;
		int targetY = platformBottom(to) - screenHeight;
		int startY = vars[14];
		if (from != -1) {
			startY = platformBottom(from) - screenHeight;
		}
		vars[12] = startY;
		vars[13] = targetY;
		vars[15] = Math.max(Math.abs(targetY - startY) * 1000 / 184, 1);
		vars[16] = 0;
		updateScroll(1);
	}

	/**
	 * Advances the camera glide by delta ms and writes the eased position into vars[23] (x) and
	 * vars[14] (y).
	 */
	private static final void updateScroll(int delta) {
		int startY = vars[12];
		int targetY = vars[13];
		vars[16] = Math.min(vars[16] + delta, vars[15]);
		// On arrival the camera records the current platform in vars[20], which
		// findVisiblePlatforms starts from, and lets stage 45 rebuild the tile map.
		if (vars[16] == vars[15]) {
			int previous = vars[20];
			vars[20] = currentPlatform;
			if (previous != vars[20]) {
				advanceTileMap();
			}
		}
		// Arrival ends the intro pan of state 5: the stage is marked unlocked and play begins.
		if (vars[16] == vars[15] && gameState == 5) {
			PuzzleGame.unlockedStages[stage] = true;
			setState(0);
		}
		if (stage == 45) {
			int startX = vars[21];
			int targetX = vars[22];
			// Control values {target, start, target, target} make interpolate run from start to
			// target and ease out at the end.
			temp[0] = targetX;
			temp[1] = startX;
			temp[2] = targetX;
			temp[3] = targetX;
			vars[23] = interpolate((vars[16] << 12) / vars[15]);
			int x = vars[23];
			int clampedX;
			// The curve can overshoot, so the result is clamped between start and target whichever
			// way it moves.
			if (startX <= targetX) {
				clampedX = Math.max(Math.min(x, targetX), startX);
			} else {
				clampedX = Math.max(Math.min(x, startX), targetX);
			}
			vars[23] = clampedX;
		} else {
			vars[23] = mapWidth * 23 - screenWidth >> 1;
		}
		temp[0] = targetY;
		temp[1] = startY;
		temp[2] = targetY;
		temp[3] = targetY;
		vars[14] = interpolate((vars[16] << 12) / vars[15]);
		int y = vars[14];
		int clampedY;
		if (startY <= targetY) {
			clampedY = Math.max(Math.min(y, targetY), startY);
		} else {
			clampedY = Math.max(Math.min(y, startY), targetY);
		}
		vars[14] = clampedY;
		// The shake is added, and the value is shifted by vars[19] into tile-map coordinates
		// before being clamped to the map, then shifted back.
		vars[14] += shakeOffset;
		vars[14] += vars[19];
		vars[14] = Math.max(vars[14], 0);
		vars[14] = Math.min(vars[14], mapHeight * 23 - screenHeight);
		vars[14] -= vars[19];
		// Keeps only the shake that survived the clamp, so drawSky can remove exactly that amount
		// from the view position.
		shakeOffset = vars[14] - clampedY;
	}

	// Catmull-Rom style curve through the four control values in temp, t in 1/4096 steps
	private static final int interpolate(int t) {
		// Works in 12-bit fixed point. t = 0 returns points[1] and t = 4096 returns points[2].
		// With points {1600, 0, 1600, 1600}, t = 2048 gives 700, which is 7/16 of the way.
		int t2 = t * t >> 12;
		int t3 = t2 * t >> 12;
		int[] points = temp;
		return (((-points[0] + points[2]) * t >> 12)
				+ (((points[0] << 1) - 5 * points[1] + (points[2] << 2) - points[3]) * t2 >> 12)
				+ ((-points[0] + 3 * (points[1] - points[2]) + points[3]) * t3 >> 12) >> 1) + points[1];
	}

	/**
	 * Must run before anything draws: it builds the four fonts, hands two of them to Menu, loads
	 * the persistent digit and dialog-indicator sprites, and fills the sine table.
	 */
	public static final void init() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font boldSmallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font boldMediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// The full version uses bitmap fonts read from resources, with the system font as
		// fallback; otherwise only system fonts with the same colors are used.
		if (DCTriangle.isFullVersion) {
			boldFont = new BitmapFont(GameScreen.loadImage(65545), GameScreen.openResourceStream(65546), boldSmallFont,
					16777215, 4328962, true);
			smallFont = new BitmapFont(GameScreen.loadImage(65547), GameScreen.openResourceStream(65548), font, 0, 0,
					false);
			largeFont = new BitmapFont(GameScreen.loadImage(65549), GameScreen.openResourceStream(65550),
					boldMediumFont, 15260712, 3483403, true);
			plainFont = new BitmapFont(null, null, font, 0, 0, false);
		} else {
			boldFont = new BitmapFont(boldSmallFont, 16777215, 4328962, true);
			smallFont = new BitmapFont(font, 0, 0, false);
			largeFont = new BitmapFont(boldMediumFont, 15260712, 3483403, true);
			plainFont = new BitmapFont(font, 0, 0, false);
		}

		Menu.applyFonts(largeFont, boldFont);
		// The digit sprites bypass the cache and createdSprites, so unload never releases them and
		// they are built only once.
		if (digitSprites == null) {
			digitSprites = new Sprite[] { loadRawSprite(524385), loadRawSprite(262202) };
		}

		dialogIndicator = loadSpriteSet(new int[] { 655476, 655471, 655479 });
		// first quarter of the sine table comes from a small oscillator, the rest is mirrored
		int value = 0;
		int velocity = 1024;
		int index;
		for (index = 0; index < 64; index++) {
			sineTable[index] = (short) value;
			// Each step advances the oscillator by 25/1024 of a radian, about 1/256 of a turn, so
			// 64 steps reach the quarter-turn peak near 1024.
			velocity -= value * 25 >> 10;
			value += velocity * 25 >> 10;
		}
		for (; index < 256; index++) {
			if (index < 128) {
				// Indices 64 to 127 read the first quarter backwards; index 64 reads entry 63.
				sineTable[index] = sineTable[63 - (index - 64)];
			} else {
				// The second half of the turn is the first half negated.
				sineTable[index] = (short) -sineTable[index - 128];
			}
		}
	}

	/**
	 * Draws value with frames 0 to 9 of a digit sprite and returns the width used; with a null
	 * graphics it only measures. Flag bit 0 selects the sprite, bit 1 forces a sign glyph (frame
	 * 11) for non-negative values, bit 2 draws frame 10 in place of leading zeros. Negative values
	 * get frame 12 first.
	 */
	public static final int drawNumber(Graphics graphics, int value, int divisor, int x, int y, int flags) {
		int startX = x;
		Sprite digits = digitSprites[flags & 1];
		int width = digits.getWidth();
		if (value < 0) {
			if (graphics != null) {
				digits.setFrameIndex(12);
				digits.draw(graphics, x, y);
			}
			x += width;
			value = -value;
		} else if ((flags & 2) != 0) {
			if (graphics != null) {
				digits.setFrameIndex(11);
				digits.draw(graphics, x, y);
			}
			x += width;
		}

		// Divisor -1 picks the highest power of ten not above value; 345 gives 100 and three digit
		// cells.
		if (divisor == -1) {
			for (divisor = 1; divisor * 10 <= value; divisor *= 10) {
			}
		}

		// Values wider than the divisor allows are capped; value 12345 with divisor 1000 shows
		// 9999.
		int remaining = Math.min(value, divisor * 10 - 1);
		int shown = remaining;
		for (; divisor != 0; divisor /= 10) {
			int digit = remaining / divisor;
			if (graphics != null) {
				digits.setFrameIndex(digit);
				// A position counts as a leading zero when its divisor exceeds the whole shown
				// value. For 42 with divisor 1000, the first two cells use frame 10; a value of 0
				// uses frame 10 in every cell.
				if ((flags & 4) != 0 && (shown == 0 || divisor > shown)) {
					digits.setFrameIndex(10);
				}
				digits.draw(graphics, x, y);
				remaining -= digit * divisor;
			}
			x += width;
		}

		return x - startX;
	}

	/**
	 * Pixel height of one platform: rows in its map times the 23-pixel tile.
	 */
	private static final int platformHeight(int index) {
		return rowMaps[platformData[index][0]].length / tileColumns * 23;
	}

	/**
	 * Phase speed of a platform. Platforms three or more ahead of the current one stay still. Type
	 * 3 moves at half speed when idle (state 0), stops in state 2 and runs full speed in state 1;
	 * other types move only in state 1.
	 */
	private static final int platformSpeedAt(int index) {
		if (index - currentPlatform >= 3) {
			return 0;
		}
		Sprite platform = platforms[index];
		int state = platform.state;
		if (platform.type == 3) {
			if (state == 0) {
				return platformSpeed >> 1;
			}
			if (state == 2) {
				return 0;
			}
		} else if (state != 1) {
			return 0;
		}
		return platformSpeed;
	}

	/**
	 * Drops everything loaded for a stage. loadStep is reset only when loading had finished, so an
	 * interrupted load keeps its step.
	 */
	public static final void unload() {
		if (loadStep >= 100) {
			loadStep = 0;
		}
		startHintLines = null;
		eventHints = null;
		closeDialog();
		dialogCloseTimer = 0;
		rowMaps = null;
		events = null;
		platformData = null;
		particleProgress = null;
		particleWobble = null;
		particleType = null;
		particleValue = null;
		releaseBuffers();
		// Cached sprites are released before the cache and the list are cleared, so each sprite
		// made through loadCachedSpriteSet is released exactly once.
		for (int index = 0; index < createdSprites.size(); index++) {
			((Sprite) createdSprites.elementAt(index)).release();
		}
		frameCache.clear();
		edgeImages = null;
		wallTiles = null;
		// With raw images, tile sheets are not kept by this class's loader, so nothing is dropped
		// here.
		if (!Sprite.rawImages) {
			tileSheets = null;
		}
		tileSetImages = null;
		tiles = null;
		platforms = null;
		createdSprites.removeAllElements();
	}

	/**
	 * The next update sees loadStep 0 and reloads the stage from the first step.
	 */
	public static final void restart() {
		loadStep = 0;
		PuzzleGame.resetState();
	}

	/**
	 * Draws the HUD. In normal stages this is the score bar with flying particles; in stage 45 it
	 * is a numeric score. Boost charges are shown once the matching hint has been seen. The bar
	 * rectangle comes from anchor 0 of hudSprites[3]. The fill reaches barWidth * scoreBarValue /
	 * maxScore, so a 100-pixel bar at 300 of 600 fills 50 pixels.
	 */
	private static void drawScoreBar(Graphics graphics, int startX, int startY) {
		int[] bar = hudSprites[3].getAnchor(0);
		int centerX = screenWidth >> 1;
		int barX = bar[0] + centerX;
		int barY = bar[1];
		int barWidth = bar[2];
		int barHeight = bar[3];
		int fillX = barX + barWidth * scoreBarValue / maxScores[stage];
		if (stage != 45) {
			hudSprites[1].draw(graphics, centerX, 0);
			graphics.setClip(0, 0, fillX, screenHeight);
			hudSprites[2].draw(graphics, centerX, 0);
			// The flash frame is drawn for one frame after a particle reaches the bar; the flag is
			// cleared here.
			if (vars[10] == 1) {
				hudSprites[3].draw(graphics, centerX, 0);
				vars[10] = 0;
			}
			if (hudSprites[0].looping) {
				// A looping head sprite is clipped so that it never runs past the bar's end.
				graphics.setClip(0, 0, Math.min(barX + barWidth, fillX + hudSprites[0].getWidth()), screenHeight);
			} else {
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			hudSprites[0].draw(graphics, fillX, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		byte[] hintStates = PuzzleGame.hintStates;
		if (boostAvailable() && (stage == 45 && hintStates[6] == 2 || stage != 45 && hintStates[7] == 2)) {
			int[] iconAnchor = hudSprites[3].getAnchor(2);
			hudSprites[4].draw(graphics, centerX + iconAnchor[0], iconAnchor[1]);
			int[] countAnchor = hudSprites[3].getAnchor(3);
			drawNumber(graphics, Math.min(99, vars[9]), -1, centerX + countAnchor[0], countAnchor[1], 3);
		}
		if (stage == 45) {
			int[] scoreAnchor = hudSprites[3].getAnchor(1);
			// score >> 7 turns the fixed-point score into displayed points; the divisor 10000
			// gives five digit cells.
			drawNumber(graphics, score >> 7, 10000, centerX + scoreAnchor[0], scoreAnchor[1], 1);
			return;
		}
		int endX = fillX;
		int endY = barY + (barHeight >> 1);
		int frameCount = particleSprites[2].getRange();
		int dx = endX - startX;
		int dy = endY - startY;
		// During results, the collected particle types fly back from the bar toward the start
		// point, each one 166 ms after the previous, mirroring the live path.
		if (gameState == 4) {
			int backX = -dx;
			int backY = -dy;
			int progress = stateTime;
			int wobble = 15360;
			int count = vars[7];
			while (--count >= 0) {
				wobble = -wobble;
				if (progress >= 0 && progress < 1000) {
					// Horizontal motion is linear in progress while vertical motion follows
					// progress squared, so particles curve.
					int curve = progress * progress / 1000;
					int x = endX + backX * progress / 1000;
					int y = endY + curve * backY / 1000;
					int wobbleX = x + (sinInterpolated(wobble + progress * 100) * 23 >> 10) * progress / 1000;
					// sin of a half turn across the flight drives the frame from the last frame
					// toward 0 at midflight and back. The result is clamped to a valid frame.
					int frame = frameCount - (sin((progress << 7) / 1000) * frameCount >> 10);
					Sprite particle = particleSprites[collectedTypes[count]];
					particle.setFrameIndex(Math.max(0, Math.min(frame, frameCount - 1)));
					particle.draw(graphics, wobbleX, y);
				}
				progress -= 166;
			}
		} else {
			int index = 32;
			while (--index >= 0) {
				short progress = particleProgress[index];
				if (progress >= 0) {
					int x = startX + dx * progress / 1000;
					int y = startY + progress * progress / 1000 * dy / 1000;
					// The sideways wobble uses each particle's own phase and fades out as progress
					// nears 1000.
					int wobbleX = x + (sinInterpolated((particleWobble[index] << 8) + progress * 100) * 23 >> 9)
							* (1000 - progress) / 1000;
					int frame = frameCount - (sin((progress << 7) / 1000) * frameCount >> 10);
					Sprite particle = particleSprites[particleType[index]];
					particle.setFrameIndex(Math.max(0, Math.min(frame, frameCount - 1)));
					particle.draw(graphics, wobbleX, y);
				}
			}
		}
	}

	/**
	 * Result animation length: one second plus 166 ms per scored jump, for example 2660 ms after
	 * ten jumps.
	 */
	private static int resultDuration() {
		return 1000 + vars[7] * 166;
	}

	/**
	 * Splits points into 1 to 6 particles of equal value: (points / 2) >> 7 clamped. A landing
	 * worth 1280 (10 displayed) makes 5 particles of 256. Stage 45 has no bar and skips this.
	 */
	private static final void addScoreParticles(int type, int points) {
		if (stage != 45) {
			int count = Math.min(Math.max(1, 1 * (points / 2) >> 7), 6);
			int value = points / count;
			collectedTypes[vars[7]] = (byte) type;
			// New particles queue behind the earliest one in flight, because start takes the
			// lowest progress found, which is at most 0.
			int start = 0;
			int index = 32;
			while (--index >= 0) {
				short progress = particleProgress[index];
				if (progress != -32768) {
					start = Math.min(start, progress);
				}
			}
			int wobble = 32 + random(32);
			int slot = 32;
			while (--slot >= 0) {
				if (particleProgress[slot] != -32768) {
					continue;
				}
				particleProgress[slot] = (short) start;
				particleType[slot] = (byte) type;
				// The wobble sign alternates with the remaining count, so neighbours sway opposite
				// ways.
				if ((count & 1) == 0) {
					wobble = -wobble;
				}
				particleWobble[slot] = (byte) wobble;
				particleValue[slot] = value;
				start -= 166;
				if (--count == 0) {
					break;
				}
			}
			vars[7]++;
			// value of particles that found no free slot goes straight to the bar
			scoreBarValue += count * value;
			// A zero-length update applies the bar clamp and HUD state right away.
			updateParticles(0);
		}
	}

	/**
	 * Advances particles by delta. A particle passing 1000 frees its slot, credits its value to
	 * the bar, flags the flash and restarts the bar head. The bar is then clamped to the stage
	 * maximum.
	 */
	private static final void updateParticles(int delta) {
		int index = 32;
		while (--index >= 0) {
			if (particleProgress[index] != -32768) {
				particleProgress[index] += delta;
				if (particleProgress[index] > 1000) {
					particleProgress[index] = -32768;
					vars[10] = 1;
					scoreBarValue += particleValue[index];
					if (hudSprites[0].looping) {
						setScoreBarAnimation(1, false);
					}
				}
			}
		}
		scoreBarValue = Math.min(scoreBarValue, maxScores[stage]);
		updateAll(hudSprites, delta);
		// Once the non-looping head animation finishes, the bar falls back to looping animation 0.
		if (hudSprites[0].finished) {
			setScoreBarAnimation(0, true);
		}
	}

	/**
	 * Wraps the start hint, only before the first jump, and the nine event hints to the screen
	 * width minus 8 pixels with boldFont. drawLines later centers them.
	 */
	public static final void loadTexts() {
		BitmapFont font = boldFont;
		int width = screenWidth - 8;
		if (!started) {
			startHintLines = Menu.wrapText(GameScreen.loadString(50), font, width);
		}
		int[] textIds = { 94, 95, 96, 97, 98, 99, 100, 101, 102 };
		eventHints = new String[9][];
		for (int index = 0; index < 9; index++) {
			eventHints[index] = Menu.wrapText(GameScreen.loadString(textIds[index]), font, width);
		}
	}

	/**
	 * Performs one loading step per call; update keeps calling it until loadStep reaches 100. Each
	 * step ends with a GC request and loadStep += 10, and draw shows loadStep as a progress bar.
	 * Later steps depend on earlier ones: stage data (10) precedes tile sets (30), tiles (40) and
	 * platforms (50).
	 */
	private static final void continueLoading() {
		loading = true;
		GameMidlet.skipNextCheck();
		updateScreenSize();
		if (loadStep == 0) {
			updateSoftKeys();
			DCTriangle.playMusic(-1, 1);
			PuzzleGame.clearLabels();
			unload();
			landingTimer = 0;
			maxCombo = 0;
			fallShake = 0;
			eventCounts = new int[7];
			currentPlatform = 0;
			fallTime = 0;
			platformSpeed = 256;
			if (stage == 45) {
				// Stage 45 platforms move faster: 256 * 97 / 92 = 269.
				platformSpeed = platformSpeed * 97 / 92;
			}
			normalSpinGain = 57344;
			goodSpinGain = 32768;
		} else if (loadStep == 10) {
			// eventTypes must exist before loadStage, which sets its flags while reading events.
			// vars is created inside loadStage, so vars[4] can only be written after it.
			landingStats = new int[4];
			eventTypes = new boolean[6];
			byte[] data = GameScreen.loadResource(65536);
			loadStage(data, stage);
			vars[4] = 5;
			if (stage != 45) {
				vars[9] = PuzzleGame.savedSetting;
			}
		} else if (loadStep == 20) {
			int[] playerIds = { 131124, 131131, 131132, 131133, 131134, 131135, 131136 };
			// Stage 45 picks a random player sprite; other stages use the selected type, which
			// also chooses one of three crack sprites.
			int index = stage == 45 ? random(playerIds.length) : PuzzleGame.selectedTileType;
			player = loadCachedSprite(playerIds[index]);
			if (stage != 45) {
				if (index <= 2) {
					crackSprite = loadCachedSprite(131138);
				} else if (index <= 4) {
					crackSprite = loadCachedSprite(131139);
				} else {
					crackSprite = loadCachedSprite(131137);
				}
			}
		} else if (loadStep == 30) {
			for (int set = 0; set < 16; set++) {
				if (usedTileSets[set]) {
					loadTileSet(set);
				}
			}
		} else if (loadStep == 40) {
			int wallType = vars[3];
			if (stage != 45) {
				int[][] wallIds = { { 131168, 131170 }, { 131173, 131175 }, { 131178, 131180 } };
				wallSprites = new Sprite[] { loadCachedSprite(wallIds[wallType][0]),
						loadCachedSprite(wallIds[wallType][1]) };
			}
			wallTiles = new Image[3];
			if (stage != 45) {
				int[] tileIds = { 131171, 131176, 131181 };
				wallTiles[wallType] = Sprite.loadImage(tileIds[wallType]);
			}
			// initTiles copies wallTiles[vars[3]] and the tile sets loaded in step 30, so it must
			// follow both.
			initTiles();
			initParticles();
			comboSprites = new Sprite[] { loadCachedSprite(262219), loadCachedSprite(262220),
					loadCachedSprite(262221) };
		} else if (loadStep == 50) {
			createPlatforms();
		} else if (loadStep == 60) {
			platformParts = new Sprite[] { loadCachedSprite(262176), loadCachedSprite(262182),
					loadCachedSprite(262183), loadCachedSprite(262189), loadCachedSprite(262190),
					loadCachedSprite(262193), loadCachedSprite(262193), loadCachedSprite(262194),
					loadCachedSprite(262196), loadCachedSprite(262198) };
			if (stage != 45) {
				int[] resultIds = { 524371, 524372, 524373, 524374, 524375, 524376, 524377 };
				resultSprites = new Sprite[] { loadCachedSprite(655420), loadCachedSprite(393264),
						loadCachedSprite(393258), loadCachedSprite(393274),
						loadCachedSprite(resultIds[PuzzleGame.selectedTileType]), null, null, null, null, null, null,
						null };
				int[] rankIds = PuzzleGame.spriteGroupIds[PuzzleGame.selectedTileType];
				for (int index = 0; index < rankIds.length; index++) {
					resultSprites[5 + index] = loadCachedSprite(rankIds[index]);
				}
			}
			boostSprite = loadCachedSpriteSet(new int[] { 524410, 524411, 524397, 524406, 524409 });
			bonusSprite = loadCachedSprite(524412);
			boostSprite.finished = true;
			bonusSprite.finished = true;
		} else if (loadStep == 70) {
			edgeImages = new Image[] { Sprite.loadImage(131140), Sprite.loadImage(131142) };
			hitEffect = loadCachedSpriteSet(new int[] { 131144, 131150, 131159 });
			hitEffect.finished = true;
			baseSprites = new Sprite[] { loadCachedSprite(131183), loadCachedSprite(131185) };
			skySprites = new Sprite[] { loadCachedSprite(131186), loadCachedSprite(196627) };
		} else if (loadStep == 80) {
			loadDecorations();
		} else if (loadStep == 90) {
			// Randomizes the first layout entry's x so that item sits differently each load.
			backgroundLayouts[1][0] = (short) random(screenWidth);
			if (stage == 45) {
				backgroundLayouts[0][0] = (short) (random(screenWidth) >> 1);
			}
			flareSprites = new Sprite[] { loadCachedSprite(196628), loadCachedSprite(196630) };
			cloudOffset = random(65535);
			splashSprite = loadCachedSprite(196632);
			splashSprite.finished = true;
			loadTexts();
			int rangeStart = 0;
			int found = 0;
			int selectedStart = 0;
			int selectedLength = 0;
			// The chosen range is the one whose index equals the completed level, capped at 2.
			int level = Math.min(PuzzleGame.highestStage, 2);
			// frames with an anchor split the horizon sprite into ranges, one per level
			for (int frame = 0; frame < skySprites[0].getRange(); frame++) {
				skySprites[0].setFrameIndex(frame);
				if (skySprites[0].getAnchor(0) != null) {
					if (found == level) {
						selectedStart = rangeStart;
						selectedLength = frame - selectedStart;
					}
					rangeStart = frame + 1;
					found++;
				}
			}
			// Picks a frame inside that range by completion percent; a range starting at 10 with
			// length 20 at 50% shows frame 20.
			skySprites[0].setFrameIndex(selectedStart + selectedLength * PuzzleGame.getCompletionPercent(level) / 100);
			// Birds and leaves are loaded only when the stage's events use them; eventTypes was
			// filled by loadStage.
			if (eventTypes[0]) {
				birds = new Sprite[12];
				int index = 12;
				while (--index >= 0) {
					birds[index] = loadCachedSpriteSet(new int[] { 196647, 196654, 196641, 196648 });
				}
			}
			if (eventTypes[1]) {
				leaves = new Sprite[16];
				int index = 16;
				while (--index >= 0) {
					leaves[index] = loadCachedSpriteSet(new int[] { 196655, 196657 });
				}
			}
			boolean special = stage == 45;
			backgroundSprites = new Sprite[] { special ? loadCachedSprite(196660) : null, loadCachedSprite(458791),
					special ? loadCachedSprite(720897) : null, special ? loadCachedSprite(720908) : null,
					special ? loadCachedSprite(720907) : null, special ? loadCachedSprite(720909) : null,
					loadCachedSprite(196662), loadCachedSprite(196664), special ? loadCachedSprite(720912) : null,
					special ? loadCachedSprite(720910) : null };
		}
		System.gc();
		loadStep += 10;
		if (loadStep == 100) {
			// Resource caches are dropped once everything is loaded; then the buffers and tile map
			// are built and platforms placed before the first scroll.
			GameScreen.clearResourceCache();
			Sprite.resourceCache = null;
			createBuffers(true);
			placePlatforms();
			// A stage not yet unlocked opens with state 5, a camera pan from the top platform down
			// to platform 0; select in keyEvent skips it.
			if (stage != 45 && !PuzzleGame.unlockedStages[stage]) {
				scrollTo(platformData.length - 1, 0);
				setState(5);
			} else {
				scrollTo(currentPlatform, currentPlatform);
				setState(0);
			}
			// loadStep is 100 now, so update(0) runs one normal frame to settle positions before
			// the jump state is reset.
			update(0);
			spinRate = 256;
			resetJump();
			score = 0;
			DCTriangle.playMusic(65554, -1);
			DCTriangle.resetFrameTimer();
			loading = false;
		}
	}

	public static final void updateScreenSize() {
		screenWidth = GameScreen.getScreenWidth();
		screenHeight = GameScreen.getGameAreaHeight();
	}

	/**
	 * Finds the range of platforms overlapping the view. It starts at vars[20] and walks upward,
	 * with each platform's top above the previous one. The walk stops at the first miss after a
	 * hit or at the last platform. lastVisibleY is the top of the highest visible platform.
	 */
	private static final void findVisiblePlatforms() {
		int viewY = vars[14];
		firstVisible = Integer.MAX_VALUE;
		lastVisible = Integer.MIN_VALUE;
		int index = vars[20];
		int height = platformHeight(index);
		int top = platformBottom(index) - height;
		boolean found = false;
		while (index < platformData.length) {
			if (intersects(0, top, 1, height, 0, viewY, 1, screenHeight)) {
				found = true;
				firstVisible = Math.min(firstVisible, index);
				if (index > lastVisible) {
					lastVisible = index;
					lastVisibleY = top;
				}
			} else if (found) {
				return;
			}
			index++;
			if (index == platformData.length) {
				return;
			}
			height = rowMaps[platformData[index][0]].length / tileColumns * 23;
			top -= height;
		}
	}

	/**
	 * One game frame of delta ms. While loading it only advances loading; while a dialog is open
	 * it only animates the dialog, so the game pauses. Otherwise it updates timers, falls, spin,
	 * shake, camera, platforms, player, combo, effects and queued hints in that order.
	 */
	public static final void update(int delta) {
		if (loadStep < 100) {
			continueLoading();
			return;
		}
		loading = false;
		dialogCloseTimer = Math.max(0, dialogCloseTimer - delta);
		if (dialogProgress != 0) {
			dialogCloseTimer = 0;
			updateDialog(delta);
			return;
		}
		int previousTime = stateTime;
		stateTime += DCTriangle.frameDelta;
		hitEffect.update(delta);
		hitEffect.progress += delta;
		updateParticles(delta);
		vars[17] -= delta;
		// Run time counts from the first landing, which makes vars[24] positive, until the last
		// platform is reached.
		if (vars[24] != 0 && currentPlatform != platformData.length - 1) {
			vars[24] += DCTriangle.frameDelta;
		}
		if (gameState == 4) {
			updateAll(resultSprites, delta);
			int duration = resultDuration();
			// Crossing the result duration reveals the rank; three seconds later the game leaves
			// for the results.
			if (previousTime <= duration && stateTime > duration) {
				resultSprites[2].setAnimation(0, false);
				resultSprites[5 + resultRank()].setAnimation(0, true);
				setScoreBarAnimation(0, false);
			} else if (stateTime > duration + 3000) {
				exitToResults();
			}
		}
		Sprite platform = platforms[currentPlatform];
		if (player.state == 2) {
			// After a fall (player state 2): on the third fall the run ends 2000 ms after the
			// fall, when fallShake reaches -1500. Otherwise fallTime starts counting once the 500
			// ms shake is over.
			int limit = landingStats[3] == 3 ? -1500 : 0;
			if (fallShake <= limit) {
				if (landingStats[3] == 3) {
					if (stage == 45) {
						finishStage();
					} else {
						showDialog(null, 33, null, 1);
						setState(3);
					}
				} else {
					fallTime += delta;
				}
			}
			// At 800 ms the player is back on the platform. A bonus platform refills a boost only
			// when none are left.
			if (fallTime >= 800) {
				platform.state = 1;
				updatePlatformAnimation(platform);
				player.state = 0;
				updatePlayer(0);
				if (platformData[currentPlatform][4] == 1 && vars[9] == 0) {
					addBonus();
				}
			}
			if (!splashSprite.finished) {
				splashSprite.update(delta);
			}
		}
		if (isStanding(currentPlatform)) {
			player.progress += delta * spinRate;
			setSpin(rotation, false);
		}
		fallShake -= delta;
		int shake = Math.max(fallShake, 0);
		// While the spin event is the latest one, the camera keeps shaking, scaled by its count:
		// one event gives 166, three or more give 500.
		if (vars[4] == 2) {
			shake = Math.max(shake, Math.min(eventCounts[2] * 500 / 3, 500));
		}
		shakeOffset = 0;
		if (shake > 0) {
			// Shake up to 23 pixels at 500, at least a range of 2; random gives 0 to range - 1, so
			// the offset is upward.
			shakeOffset = -random(Math.max(2, shake * 23 / 500));
		}
		updateScroll(delta);
		updateAll(platformParts, delta);
		platformParts[6].setFrameIndex(0);
		updatePlatforms(delta);
		int remaining = delta;
		// updatePlayer returns the time it did not use, because jump steps stop at 125 ms and at
		// the apex, so it is called until nothing is left.
		while ((remaining = updatePlayer(remaining)) != 0) {
		}
		landingTimer -= delta;
		cloudOffset += delta;
		backgroundSprites[1].update(delta);
		comboTime -= delta;
		if (comboTime <= 0) {
			endCombo();
		}
		if (!comboSprites[2].finished) {
			comboSprites[2].update(delta);
		}
		comboTextTime += delta;
		vars[6] -= delta;
		if (eventTypes[0]) {
			updateBirds(delta);
		}
		if (eventTypes[1]) {
			updateLeaves(delta);
		}
		if (!boostSprite.finished) {
			boostSprite.update(delta);
		}
		if (!bonusSprite.finished) {
			bonusSprite.update(delta);
			bonusSprite.progress += delta;
		}
		// Hints are queued only in normal play; the first pending one opens a dialog and ends this
		// frame.
		if (gameState == 0) {
			if (stage != 45 && PuzzleGame.queueHint(8)) {
				showDialog(null, 53, null, 2);
				return;
			}
			if (stage == 45 && PuzzleGame.queueHint(12)) {
				showDialog(null, 136, null, 2);
				return;
			}
			if (vars[9] != 0) {
				if (stage == 45) {
					if (PuzzleGame.queueHint(6)) {
						showDialog(hudSprites[4], 104, null, 2);
						return;
					}
				} else if (PuzzleGame.queueHint(7)) {
					showDialog(hudSprites[4], 103, null, 2);
				}
			}
		}
	}

	/**
	 * Soft-key commands depend on loading, dialog and game state; while a dialog is still opening
	 * no commands are shown.
	 */
	private static void updateSoftKeys() {
		GameScreen.clearCommands();
		if (loadStep >= 100) {
			if (dialogProgress != 0) {
				if (dialogProgress == 500) {
					if (gameState == 3) {
						GameScreen.showCommand(2, 0);
						GameScreen.showCommand(7, 0);
						return;
					}
					if (gameState == 1) {
						GameScreen.showCommand(23, 0);
						GameScreen.showCommand(13, 0);
						return;
					}
					GameScreen.showCommand(1, 0);
					return;
				}
			} else {
				if (gameState == 4 || gameState == 5) {
					GameScreen.showCommand(14, 0);
					return;
				}
				if (gameState == 0) {
					if (currentPlatform == platformData.length - 1) {
						GameScreen.showCommand(14, 0);
						return;
					}
					GameScreen.showCommand(9, 0);
				}
			}
		}
	}

	/**
	 * Every state change restarts stateTime, forces a full redraw and refreshes the soft keys.
	 */
	private static final void setState(int state) {
		stateTime = 0;
		gameState = state;
		redrawAll = true;
		updateSoftKeys();
	}

	/**
	 * Seat position of a swing: 63 pixels below the pivot, rotated by the platform tilt, which is
	 * stored at ten times the player tilt.
	 */
	private static final void tiltedPosition(Sprite platform) {
		int angle = platform.tilt / 10;
		temp[0] = platform.x - (sin(angle) * 63 >> 10);
		temp[1] = platform.y + (cos(angle) * 63 >> 10);
	}

	/**
	 * Rank 0 to 6 by share of the maximum score; half the maximum gives 3.
	 */
	private static int resultRank() {
		return Math.min(score * 6 / maxScores[stage], 6);
	}

	/**
	 * Swing platforms (type 2) report their seat position; other platforms report their own x and
	 * y.
	 */
	private static final void platformPosition(Sprite platform) {
		if (platform.type == 2) {
			tiltedPosition(platform);
			return;
		}
		temp[0] = platform.x;
		temp[1] = platform.y;
	}

	/**
	 * Screen position of anchor 0 of the platform's current frame, where the player stands; the
	 * result is in temp.
	 */
	private static final void platformAnchor(int index) {
		Sprite platform = platforms[index];
		platformPosition(platform);
		int[] anchor = platform.getAnchor(0);
		temp[0] += anchor[0];
		temp[1] += anchor[1];
	}

	/**
	 * Even leaves start at or left of position 0, odd leaves beyond 40000, so they enter from both
	 * sides. Each leaf gets its own speed from 8192 upward, and positions are kept with 13
	 * fraction bits.
	 */
	private static final void initLeaves() {
		int index = 16;
		while (--index >= 0) {
			leaves[index].y = random(screenHeight);
			leaves[index].setAnimation(index & 1, false);
			leaves[index].progress = 40000 + index * 550;
			if ((index & 1) == 0) {
				leaves[index].progress = -index * 550;
			}
			leaves[index].state = 8192 + index * 8192 / 16;
			leaves[index].progress <<= 13;
		}
		updateLeaves(0);
	}

	/**
	 * Even leaves move right and odd leaves move left. While the leaf event is the latest one
	 * (vars[4] == 1) they wrap around at a new height; afterwards they just drift out. Motion is
	 * ten times faster when the event is not current or more than 1.5 s of its hint remain.
	 */
	private static final void updateLeaves(int delta) {
		int maxWidth = 0;
		int index = 16;
		while (--index >= 0) {
			maxWidth = Math.max(maxWidth, leaves[index].getWidth());
		}
		int span = screenWidth + maxWidth;
		int step = delta;
		if (vars[4] != 1 || vars[6] > 1500) {
			step *= 10;
		}
		int leaf = 16;
		while (--leaf >= 0) {
			int position = leaves[leaf].progress >> 13;
			int direction = -1;
			if ((leaf & 1) == 0) {
				direction = 1;
			}
			leaves[leaf].progress += step * leaves[leaf].state * direction;
			boolean wrapped = false;
			if (vars[4] == 1) {
				if (direction == 1 && position > 40000) {
					for (; position > 40000; position -= 40000) {
					}
					wrapped = true;
				} else if (direction == -1 && position < 0) {
					for (; position < 0; position += 40000) {
					}
					wrapped = true;
				}
			} else {
				wrapped = !(position >= 0 && position <= 40000);
			}
			if (wrapped) {
				leaves[leaf].y = random(screenHeight);
				leaves[leaf].progress = position << 13;
			}
			// Position 0 to 40000 spans the screen plus the widest leaf, so leaves fully leave
			// before wrapping.
			leaves[leaf].x = span * position / 40000;
		}
	}

	private static final void drawLeaves(Graphics graphics) {
		// The first leaf event shows 8 leaves and the second shows all 16.
		int index = Math.min(16, 16 * eventCounts[1] / 2);
		while (--index >= 0) {
			int position = leaves[index].progress >> 13;
			if (position >= 0 && position < 40000) {
				// Small cosine and sine offsets of up to 23/8 pixels make each leaf sway with its
				// own phase.
				int offsetX = cos((stateTime >> 5) + (index << 5)) * 23 >> 13;
				int offsetY = sin((stateTime >> 4) + (index << 5)) * 23 >> 13;
				leaves[index].draw(graphics, leaves[index].x + offsetX, leaves[index].y + offsetY);
			}
		}
	}

	/**
	 * Side 0 sends the flock left. Birds start staggered 500 apart off the entry side, and
	 * animations 2 and 3 are used for right-moving birds.
	 */
	private static final void initBirds(int side) {
		int direction;
		if (side == 0) {
			direction = -1;
		} else {
			direction = 1;
		}
		birds[0].direction = direction;
		int index = 12;
		while (--index >= 0) {
			int animation = index & 1;
			birds[index].y = random(screenHeight);
			birds[index].progress = 2000 + index * 500;
			if (direction == 1) {
				birds[index].progress = -index * 500;
				animation += 2;
			}
			birds[index].setAnimation(animation, true);
			birds[index].update(index * 500);
			birds[index].state = 8192 + index * 8192 / 12;
			birds[index].progress <<= 13;
		}
		updateBirds(0);
	}

	/**
	 * Same scheme as updateLeaves over a 0 to 2000 range, wrapping only while the bird event is
	 * the latest one. The flock direction read from birds[0] also sets the jump wind in tryJump.
	 */
	private static final void updateBirds(int delta) {
		int direction = birds[0].direction;
		int maxWidth = 0;
		int index = 12;
		while (--index >= 0) {
			maxWidth = Math.max(maxWidth, birds[index].getWidth());
		}
		int span = screenWidth + maxWidth;
		int bird = 12;
		while (--bird >= 0) {
			birds[bird].update(delta);
			int position = birds[bird].progress >> 13;
			birds[bird].progress += delta * birds[bird].state * direction;
			boolean wrapped = false;
			if (vars[4] == 0) {
				if (direction == 1 && position > 2000) {
					for (; position > 2000; position -= 2000) {
					}
					wrapped = true;
				} else if (direction == -1 && position < 0) {
					for (; position < 0; position += 2000) {
					}
					wrapped = true;
				}
			} else {
				wrapped = !(position >= 0 && position <= 2000);
			}
			if (wrapped) {
				birds[bird].y = random(screenHeight);
				birds[bird].progress = position << 13;
			}
			birds[bird].x = span * position / 2000;
		}
	}

	private static final void drawBirds(Graphics graphics) {
		int direction = birds[0].direction;
		// The first bird event shows 6 birds and the second 12.
		int index = Math.min(12, 12 * eventCounts[0] / 2);
		while (--index >= 0) {
			int position = birds[index].progress >> 13;
			if (position >= 0 && position < 2000) {
				// Birds climb 69 pixels across the screen in their direction of flight.
				int offsetY = -69 * position / 2000;
				if (direction == -1) {
					offsetY = -69 - offsetY;
				}
				birds[index].draw(graphics, birds[index].x, birds[index].y + offsetY);
			}
		}
	}

	/**
	 * Moves the player by up to delta ms and returns the unused time. In state 0 the player
	 * follows the platform anchor; in state 2 it plays the fall return; otherwise it flies and,
	 * past the apex, checks landings.
	 */
	private static final int updatePlayer(int delta) {
		// Ground line: the platform bottom plus eight player heights; falling below it counts as a
		// fall.
		int groundY = platformBottom(currentPlatform) + (player.getHeight() << 3);
		int used = delta;
		if (player.state == 0) {
			platformAnchor(currentPlatform);
			screenToWorld(temp[0], temp[1]);
			player.x = temp[0];
			player.y = temp[1];
		} else if (player.state == 2) {
			// fallTime 0 to 800 maps to a quarter turn (index 0 to 64), so the player eases from
			// the ground line up to fallReturnY.
			screenToWorld(0, groundY - ((groundY - fallReturnY) * sinInterpolated((fallTime << 14) / 800) >> 10));
			player.y = temp[1];
		} else {
			used = Math.min(delta, 125);
			int previousY = player.y;
			int previousX = player.x;
			// Gravity is 10030 world units per second squared, with time in ms. For launch
			// velocity -3927, the apex comes after 391 ms, and the step is cut there so the
			// landing tests start exactly at the apex.
			int apexTime = jumpParams[0] * -1000 / 10030;
			int time = jumpParams[3];
			int nextTime = time + delta;
			if (nextTime >= apexTime && time < apexTime) {
				used = apexTime - time;
			}
			// At 1.6 times the apex time (625 ms in that example) the camera is re-aimed at the
			// current platform.
			int scrollTime = (apexTime << 3) / 5;
			if (nextTime >= scrollTime && time < scrollTime) {
				scrollTo(-1, currentPlatform);
			}
			int newTime = time + used;
			jumpParams[3] = newTime;
			int height = jumpParams[0] * newTime + (10030 * (newTime * newTime / 1000) >> 1);
			player.y = height + jumpParams[1];
			player.x = jumpParams[2] + jumpParams[4] * newTime;
			if (newTime > apexTime) {
				int x = player.x;
				int y = player.y;
				int moveX = x - previousX;
				int moveY = y - previousY;
				findVisiblePlatforms();
				// Candidates run from the farthest down to index 0, which is the platform jumped
				// from: at least 3 or up to the last visible, never past the last platform. Stage
				// 45 tests only the current and next ones.
				int skipped = Math.min(Math.max(3, lastVisible - currentPlatform + 1),
						platformData.length - currentPlatform);
				if (stage == 45) {
					skipped = Math.min(skipped, 2);
				}
				while (--skipped >= 0) {
					int target = currentPlatform + skipped;
					Sprite platform = platforms[target];
					int[] box = platformBoxes[platform.type][platform.animation][1];
					platformPosition(platform);
					screenToWorld(temp[0], temp[1]);
					int baseX = temp[0];
					int baseY = temp[1];
					int[] hitBox = hitBoxes[player.frame];
					int length = hitBox.length;
					while (length > 0) {
						length--;
						// Each hit box is stretched by this step's movement and moved back against
						// it, so it covers the whole path since the last step and fast falls
						// cannot pass through a platform.
						temp[3] = hitBox[length] + Math.abs(moveY);
						length--;
						temp[2] = hitBox[length] + Math.abs(moveX);
						length--;
						temp[1] = hitBox[length] + y;
						length--;
						temp[0] = hitBox[length] + x;
						if (moveY > 0) {
							temp[1] -= moveY;
						}
						if (moveX > 0) {
							temp[0] -= moveX;
						}
						if (intersects(box[0] + baseX, box[1] + baseY, box[2], box[3], temp[0], temp[1], temp[2],
								temp[3])) {
							platformAnchor(target);
							int landX = temp[0];
							int landY = temp[1];
							int halfWidth = box[2] >> 1;
							int offset = x - (box[0] + baseX + halfWidth);
							if (platform.type == 2
									&& (offset >= 0 && platform.direction < 0 || offset < 0 && platform.direction >= 0)) {
								reversePlatform(target);
							}
							// Distance from the box center as a percent of half its width; an
							// offset of half the half-width scores 50.
							int accuracy = Math.abs(offset) * 100 / halfWidth;
							// Both windows widen with the tilt share of the spin limit: good below
							// 85 plus up to 30, perfect below 15 plus up to 75. Landing back on
							// the platform jumped from (skipped 0) never counts as good.
							int goodLimit = 85 + Math.abs(player.tilt) * 30 / vars[2];
							int quality = 0;
							int basePoints = 2;
							int spin = rotation;
							screenToWorld(0, landY);
							player.y = Math.min(player.y, temp[1]);
							playerToScreen();
							jumpParams[5] = temp[0] - landX;
							jumpParams[6] = temp[1] - landY;
							vars[17] = 100;
							if (accuracy < goodLimit && skipped != 0) {
								if (accuracy < 15 + Math.abs(player.tilt) * 75 / vars[2]) {
									if (target != platformData.length - 1) {
										comboTime = 6000;
										comboSprites[2].setAnimation(0, false);
										// A perfect landing starts a 6-second combo and lowers
										// spin by 15; good and plain landings raise it by the spin
										// gains, up to the limit.
										spin = Math.max(spin - 15, 0);
										if (PuzzleGame.queueHint(1)) {
											showDialog(null, 48, null, 2);
										}
									}
									if (boostAvailable() && stage != 45) {
										addBonus();
									}
									quality = 2;
									basePoints = 3;
								} else {
									spin = Math.min(spin + (goodSpinGain >> 13), vars[2]);
									quality = 1;
									basePoints = 3;
								}
							} else {
								spin = Math.min(spin + (normalSpinGain >> 13), vars[2]);
							}
							hitEffect.setAnimation(quality, false);
							hitEffect.x = landX;
							hitEffect.y = landY;
							hitEffect.progress = 0;
							vars[24] = Math.max(vars[24], 1);
							if (skipped != 0) {
								landingStats[quality]++;
								if (comboTime > 0) {
									comboCount += skipped;
									comboSprites[0].x = landX;
									comboSprites[0].y = landY;
									comboTextTime = 0;
								}
								// Points are base plus combo, shifted into fixed point; a boost
								// jump multiplies them by 2.5 and the bonus percent applies after.
								// A perfect landing with combo 2 at 100 percent gives 640, which
								// is 5 displayed.
								int points = (basePoints + 1 * comboCount) << 7;
								if (vars[8] > 1 && skipped != 0) {
									points = points * 250 / 100;
								}
								int gained = points * vars[1] / 100;
								// Reaching the top within the time limit adds 5 percent of the
								// total.
								if (stage != 45 && target == platformData.length - 1 && vars[24] < vars[25]) {
									gained += (score + gained) * 5 / 100;
									if (stage != 45) {
										showEventHint(8);
										vars[4] = 6;
									}
								}
								addScoreParticles(quality, gained);
								score += gained;
								int steps = skipped;
								// Advancing one platform at a time lets the event of each passed
								// platform fire.
								while (--steps >= 0) {
									currentPlatform++;
									checkEvent();
								}
								if (target == platformData.length - 1) {
									spin = 0;
									updateSoftKeys();
								}
							}
							scrollTo(-1, target);
							vars[8] = 0;
							if (platformData[target][4] == 1 && vars[9] == 0) {
								addBonus();
							}
							setSpin(spin, true);
							player.state = 0;
							landingTimer = 400;
							Sprite landed = platforms[currentPlatform];
							landed.state = 1;
							updatePlatformAnimation(landed);
							if (skipped != 0 && landed.type == 3) {
								// pick the swing phase that keeps the platform where the player landed
								int landedX = landed.x;
								// Searches half a turn of phases, 128 candidates, on the side
								// matching the platform's direction.
								int start = 192;
								if (landed.direction == -1) {
									start = 64;
								}
								int bestDistance = Integer.MAX_VALUE;
								int bestAngle = -1;
								int angle = start + 128;
								while (--angle >= start) {
									landed.progress = angle * 3200;
									updatePlatform(currentPlatform, 0, 0);
									int distance = Math.abs(landedX - landed.x);
									if (distance < bestDistance) {
										bestDistance = distance;
										bestAngle = angle;
									}
								}
								landed.progress = bestAngle * 3200;
								updatePlatform(currentPlatform, 0, 0);
							}
							// Returning 1 makes update's loop run one more pass in the standing
							// state, which snaps the player to the anchor.
							return 1;
						}
					}
				}
				// Below the ground line the jump becomes a fall: 500 ms of shake, one more fall
				// counted. A single fall ends a stage 45 run, and the third fall shows the splash.
				screenToWorld(0, groundY);
				if (player.y >= temp[1]) {
					fallShake = 500;
					landingStats[3]++;
					if (stage == 45) {
						landingStats[3] = 3;
					}
					if (landingStats[3] == 3) {
						splashSprite.setAnimation(0, false);
						playerToScreen();
						splashSprite.x = temp[0];
						splashSprite.y = platformBottom(currentPlatform);
					}
					// The anchor is sampled without shake: fallTime 1 tells updatePlatforms to
					// store fallReturnY and the player x, and fallTime 2 then starts the return
					// timer.
					int savedOffset = shakeOffset;
					shakeOffset = 0;
					updateScroll(0);
					fallTime = 1;
					updatePlatforms(0);
					fallTime = 2;
					shakeOffset = savedOffset;
					updateScroll(0);
					player.state = 2;
					resetJump();
					scrollTo(-1, currentPlatform);
				}
			}
		}
		return delta - used;
	}

	// world coordinates are screen pixels scaled by 139264 / 23
	private static final void playerToScreen() {
		// Example: 278528 world units become 46 pixels.
		temp[0] = player.x * 23 / 139264;
		temp[1] = player.y * 23 / 139264;
	}

	private static final void screenToWorld(int x, int y) {
		temp[0] = x * 139264 / 23;
		temp[1] = y * 139264 / 23;
	}

	/**
	 * Boost charges are capped at 99; the bonus sprite restarts its rising animation.
	 */
	private static final void addBonus() {
		vars[9] = Math.min(vars[9] + 1, 99);
		bonusSprite.setAnimation(0, false);
		bonusSprite.progress = 0;
	}

	/**
	 * The hint shows for 3000 ms; draw blinks it and updateLeaves uses the timer.
	 */
	private static final void showEventHint(int hint) {
		vars[6] = 3000;
		vars[5] = hint;
	}

	/**
	 * Fires the event tied to currentPlatform, if any, comparing the platform byte as unsigned.
	 * Every match updates vars[4] and the hint, but only types other than 5 take effect, are
	 * counted and return true.
	 */
	private static final boolean checkEvent() {
		int index = events.length;
		while (--index >= 0 && currentPlatform != (events[index][3] & 0xff)) {
		}
		if (index != -1) {
			byte type = events[index][0];
			vars[4] = type;
			byte[] event = events[index];
			showEventHint(event[1]);
			if (type != 5) {
				int param = event[4] & 0xff;
				int secondParam = event[5] & 0xff;
				if (type == 0) {
					initBirds(param);
				} else if (type == 1) {
					initLeaves();
				} else if (type == 2) {
					// The spin event scales both spin gains by its percent and raises the spin
					// limit by 9, up to 32.
					normalSpinGain = normalSpinGain * param / 100;
					goodSpinGain = goodSpinGain * param / 100;
					vars[2] = Math.min(vars[2] + 9, 32);
				} else if (type == 3) {
					int speedPercent = param;
					if (eventCounts[3] > 0) {
						// Repeated speed events are damped: a 150 percent event fired a second
						// time gives 100 + 50 / 2 = 125 percent.
						speedPercent = 100 + Math.max(1, (speedPercent - 100) / (eventCounts[3] + 1));
					}
					platformSpeed = platformSpeed * speedPercent / 100;
					setPlatformAnimationSpeed(speedPercent);
					int spinPercent = secondParam;
					if (eventCounts[3] > 0) {
						spinPercent = 100 + Math.max(1, (spinPercent - 100) / (eventCounts[3] + 1));
					}
					spinRate = spinRate * spinPercent / 100;
				}
				eventCounts[type]++;
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the animation speed to 10000 / percent (125 percent gives 80) on the first platform
	 * found of each type; type 3 also has its third and fourth animations changed, type 4 none.
	 */
	private static final void setPlatformAnimationSpeed(int percent) {
		boolean[] done = new boolean[5];
		int speed = 10000 / Math.max(1, percent);
		int index = platforms.length;
		while (--index >= 0) {
			Sprite platform = platforms[index];
			int type = platform.type;
			if (!done[type]) {
				if (type != 4) {
					platform.setAnimationSpeed(speed, 0);
					platform.setAnimationSpeed(speed, 1);
					if (type == 3) {
						platform.setAnimationSpeed(speed, 2);
						platform.setAnimationSpeed(speed, 3);
					}
				}
				done[type] = true;
			}
		}
	}

	/**
	 * The combo best is recorded before the count resets.
	 */
	private static final void endCombo() {
		comboTime = 0;
		maxCombo = Math.max(maxCombo, comboCount);
		comboCount = 0;
		comboSprites[2].finished = true;
	}

	/**
	 * Boost jumps are unavailable only in normal stages before any stage has been completed.
	 */
	private static final boolean boostAvailable() {
		if (PuzzleGame.highestStage <= 0 && stage != 45) {
			return false;
		}
		return true;
	}

	/**
	 * Starts a jump on select. The first jump needs the player standing; each further jump needs a
	 * boost charge and is refused while vertical velocity is still below 90 percent of launch,
	 * about the first 39 ms for -3927. No jump leaves the last platform or starts during the 100
	 * ms landing cooldown.
	 */
	private static final void tryJump() {
		int jumpCount = vars[8];
		if (jumpCount != 0) {
			if (!boostAvailable()) {
				return;
			}
			if (vars[9] == 0) {
				return;
			}
			if (jumpParams[0] + 10030 * jumpParams[3] / 1000 < jumpParams[0] * 90 / 100) {
				return;
			}
		}
		if ((jumpCount == 0 && isStanding(currentPlatform) || jumpCount >= 1) && currentPlatform != platformData.length - 1
				&& vars[17] <= 0) {
			// Launch velocity depends on the platform type; a type 3 platform also flips its swing
			// on takeoff.
			int velocity = -3927;
			Sprite platform = platforms[currentPlatform];
			int type = platform.type;
			if (type == 1) {
				velocity = -4437;
			} else if (type == 2) {
				velocity = -3655;
			} else if (type == 3) {
				velocity = -3740;
				reversePlatform(currentPlatform);
			}
			player.state = 1;
			// The first jump starts from the platform's jump start offset; a boost jump starts
			// where the player is, at 90 percent velocity, and uses a charge.
			if (vars[8] == 0) {
				int[] start = platformBoxes[platform.type][platform.animation][0];
				platformPosition(platform);
				screenToWorld(temp[0], temp[1]);
				player.x = temp[0] + start[0];
				player.y = temp[1] + start[1];
			} else {
				velocity = velocity * 90 / 100;
				vars[9]--;
				boostSprite.setAnimation(scaleByTilt(boostSprite.getAnimationCount()), false);
			}
			vars[8]++;
			jumpParams[2] = player.x;
			jumpParams[1] = player.y;
			jumpParams[3] = 0;
			jumpParams[0] = velocity;
			platform.state = 2;
			updatePlatformAnimation(platform);
			// Horizontal speed comes from the player frame's distance from the middle of its
			// range: 64 units across the whole range. Range 16, frame 12 gives 16, then 16 * 5950
			// >> 8 = 371 world units per ms.
			int scale = 4194304 / player.getRange();
			int frameOffset = (-(player.getRange() >> 1) + player.frame) * scale >> 16;
			jumpParams[4] = frameOffset * 5950 >> 8;
			// While the bird event is the latest one, the jump drifts with the flock, more
			// strongly with each bird event.
			if (vars[4] == 0) {
				int wind = 9 * eventCounts[0] * 5950 >> 8;
				if (birds[0].direction < 0) {
					wind = -wind;
				}
				jumpParams[4] += wind;
			}
			scrollTo(-1, currentPlatform + 1);
			started = true;
		}
	}

	/**
	 * Updates every visible platform. With fallTime 1 it instead only samples the current
	 * platform's anchor a little ahead, for the fall return.
	 */
	private static final void updatePlatforms(int delta) {
		findVisiblePlatforms();
		for (int index = lastVisible; index >= firstVisible; index--) {
			if (fallTime != 1) {
				byte row = platformData[index][0];
				Sprite[] rowDecorations = decorations[row];
				// Platforms sharing a row map share one decoration list, so it is stamped with
				// stateTime and animated once per frame.
				if (rowDecorations.length > 0 && rowDecorations[0].progress != stateTime) {
					rowDecorations[0].progress = stateTime;
					updateAll(rowDecorations, delta);
				}
				updatePlatform(index, delta, 0);
			} else if (index == currentPlatform) {
				platformAnchor(index);
				// A look-ahead of at least 1 is needed, because 0 would update the platform
				// instead of sampling it.
				updatePlatform(index, 0, Math.max(1, 1300 * platformSpeedAt(index)));
				fallReturnY = temp[1];
				screenToWorld(temp[0], 0);
				player.x = temp[0];
			}
		}
	}

	/**
	 * Moves the phase to its mirror about the nearest peak (64 or 192 of 256). The platform keeps
	 * roughly the same x but now moves the other way.
	 */
	private static final void reversePlatform(int index) {
		Sprite platform = platforms[index];
		int angle = toAngle(platform.progress) >> 8 & 0xff;
		int offset = angle & 0x3f;
		int change;
		if (angle >= 128 && angle < 192 || angle < 64) {
			change = (63 - offset << 1) + 1;
		} else {
			change = (-offset << 1) - 1;
		}
		platform.progress += change * 3200;
		updatePlatforms(0);
	}

	/**
	 * Phase units are 3200 per 1/256 turn; the result carries 8 more fraction bits, so >> 8 gives
	 * the table index.
	 */
	private static final int toAngle(int value) {
		return (value << 8) / 3200;
	}

	/**
	 * Stacks platforms from the map bottom. Swings (type 2) take the top of their row as pivot;
	 * others sit 9 pixels above the row bottom.
	 */
	private static final void placePlatforms() {
		int y = mapHeight * 23;
		int index = 0;
		while (index < platforms.length) {
			if (platforms[index].type == 2) {
				platforms[index].y = y - platformHeight(index);
			} else {
				platforms[index].y = y - 9;
			}
			y -= platformHeight(index++);
		}
	}

	/**
	 * Moves platform index by delta and sets x, tilt, direction and animation. A non-zero
	 * lookAhead instead evaluates phase + lookAhead, leaves that anchor in temp and restores the
	 * saved fields, so the platform is unchanged.
	 */
	private static final void updatePlatform(int index, int delta, int lookAhead) {
		Sprite platform = platforms[index];
		int type = platform.type;
		boolean last = index == platformData.length - 1;
		if (lookAhead == 0) {
			platform.progress += delta * platformSpeedAt(index);
			if (!last) {
				// All platforms but the last keep their phase inside one turn, 0 to 819200.
				while (platform.progress < 0) {
					platform.progress += 819200;
				}
				platform.progress %= 819200;
			}
		}
		int phase = platform.progress + lookAhead;
		int savedX = platform.x;
		int savedY = platform.y;
		int savedTilt = platform.tilt;
		int savedDirection = platform.direction;
		int savedFrameOffset = platform.frameOffset;
		int savedFrame = platform.frame;
		int savedTick = platform.tick;
		int savedAnimation = platform.animation;
		int direction = 1;
		// The last platform uses its fixed phase and slides right with progress; once the player
		// is on it and it leaves the screen, the stage finishes.
		if (last) {
			phase = platformData[index][3] * 3200;
		}
		// Swing amplitude in pixels: 97 normally, 92 in stage 45, 57 for type 3 platforms ahead in
		// stage 45.
		int amplitude = 97;
		if (stage == 45) {
			amplitude = 92;
			if (index > currentPlatform && platform.type == 3) {
				amplitude = 57;
			}
		}
		int angle = toAngle(phase);
		int x = platformCenterX(index) + (sinInterpolated(angle) * amplitude >> 10);
		if (last) {
			x += platform.progress * 23 / 128000;
			if (currentPlatform == index && platform.x - vars[23] >= screenWidth + platform.getOriginX()) {
				platform.x = x;
				updatePlayer(0);
				finishStage();
			}
		} else if ((direction = angle & 0xff00) >= 16384 && direction < 49152) {
			direction = -1;
		}
		boolean standing = isStanding(index);
		// A swing seat eases toward ten times the player tilt at 1 unit per ms while occupied, and
		// back to 0 otherwise.
		if (type == 2) {
			int targetTilt = 0;
			if (standing) {
				targetTilt = player.tilt * 10;
			}
			if (platform.tilt < targetTilt) {
				platform.tilt = Math.min(platform.tilt + delta, targetTilt);
			} else {
				platform.tilt = Math.max(platform.tilt - delta, targetTilt);
			}
		}
		platform.x = x;
		// A finished one-shot animation returns the platform to idle; a looping one switches to
		// state 1 while the player stands on it.
		if (!platform.looping) {
			if (platform.finished) {
				restartIdle(platform);
			}
		} else if (standing) {
			platform.state = 1;
		}
		platform.direction = direction;
		// A changed animation was just set, so only an unchanged one is advanced.
		if (!updatePlatformAnimation(platform)) {
			platform.update(delta);
		}
		if (lookAhead != 0) {
			platformAnchor(index);
			platform.x = savedX;
			platform.y = savedY;
			platform.tilt = savedTilt;
			platform.direction = savedDirection;
			platform.frameOffset = savedFrameOffset;
			platform.frame = savedFrame;
			platform.tick = savedTick;
			platform.animation = savedAnimation;
		}
	}

	/**
	 * The score is available only in state 6, which showResults sets just around the call that
	 * reads it.
	 */
	public static final int getFinalScore() {
		if (gameState == 6) {
			return (score >> 7) + timeBonus();
		}
		return -1;
	}

	/**
	 * Remaining seconds times two, paid only after reaching the last platform; 30 seconds left
	 * gives 60.
	 */
	private static final int timeBonus() {
		if (currentPlatform < platformData.length - 1) {
			return 0;
		}
		return Math.max(0, vars[25] - vars[24]) / 1000 * 256 >> 7;
	}

	/**
	 * Builds the result dialog. Its title is the last threshold the score reaches: 200 points
	 * picks the entry for 190. The body text differs for a finished and an unfinished run.
	 */
	private static final void showResults() {
		gameState = 6;
		DCTriangle.enterScreen(5, 0);
		int finalScore = getFinalScore();
		gameState = 1;
		int seconds = vars[24] / 1000;
		String[] args = { Integer.toString(finalScore), Integer.toString(currentPlatform), Integer.toString(maxCombo),
				Integer.toString(landingStats[0]), Integer.toString(landingStats[1]),
				Integer.toString(landingStats[2]), Integer.toString(seconds / 60),
				Integer.toString(seconds % 60 / 10), Integer.toString(seconds % 10), Integer.toString(timeBonus()) };
		int titleId = -1;
		int[] ranks = { 0, 69, 130, 68, 190, 67, 260, 66, 340, 65, 450, 64, 570, 63, 720, 62, 900, 61, 1110, 60 };
		for (int index = 0; index < ranks.length; index += 2) {
			if (finalScore >= ranks[index]) {
				titleId = ranks[index | 1];
			}
		}
		if (currentPlatform == platformData.length - 1) {
			showDialogWithTitle(null, titleId, 58, args, 2);
		} else {
			showDialogWithTitle(null, titleId, 59, args, 2);
		}
		setState(1);
	}

	/**
	 * Stage 45 ends with a dialog, and the results follow when it closes. Other stages add this
	 * run's landings to the totals, flush all particles into the bar and start the result
	 * animation, once only.
	 */
	private static final void finishStage() {
		if (stage == 45) {
			endCombo();
			if (currentPlatform == platformData.length - 1) {
				showDialog(null, 138, null, 2);
			} else {
				showDialog(null, 137, null, 1);
			}
			setState(7);
			return;
		}
		if (gameState != 4) {
			endCombo();
			Sprite last = platforms[platformData.length - 1];
			// The last platform is moved just past the right edge, so it leaves view.
			last.x = screenWidth + last.getOriginX() + vars[23];
			totalStats[0] += landingStats[0];
			totalStats[1] += landingStats[1];
			totalStats[2] += landingStats[2];
			bestCombo = Math.max(bestCombo, maxCombo);
			totalTime += stateTime;
			// A delta of 65535 pushes every particle past 1000, crediting all of them now.
			updateParticles(65535);
			setScoreBarAnimation(1, true);
			setState(4);
		}
	}

	private static final void setScoreBarAnimation(int animation, boolean loop) {
		hudSprites[0].setAnimation(animation, loop);
		hudSprites[2].setAnimation(0, true);
		hudSprites[1].setAnimation(0, true);
	}

	/**
	 * Sets spin amplitude and tilt. player.progress selects a step in a cycle of 4 * rotation
	 * steps per 2900 << 8 units. With keepPose, the step in the new cycle whose tilt is closest to
	 * the current one is chosen, so changing amplitude does not jump the pose. Example: rotation
	 * 10 and progress >> 8 of 1450 give step 20 and tilt 0.
	 */
	private static final void setSpin(int spin, boolean keepPose) {
		int range = Math.max(rotation << 2, 1);
		int step = Math.abs(range * (player.progress >> 8) / 2900) % range;
		int clamped = Math.max(Math.min(spin, vars[2]), -vars[2]);
		if (keepPose && clamped != rotation) {
			int bestDistance = Integer.MAX_VALUE;
			int first = step / Math.max(rotation, 1) * clamped;
			for (int candidate = first; candidate < first + clamped; candidate++) {
				int distance = Math.abs(player.tilt - spinFrame(clamped, candidate));
				if (distance < bestDistance) {
					bestDistance = distance;
					step = candidate;
				}
			}
			range = Math.max(clamped << 2, 1);
			player.progress = (step * 2900 << 8) / range;
		}
		int current = Math.abs(range * (player.progress >> 8) / 2900) % range;
		rotation = clamped;
		player.tilt = spinFrame(rotation, current);
		player.setFrameIndex(scaleByTilt(player.getRange()));
	}

	// triangle wave over four quarters of the amplitude
	private static int spinFrame(int amplitude, int step) {
		// With amplitude 8: step 5 gives 5, 12 gives 4, 23 gives -7 and 26 gives -6.
		if (step >= amplitude) {
			if (step >= amplitude * 3) {
				step = -amplitude + (step - amplitude * 3);
			} else {
				step = amplitude - (step - amplitude);
			}
		}
		return Math.max(-amplitude, Math.min(step, amplitude));
	}

	/**
	 * Maps tilt -32 to 32 onto frames 0 to count - 1; tilt 0 with 13 frames gives frame 6.
	 */
	private static final int scaleByTilt(int count) {
		return (player.tilt + 32) * count / 65;
	}

	/**
	 * State 0 uses animation 2, state 1 uses 0, state 2 uses 4 once; the odd neighbour is used
	 * when moving right. Type 4 halves the index. Returns true when a new animation was set.
	 */
	private static final boolean updatePlatformAnimation(Sprite platform) {
		int animation = 0;
		boolean loop = true;
		int state = platform.state;
		if (state == 0) {
			animation = 2;
		} else if (state == 2) {
			animation = 4;
			loop = false;
		}
		if (platform.direction >= 0) {
			animation |= 1;
		}
		if (platform.type == 4) {
			animation >>= 1;
		}
		if (animation != platform.animation) {
			platform.setAnimation(animation, loop);
			return true;
		}
		return false;
	}

	/**
	 * Dialog frame: two nested outlines of line width, a white center, patterned borders on all
	 * four sides and a shadow on the right and bottom.
	 */
	private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		int border = borderSize();
		int line = borderLine();
		graphics.setColor(3609876);
		drawRects(graphics, x, y, width, height, line);
		graphics.setColor(7627092);
		int inset = line + border;
		drawRects(graphics, x + inset, y + inset, width - (inset << 1), height - (inset << 1), line);
		int inner = inset + line;
		graphics.setColor(16777215);
		graphics.fillRect(x + inner, y + inner, width - (inner << 1), height - (inner << 1));
		int corner = border << 1;
		int right = x + width - corner - line;
		int left = x + line;
		int top = y + line;
		drawBorderLine(graphics, left, top, right, true);
		drawBorderLine(graphics, left, y + height - line - border, right, true);
		int bottom = y + height - corner - line;
		drawBorderLine(graphics, left, top, bottom, false);
		drawBorderLine(graphics, x + width - line - border, top, bottom, false);
		graphics.setColor(1313804);
		graphics.fillRect(x + line, y + height, width - line, line);
		graphics.fillRect(x + width, y + line, line, height);
	}

	/**
	 * While opening, both frame dimensions scale with progress/500 and the text appears only at
	 * 500. After closing, the frame collapses vertically over 300 ms.
	 */
	public static final void drawDialog(Graphics graphics) {
		if (dialogProgress > 1) {
			int width = dialogParams[0] * dialogProgress / 500;
			int height = dialogParams[1] * dialogProgress / 500;
			int areaHeight = screenHeight;
			int offset = dialogOffset() - GameScreen.getDefaultIndex() >> 1;
			drawFrame(graphics, screenWidth - width >> 1, offset + (areaHeight - height >> 1), width, height);
			if (dialogProgress == 500) {
				int textX = screenWidth - dialog.width >> 1;
				int textY = offset + (areaHeight - dialog.height >> 1);
				dialog.paint(graphics, textX, textY);
				dialogIndicator.draw(graphics, textX, textY + 2);
			}
		} else if (dialogCloseTimer > 0) {
			int width = dialogParams[0];
			int height = dialogParams[1] * dialogCloseTimer / 300;
			int areaHeight = screenHeight;
			int offset = dialogOffset() - GameScreen.getDefaultIndex() >> 1;
			drawFrame(graphics, screenWidth - width >> 1, offset + (areaHeight - height >> 1), width, height);
		}
		redrawAll = false;
	}

	/**
	 * Draws one border side inside a clip: a cap, then repeating studs and segments in three
	 * cycling colors, then the end cap outside the clip.
	 */
	private static final void drawBorderLine(Graphics graphics, int x, int y, int end, boolean horizontal) {
		int border = borderSize();
		int line = borderLine();
		int segment = border << 2;
		graphics.setColor(3303851);
		int cap = border << 1;
		if (horizontal) {
			graphics.setClip(x, y, end - x, border);
			graphics.fillRect(x, y, cap, border);
			x += cap;
		} else {
			graphics.setClip(x, y, border, end - y);
			graphics.fillRect(x, y, border, cap);
			y += cap;
		}
		int color = -1;
		int studSize = line * 3;
		while (true) {
			drawBorderStud(graphics, x, y, horizontal);
			if (horizontal ? (x += studSize) >= end : (y += studSize) >= end) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(3303851);
				if (horizontal) {
					graphics.fillRect(end, y, cap, border);
					return;
				}
				graphics.fillRect(x, end, border, cap);
				return;
			}
			if (++color == 0) {
				graphics.setColor(13666586);
			} else if (color == 1) {
				graphics.setColor(1800226);
			} else {
				graphics.setColor(8337178);
				color = -1;
			}
			if (horizontal) {
				graphics.fillRect(x, y, segment, border);
				x += segment;
				continue;
			}
			graphics.fillRect(x, y, border, segment);
			y += segment;
		}
	}

	/**
	 * Three bars of line width, the middle one in the light color.
	 */
	private static final void drawBorderStud(Graphics graphics, int x, int y, boolean horizontal) {
		int border = borderSize();
		int line = borderLine();
		int index = 3;
		while (--index >= 0) {
			graphics.setColor(3421235);
			if (index == 1) {
				graphics.setColor(16578523);
			}
			if (horizontal) {
				graphics.fillRect(x, y, line, border);
				x += line;
				continue;
			}
			graphics.fillRect(x, y, border, line);
			y += line;
		}
	}

	/**
	 * Each pass draws a 1-pixel outline one pixel further in, giving a border count pixels thick.
	 */
	private static final void drawRects(Graphics graphics, int x, int y, int width, int height, int count) {
		while (--count >= 0) {
			graphics.drawRect(x++, y++, width - 1, height - 1);
			width -= 2;
			height -= 2;
		}
	}

	/**
	 * Composes the frame in screenBuffer and copies it to the screen. While loading, only the
	 * progress bar is drawn.
	 */
	public static final void draw(Graphics graphics) {
		if (loadStep < 100) {
			DCTriangle.paint(graphics, true);
			Menu.drawProgressBar(graphics, loadStep, false);
			return;
		}
		Graphics buffer = screenBuffer.getGraphics();
		// With a dialog open the scene is redrawn only on redrawAll; otherwise screenBuffer keeps
		// the last scene behind the dialog.
		if (dialogProgress == 0 || redrawAll) {
			int viewY = vars[14];
			int viewX = vars[23];
			// The tile map's origin is shifted by vars[18] and vars[19] after a stage 45 rebuild,
			// so view coordinates are converted to map coordinates.
			int tileX = viewX - vars[18];
			int tileY = viewY + vars[19];
			if (tileBuffer != null) {
				drawTileBuffer(buffer, tileX, tileY);
			} else {
				// Without a tile buffer, visible tiles are drawn directly, with the coverage
				// rounded up a tile when the view is not tile-aligned.
				int offsetX = -(tileX % 23);
				int columns = screenWidth - offsetX;
				if (columns % 23 != 0) {
					columns += 23;
				}
				int offsetY = -(tileY % 23);
				int rows = screenHeight - offsetY;
				if (rows % 23 != 0) {
					rows += 23;
				}
				drawTiles(offsetX, offsetY, tileX / 23, tileY / 23, columns / 23, rows / 23, buffer);
			}
			flareVisible = false;
			// Stage 45 draws the sky as a staircase to the right of the climbing platforms. Strips
			// are 46 pixels tall and each is 23 pixels wider; when a platform's height is used up,
			// the width jumps by the steps left over.
			if (stage == 45) {
				int platform = vars[20];
				int platformLeft = platformX(platform) + (230 - screenWidth);
				int skyWidth = (screenWidth - 230) - (vars[23] - platformLeft);
				int edgeX = skyWidth - 46;
				int bottom = platformBottom(platform) - vars[14];
				int remaining = platformHeight(platform);
				int steps = 0;
				for (int skyY = bottom - 46; skyY > -46; skyY -= 46) {
					drawSky(buffer, skyY, skyWidth, 46, screenHeight);
					skyWidth += 23;
					steps++;
					remaining -= 46;
					if (remaining == 0) {
						platform++;
						if (platform < platformData.length) {
							remaining = platformHeight(platform);
							skyWidth += (3 - steps) * 23;
							steps = 0;
						} else {
							remaining = 46;
							skyWidth = screenWidth;
						}
					}
				}
				buffer.setClip(0, 0, screenWidth, screenHeight);
				int row = vars[20];
				int edgeY = bottom - edgeImages[0].getHeight();
				int edgeIndex = platformLeft / 23 - 2;
				do {
					// Edge images are drawn along each platform's bottom; the first is skipped
					// when the platform below is 138 pixels tall.
					if (row == 0 || platformHeight(row - 1) != 138) {
						buffer.drawImage(edgeImages[edgeIndex & 1], edgeX, edgeY, 20);
					}
					edgeIndex++;
					edgeX += 23;
					buffer.drawImage(edgeImages[edgeIndex & 1], edgeX, edgeY, 20);
					edgeIndex += 2;
					edgeX += 46;
				} while ((edgeY -= platformHeight(row++)) > -edgeImages[0].getHeight() && row < platformData.length);
			} else {
				// Other stages draw the sky only above the top platform, down to one tile below
				// it.
				int skyHeight = platformBottom(platformData.length - 1) - 23 - vars[14];
				if (skyHeight > 0) {
					drawSky(buffer, 0, screenWidth, Math.min(screenHeight, skyHeight), skyHeight);
					buffer.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			drawPlatforms(buffer);
			if (!hitEffect.finished) {
				hitEffect.draw(buffer, hitEffect.x - viewX, hitEffect.y - viewY);
			}
			if (!splashSprite.finished) {
				splashSprite.draw(buffer, splashSprite.x - viewX, splashSprite.y - viewY);
			}
			if (comboTime > 0) {
				int frames = comboSprites[1].getRange();
				comboSprites[1].setFrameIndex(Math.min(frames - 1, frames - comboTime * frames / 6000));
				playerToScreen();
				drawRotated(buffer, comboSprites[1], temp[0] - viewX, temp[1] - viewY, player.tilt);
				if (!comboSprites[2].finished) {
					comboSprites[2].draw(buffer, comboSprites[0].x - viewX, comboSprites[0].y - viewY);
				}
			}
			if (stage != 45) {
				drawWalls(buffer);
			}
			if (gameState == 0) {
				if (eventTypes[0]) {
					drawBirds(buffer);
				}
				if (eventTypes[1]) {
					drawLeaves(buffer);
				}
				if (comboTextTime > 0 && comboTextTime < 800 && comboCount > 1) {
					drawComboText(buffer, comboSprites[0].x - viewX, comboSprites[0].y - viewY);
				}
			}
			if (flareVisible) {
				// the flare shows only while the sun pixel is still uncovered
				screenBuffer.getRGB(temp, 0, 1, flareSprites[0].x, flareSprites[0].y, 1, 1);
				if (temp[0] == flareColor) {
					drawFlare(buffer, flareSprites[0].x, flareSprites[0].y);
				}
			}
			if (gameState == 0) {
				BitmapFont font = boldFont;
				// The start hint, and later event hints, blink 500 ms on and 500 ms off; hint
				// index 20 is not drawn.
				if (!started) {
					if (stateTime % 1000 >= 500) {
						drawLines(buffer, startHintLines, 0, screenHeight, font);
					}
				} else if (vars[6] > 0 && vars[5] != 20 && vars[6] % 1000 >= 500) {
					drawLines(buffer, eventHints[vars[5]], 0, screenHeight, font);
				}
			}
			if (gameState == 4) {
				drawResults(buffer);
			} else {
				playerToScreen();
				drawScoreBar(buffer, temp[0] - viewX, temp[1] - viewY);
			}
		}
		drawDialog(buffer);
		graphics.drawImage(screenBuffer, 0, 0, 20);
	}

	/**
	 * Centers the lines vertically in height; anchor 17 is Graphics.HCENTER | Graphics.TOP,
	 * centered on the screen middle.
	 */
	public static final void drawLines(Graphics graphics, String[] lines, int y, int height, BitmapFont font) {
		int count = lines.length;
		int lineHeight = font.getLineHeight();
		int top = y + (height - lineHeight * count >> 1);
		while (--count >= 0) {
			font.drawString(graphics, lines[count], screenWidth >> 1, top + count * lineHeight, 17);
		}
	}

	/**
	 * Result animation. From 1000 ms to the duration, the progress sprite fills to the rank's
	 * share of its frames (rank 3 of 36 frames stops at 18). Afterwards the rank sprite appears
	 * and the points rise 23 pixels every 2 seconds. The bar drains meanwhile, with scoreBarValue
	 * restored after drawing.
	 */
	private static final void drawResults(Graphics graphics) {
		int centerX = screenWidth >> 1;
		int centerY = screenHeight >> 1;
		resultSprites[3].draw(graphics, centerX, centerY);
		Sprite frame = resultSprites[0];
		frame.draw(graphics, centerX, centerY);
		int[] anchor = frame.getAnchor(0);
		int x = centerX + anchor[0];
		int y = centerY + anchor[1];
		int duration = resultDuration();
		int rank = resultRank();
		int maxFrame = rank * (resultSprites[4].getRange() / 6);
		int progressFrame = Math.max(Math.min((stateTime - 1000) * maxFrame / (duration - 1000), maxFrame), 0);
		resultSprites[4].setFrameIndex(progressFrame);
		resultSprites[4].draw(graphics, x, y);
		if (stateTime <= duration) {
			if (stateTime >= 1000) {
				resultSprites[1].draw(graphics, x, y);
			}
		} else {
			resultSprites[5 + rank].draw(graphics, x, y);
			resultSprites[2].draw(graphics, x, y);
			int elapsed = stateTime - duration;
			int points = score >> 7;
			// The null-graphics call measures the number so it can be centered on x.
			drawNumber(graphics, points, -1, x - (drawNumber(null, points, -1, 0, 0, 1) >> 1), y - 23 * elapsed / 2000,
					1);
		}
		int savedValue = scoreBarValue;
		scoreBarValue = Math.max(savedValue - stateTime * savedValue / (duration - 1000), 0);
		drawScoreBar(graphics, x, y);
		scoreBarValue = savedValue;
	}

	private static final void drawPlayer(Graphics graphics) {
		int viewX = vars[23];
		int viewY = vars[14];
		playerToScreen();
		int x = temp[0] - viewX;
		int y = temp[1] - viewY;
		if (landingTimer > 0) {
			// Right after landing, the player starts at the offset to the anchor and slides onto
			// it over 400 ms.
			x += jumpParams[5] * landingTimer / 400;
			y += jumpParams[6] * landingTimer / 400;
		}
		player.draw(graphics, x, y);
		// Crack overlays follow the tilt: one after the first fall, two after the second; stage 45
		// shows none.
		if (landingStats[3] > 0 && stage != 45) {
			crackSprite.setFrameIndex(0);
			drawRotated(graphics, crackSprite, x, y, player.tilt);
			if (landingStats[3] > 1) {
				crackSprite.setFrameIndex(1);
				drawRotated(graphics, crackSprite, x, y, player.tilt);
			}
		}
		if (!boostSprite.finished) {
			boostSprite.draw(graphics, x, y);
		}
		if (!bonusSprite.finished) {
			bonusSprite.draw(graphics, x, y - bonusSprite.progress * 23 / 500);
		}
	}

	// draws the line segments of the sprite's current frame rotated by angle
	private static final void drawRotated(Graphics graphics, Sprite sprite, int x, int y, int angle) {
		int sine = sin(angle) * 23 / 17;
		int cosine = cos(angle) * 23 / 17;
		short[] data = sprite.getFrameData();
		// Frame data begins with five shorts per entry of a table whose size is its first short,
		// then a line count. Each line takes eight shorts: two skipped, color high and low, then
		// x1, y1, x2, y2 relative to the origin.
		int offset = sprite.frameOffset + data[sprite.frameOffset] * 5;
		offset++;
		int count = data[offset];
		while (--count >= 0) {
			offset++;
			offset++;
			int high = data[offset] << 16;
			offset++;
			graphics.setColor(high | data[offset] & 0xffff);
			int originX = sprite.getOriginX();
			int originY = sprite.getOriginY();
			offset++;
			int x1 = data[offset] - originX;
			offset++;
			int y1 = data[offset] - originY;
			offset++;
			int x2 = data[offset] - originX;
			offset++;
			int y2 = data[offset] - originY;
			// Standard rotation, with the scaled sine and cosine carrying 10 fraction bits.
			graphics.drawLine((x1 * cosine - y1 * sine >> 10) + x, (y1 * cosine + x1 * sine >> 10) + y,
					(x2 * cosine - y2 * sine >> 10) + x, (y2 * cosine + x2 * sine >> 10) + y);
		}
	}

	/**
	 * Center x of a platform's swing. Stage 45 platforms sit 69 pixels (3 tiles) apart, and type 3
	 * platforms ahead use a shifted center matching their smaller amplitude.
	 */
	private static final int platformCenterX(int index) {
		if (stage == 45) {
			int base = (mapWidth - 13 - 12) * 23 + index * 69;
			if (index > currentPlatform && platforms[index].type == 3) {
				return base + 161 - 57;
			}
			return base + 230 - 92;
		}
		return mapWidth * 23 >> 1;
	}

	/**
	 * Draws visible platforms from the highest down, so lower ones overlap upper ones. Each row
	 * gets its decorations first. The standing player is drawn behind platforms of types 0 to 2
	 * and in front of types 3 and 4; a flying player is drawn last over everything.
	 */
	private static final void drawPlatforms(Graphics graphics) {
		findVisiblePlatforms();
		int viewY = vars[14];
		int viewX = vars[23];
		int rowY = lastVisibleY - viewY;
		boolean standing = player.state == 0;
		int glints = 0;
		int index = lastVisible;
		while (index >= firstVisible) {
			int phase = index << 8;
			Sprite[] rowDecorations = decorations[platformData[index][0]];
			int rowX = platformX(index);
			int count = rowDecorations.length;
			while (--count >= 0) {
				Sprite decoration = rowDecorations[count];
				int x = rowX + decoration.x - viewX;
				int y = decoration.y + rowY;
				if (decoration.isVisible(graphics, x, y)) {
					// Each decoration gets its own animation phase, 256 apart, so repeated items
					// do not move in step.
					decoration.drawWithPhase(graphics, x, y, phase);
					int[] anchor = decoration.getAnchor(0);
					if (anchor != null) {
						int pointX = x + anchor[0];
						int pointY = y + anchor[1];
						glintX[glints] = pointX;
						glintY[glints] = pointY;
						// The pixel at each on-screen anchor is sampled right after drawing; later
						// drawing over it removes the glint.
						if (pointY >= 0 && pointY < screenHeight && pointX >= 0 && pointX < screenWidth) {
							screenBuffer.getRGB(glintColors, glints++, 1, pointX, pointY, 1, 1);
						}
						glints = Math.min(glints, 64);
					}
				}
				phase += 256;
			}
			Sprite platform = platforms[index];
			int type = platform.type;
			if (type == 2) {
				drawSwing(graphics, platform, true);
			}
			boolean inFront = !(type != 3 && type != 4);
			if (standing && index == currentPlatform && !inFront) {
				drawPlayer(graphics);
			}
			int nextRowY = rowY + platformHeight(index);
			platformPosition(platform);
			if (type == 2) {
				temp[1] = nextRowY - 9;
			} else {
				temp[1] -= viewY;
			}
			baseSprites[type == 3 ? 1 : 0].draw(graphics, temp[0] - viewX, temp[1]);
			if (type == 2) {
				drawSwing(graphics, platform, false);
			} else {
				int x = platform.x - viewX;
				int y = platform.y - viewY;
				// Occupied platforms of types 0 and 1 draw a direction-dependent part behind them
				// and show the frame matching the player's tilt.
				if (platform.state == 1 && (type == 0 || type == 1)) {
					int part = 1;
					if (type == 0) {
						if (platform.direction < 0) {
							part = 0;
						}
					} else {
						part = 3;
						if (platform.direction < 0) {
							part = 2;
						}
					}
					if (platformParts[part].isVisible(graphics, x, y)) {
						platformParts[part].draw(graphics, x, y);
					}
					platform.setFrameIndex(scaleByTilt(platform.getRange()));
				}
				if (platform.isVisible(graphics, x, y)) {
					platform.draw(graphics, x, y);
				}
			}
			if (index == currentPlatform && standing && inFront) {
				drawPlayer(graphics);
			}
			Sprite marker = null;
			// Platform 1 and the last platform show marker part 8 unless occupied; other bonus
			// platforms show the boost icon while the player is not on them.
			if (index != 1 && index != platformData.length - 1 || index == currentPlatform) {
				if (platformData[index][4] == 1 && !isStanding(index)) {
					marker = hudSprites[4];
				}
			} else {
				marker = platformParts[8];
			}
			if (marker != null) {
				platformPosition(platform);
				int[] anchor = platform.getAnchor(0);
				marker.draw(graphics, temp[0] + anchor[0] - viewX, temp[1] + anchor[1] - viewY - 23);
			}
			int drawn = index;
			index = drawn - 1;
			rowY += platformHeight(drawn);
		}
		if (!standing) {
			drawPlayer(graphics);
		}
		// glints are drawn only where the decoration pixel was not painted over
		int phase = 0;
		int glint = glints;
		while (--glint >= 0) {
			screenBuffer.getRGB(temp, 0, 1, glintX[glint], glintY[glint], 1, 1);
			if (glintColors[glint] != temp[0]) {
				glintColors[glint] = 0;
			}
		}
		int visible = glints;
		while (--visible >= 0) {
			if (glintColors[visible] != 0) {
				// Each remaining glint gets its own phase offset.
				platformParts[9].drawWithPhase(graphics, glintX[visible], glintY[visible], phase);
				phase += 256;
			}
		}
	}

	/**
	 * Repeats image from the top-left until the rectangle is covered; the final row and column may
	 * spill past it.
	 */
	public static final void tileImage(Graphics graphics, Image image, int x, int y, int width, int height) {
		int right = width + x;
		int imageWidth = image.getWidth();
		int bottom = height + y;
		for (; y < bottom; y += image.getHeight()) {
			for (int column = x; column < right; column += imageWidth) {
				graphics.drawImage(image, column, y, 20);
			}
		}
	}

	/**
	 * Draws the side walls 253 pixels apart around the screen center, starting at the top of the
	 * stack; below that top they scroll twice as fast as the view. Screen margins outside the
	 * walls are filled with the wall tile, rounded up to whole tiles.
	 */
	private static final void drawWalls(Graphics graphics) {
		int top = platformBottom(platformData.length - 1);
		int wallHeight = wallSprites[0].getHeight();
		int leftX = screenWidth - 253 >> 1;
		int rightX = leftX + 253;
		int viewY = vars[14];
		if (viewY > top) {
			viewY = top + (viewY - top << 1);
		}
		int startY = top - viewY;
		int tileTop = startY;
		int y = startY;
		if (startY < 0) {
			// Starts at the first wall repeat that reaches into the screen instead of drawing from
			// far above it.
			y += -y / wallHeight * wallHeight;
		}
		for (; y < screenHeight; y += wallHeight) {
			wallSprites[0].draw(graphics, leftX, y);
			wallSprites[1].draw(graphics, rightX, y);
		}
		if (leftX > 0 || rightX < screenWidth - 1) {
			int margin = Math.max(leftX, screenWidth - 1 - rightX);
			int tiledMargin = margin / 23 * 23;
			if (tiledMargin != margin) {
				tiledMargin += 23;
			}
			int tileY = tileTop;
			if (tileTop < 0) {
				tileY += -tileY / 23 * 23;
			}
			int remaining = screenHeight - tileY;
			int tiledHeight = remaining / 23 * 23;
			if (tiledHeight != remaining) {
				tiledHeight += 23;
			}
			Image image = wallTiles[vars[3]];
			tileImage(graphics, image, leftX - tiledMargin, tileY, tiledMargin, tiledHeight);
			tileImage(graphics, image, rightX, tileY, tiledMargin, tiledHeight);
		}
	}

	/**
	 * Resets the bar and the 32 free particle slots and loads the particle and HUD sprites. Stage
	 * 45 has no bar background or fill, and the boost icon exists only when boosts are available.
	 */
	private static final void initParticles() {
		scoreBarValue = 0;
		particleProgress = new short[32];
		particleWobble = new byte[32];
		particleType = new byte[32];
		particleValue = new int[32];
		int index = 32;
		while (--index >= 0) {
			particleProgress[index] = -32768;
		}
		particleSprites = new Sprite[] { loadCachedSprite(393251), loadCachedSprite(393256),
				loadCachedSprite(393250) };
		boolean normalStage = stage != 45;
		hudSprites = new Sprite[] { loadCachedSpriteSet(new int[] { 393238, 393275 }),
				normalStage ? loadCachedSprite(393243) : null, normalStage ? loadCachedSprite(393249) : null,
				loadCachedSprite(393254), boostAvailable() ? loadCachedSprite(524407) : null };
	}

	/**
	 * Builds the tile table: set s supplies indices s * 5 onward, matching the tile base that
	 * buildTileMap adds to each row-map byte. Index 2 holds the wall tile unless a set overwrites
	 * it.
	 */
	private static final void initTiles() {
		tiles = new Image[81];
		tiles[2] = wallTiles[vars[3]];
		for (int set = 0; set < 16; set++) {
			if (usedTileSets[set]) {
				int target = set * 5;
				int source = 0;
				while (source < tileSetImages[set].length) {
					tiles[target++] = tileSetImages[set][source++];
				}
			}
		}
		usedTileSets = null;
	}

	/**
	 * A swing is drawn in two passes. The back pass draws the seat, the two ropes from hanger
	 * anchors 1 and 2 to seat anchors 2 and 3, and the hanger chosen by state and direction. The
	 * front pass draws the platform at the seat.
	 */
	private static final void drawSwing(Graphics graphics, Sprite platform, boolean back) {
		int viewX = vars[23];
		int viewY = vars[14];
		tiltedPosition(platform);
		int seatX = temp[0] - viewX;
		int seatY = temp[1] - viewY;
		if (back) {
			int x = platform.x - viewX;
			int y = platform.y - viewY;
			Sprite hanger = platformParts[6];
			if (platform.state == 1) {
				hanger = platformParts[4];
				if (platform.direction > 0) {
					hanger = platformParts[5];
				}
			}
			int[] secondHook = hanger.getAnchor(2);
			int secondHookX = x + secondHook[0];
			int secondHookY = y + secondHook[1];
			int[] firstHook = hanger.getAnchor(1);
			int firstHookX = x + firstHook[0];
			int firstHookY = y + firstHook[1];
			Sprite seat = platformParts[7];
			if (seat.isVisible(graphics, seatX, seatY)) {
				seat.draw(graphics, seatX, seatY);
			}
			int[] firstSeatPoint = seat.getAnchor(2);
			int firstSeatX = seatX + firstSeatPoint[0];
			int firstSeatY = seatY + firstSeatPoint[1];
			int[] secondSeatPoint = seat.getAnchor(3);
			int secondSeatX = seatX + secondSeatPoint[0];
			int secondSeatY = seatY + secondSeatPoint[1];
			drawRope(firstHookX, firstHookY, firstSeatX, firstSeatY, graphics);
			drawRope(secondHookX, secondHookY, secondSeatX, secondSeatY, graphics);
			if (hanger.isVisible(graphics, x, y)) {
				hanger.draw(graphics, x, y);
			}
		} else if (platform.isVisible(graphics, seatX, seatY)) {
			platform.draw(graphics, seatX, seatY);
		}
	}

	/**
	 * A dark line plus screenWidth / 176 colored lines, each one pixel further right.
	 */
	private static final void drawRope(int x1, int y1, int x2, int y2, Graphics graphics) {
		int thickness = screenWidth / 176;
		int fromX = x1 - (thickness >> 1);
		int toX = x2 - (thickness >> 1);
		graphics.setColor(0);
		graphics.drawLine(fromX, y1, toX, y2);
		graphics.setColor(4465152);
		while (--thickness >= 0) {
			fromX++;
			toX++;
			graphics.drawLine(fromX, y1, toX, y2);
		}
	}

	public static final void showDialog(Sprite icon, int textId, String[] args, int type) {
		showDialogWithTitle(icon, -1, textId, args, type);
	}

	/**
	 * Opens a dialog unless one is already open. It stacks an optional icon row, an optional title
	 * and the body text, filling args into placeholders. The size is 90 percent of the width and
	 * 80 percent of the height minus the space reserved below, rounded to the border pattern. Type
	 * 2 and type 1 pick indicator animations 0 and 1; other types pick one at random.
	 */
	public static final void showDialogWithTitle(Sprite icon, int titleId, int textId, String[] args, int type) {
		if (dialogProgress != 0) {
			return;
		}
		dialogCloseTimer = 0;
		DCTriangle.clearKeys();
		dialog = new Menu();
		dialog.setLayout(2, 3, 3);
		dialog.setFont(smallFont);
		dialogArgs = args;
		int row = 0;
		dialogIcon = icon;
		if (dialogIcon != null) {
			row++;
			dialog.addButton(0, 1, "\\n", icon, -1);
		}
		dialogParams[2] = titleId;
		if (titleId != -1) {
			dialog.addEntry(row++, 1, GameScreen.loadString(titleId), (Image[]) null, -1);
		}
		dialogParams[3] = textId;
		if (textId != -1) {
			String text = GameScreen.loadString(textId);
			if (args != null) {
				text = GameScreen.fillPlaceholders(text, args);
			}
			dialog.addEntry(row, 1, text, (Image[]) null, -1);
		}
		dialogParams[4] = type;
		int border = borderSize();
		int line = borderLine();
		dialogParams[0] = alignDialogSize(screenWidth * 90 / 100);
		int reserved = GameScreen.getDefaultIndex() + dialogOffset();
		dialogParams[1] = alignDialogSize(screenHeight * 80 / 100 - reserved);
		int padding = border + (line << 1) << 1;
		dialog.setSize(dialogParams[0] - padding, dialogParams[1] - padding);
		// Progress starts at 1, so update begins animating the dialog and pauses the game.
		dialogProgress = Math.max(1, dialogProgress);
		dialog.layout();
		redrawAll = true;
		if (type == 2) {
			dialogIndicator.setAnimation(0, false);
		} else if (type == 1) {
			dialogIndicator.setAnimation(1, false);
		} else {
			dialogIndicator.setAnimation(random(2), false);
		}
		setDialogSound(-1);
		GameScreen.clearResourceCache();
		DCTriangle.resetFrameTimer();
	}

	public static final void setDialogSound(int sound) {
		dialogParams[5] = sound;
	}

	/**
	 * Space reserved below the dialog: the indicator height minus a menu arrow height and 4
	 * pixels.
	 */
	private static final int dialogOffset() {
		return dialogIndicator.getHeight() - Menu.arrowSprites[0].getHeight() - 4;
	}

	// rounds a size so the border pattern repeats a whole number of times
	private static final int alignDialogSize(int size) {
		int border = borderSize();
		int line = borderLine();
		int margin = (border << 2) + line * 3;
		int step = (border << 2) + line * 3;
		return ((size - line * 3) - margin) / step * step + margin + (line << 1);
	}

	/**
	 * Clears the dialog and starts the 300 ms collapse; a full redraw restores the scene behind
	 * it.
	 */
	public static final void closeDialog() {
		dialogProgress = 0;
		dialog = null;
		dialogArgs = null;
		dialogCloseTimer = 300;
		dialogIcon = null;
		setDialogSound(-1);
		redrawAll = true;
	}

	/**
	 * One pixel per 88 of the shorter screen side, at least 1; 176 by 208 gives 2. borderLine uses
	 * 176 and gives 1 there.
	 */
	private static int borderSize() {
		return Math.max(Math.min(screenHeight, screenWidth) / 88, 1);
	}

	private static final int borderLine() {
		return Math.max(Math.min(screenHeight, screenWidth) / 176, 1);
	}

	/**
	 * Cuts a tile set into 23 by 23 images, either by drawing the sheet image at offsets or by
	 * copying rows of raw indexed pixels and encoding each tile as PNG with its palette. The raw
	 * data starts with width and height as big-endian shorts before a 12-byte header end.
	 */
	private static final void loadTileSet(int set) {
		int tile = 0;
		int[] ids = { 458776, 458778, 458762, 458764, 458766, 458768, 458770, 458772, 458774, 458782, 458783, 458784,
				458785, 458786, 458787, 458788 };
		int id = ids[set];
		if (tileSetImages == null) {
			tileSetImages = new Image[16][];
		}
		if (!Sprite.rawImages) {
			tileSheets = new Image[16];
			Image image = Sprite.loadImage(id);
			tileSheets[set] = image;
			tileSetImages[set] = new Image[image.getWidth() / 23 * (image.getHeight() / 23)];
			for (int y = 0; y < image.getHeight(); y += 23) {
				for (int x = 0; x < image.getWidth(); x += 23) {
					tileSetImages[set][tile] = Image.createImage(23, 23);
					tileSetImages[set][tile].getGraphics().drawImage(image, -x, -y, 20);
					tile++;
				}
			}
		} else {
			byte[] header = GameScreen.loadResource(id);
			// Header bytes 1 to 4 hold the big-endian id of the pixel resource, and byte 5 selects
			// the palette.
			int dataId = header[1] << 24 | header[2] << 16 | header[3] << 8 | header[4] & 0xff;
			int[] palette = Sprite.palettes[header[5] & 0x7ff];
			byte[] pixels = GameScreen.loadResource(dataId);
			int width = pixels[0] << 8 | pixels[1] & 0xff;
			int height = pixels[2] << 8 | pixels[3] & 0xff;
			tileSetImages[set] = new Image[width / 23 * (height / 23)];
			byte[] tilePixels = new byte[529];
			for (int y = 0; y < height; y += 23) {
				for (int x = 0; x < width; x += 23) {
					int line = 23;
					while (--line >= 0) {
						// Copies 23 pixels of each of the 23 tile lines into a 529-byte tile,
						// skipping the 12-byte header of the pixel data.
						System.arraycopy(pixels, 12 + (y + line) * width + x, tilePixels, line * 23, 23);
					}
					byte[] png = Sprite.encodePng(palette, tilePixels, 23, 23, -1, 0, 0, 1);
					tileSetImages[set][tile] = Image.createImage(png, 0, png.length);
					tile++;
				}
			}
		}
	}

	/**
	 * Advances each non-null sprite; null entries stand for sprites a stage does not use.
	 */
	public static final void updateAll(Sprite[] list, int delta) {
		int index = list.length;
		while (--index >= 0) {
			if (list[index] != null) {
				list[index].update(delta);
			}
		}
	}

	/**
	 * Handles keys once loading is done: type 0 is a press and type 3 a soft key. Select (key 5 or
	 * soft key 0) jumps, or opens and acknowledges dialogs; back (soft key 2) opens the pause
	 * menu. In states 1, 3 and 7 the closed dialog decides between restarting, leaving and showing
	 * results.
	 */
	public static final void keyEvent(int key, int type) {
		if (loadStep >= 100) {
			int keyCode = GameScreen.mapKeyCode(key);
			boolean select = type == 0 && keyCode == Canvas.KEY_NUM5;
			boolean back = false;
			if (type == 3) {
				int softKey = GameScreen.getPriority(key);
				select |= softKey == 0;
				back = softKey == 2;
			}
			if (dialogProgress != 0) {
				if (dialogProgress == 500) {
					dialog.handleKey(key, type);
					if (select || back) {
						PuzzleGame.nextPendingHint();
						closeDialog();
						if (gameState == 7) {
							showResults();
							return;
						}
						if (gameState == 1) {
							if (select) {
								restart();
								return;
							}
							DCTriangle.transitionTo(3);
							return;
						}
						if (gameState == 3) {
							if (back) {
								PuzzleGame.gameMode = 4;
								PuzzleGame.resetState();
								DCTriangle.playerMode = 1;
								return;
							}
							restart();
							return;
						}
						updateSoftKeys();
						return;
					}
				} else if (select) {
					updateDialog(500);
					return;
				}
			} else if (gameState == 0) {
				if (select) {
					// On the last platform, select pushes it along by 65535 ms so it slides off
					// and the stage finishes.
					if (currentPlatform == platformData.length - 1) {
						updatePlatforms(65535);
						return;
					}
					tryJump();
					return;
				}
				if (back) {
					DCTriangle.openPauseMenu();
					return;
				}
				// With the secret unlocked: in normal stages, star and pound finish with a full or
				// half bar. In stage 45, star skips up to 10 platforms, firing their events, and
				// pound adds 100 points.
				if (DCTriangle.secretUnlocked && type == 0) {
					if (stage != 45) {
						if (keyCode == Canvas.KEY_STAR) {
							scoreBarValue = maxScores[stage];
						} else {
							if (keyCode != Canvas.KEY_POUND) {
								return;
							}
							scoreBarValue = maxScores[stage] >> 1;
						}
						score = scoreBarValue;
						vars[7] = Math.max(vars[7], 1);
						finishStage();
						return;
					}
					if (keyCode == Canvas.KEY_STAR) {
						int last = Math.min(platformData.length - 1, currentPlatform + 10);
						for (int platform = currentPlatform; platform < last; platform++) {
							currentPlatform++;
							checkEvent();
							advanceTileMap();
						}
						vars[20] = currentPlatform;
						redrawAll = true;
						scrollTo(currentPlatform, currentPlatform);
						return;
					}
					if (keyCode == Canvas.KEY_POUND) {
						score += 12800;
						return;
					}
				}
			} else if (gameState == 5) {
				if (select) {
					// Select during the intro pan jumps the scroll to its end, which also ends
					// state 5.
					updateScroll(16777215);
					return;
				}
			} else if (gameState == 4 && select) {
				exitToResults();
			}
		}
	}

	/**
	 * Draws the combo count as scaled rectangles from the digit frames and returns its width; with
	 * null graphics it only measures. The first glyph is frame 10 in place of the leading digit,
	 * so 7 draws frame 10 then 7. Scale shrinks from 1385/256 to 0 over 800 ms, and the color
	 * fades from white to yellow.
	 */
	private static final int drawComboText(Graphics graphics, int x, int y) {
		int width = 0;
		Sprite digits = comboSprites[0];
		int divisor = 10;
		int value = Math.min(comboCount, 99);
		if (value >= 10) {
			divisor = 100;
		}
		int scale = 1385 - comboTextTime * 1385 / 800;
		if (graphics != null) {
			int remaining = 800 - comboTextTime;
			int red = 255 * comboTextTime + 255 * remaining;
			int green = 255 * comboTextTime + 255 * remaining;
			int blue = 0 * comboTextTime + 255 * remaining;
			graphics.setColor(red / 800 << 16 | green / 800 << 8 | blue / 800);
			x -= drawComboText(null, 0, 0) >> 1;
			y -= digits.getHeight() * scale >> 8 >> 1;
		}
		boolean prefix = true;
		do {
			int glyphWidth = 0;
			int digit = value / divisor;
			value -= digit * divisor;
			if (prefix) {
				digit = 10;
				prefix = false;
			}
			digits.setFrameIndex(digit);
			short[] data = digits.getFrameData();
			// Each rectangle record takes eight shorts, of which only the last four (x, y, width,
			// height) are read.
			int top = y - digits.getOriginY();
			int offset = digits.frameOffset + data[digits.frameOffset] * 5;
			offset++;
			int count = data[offset];
			while (--count >= 0) {
				offset += 3;
				offset++;
				short left = data[offset];
				offset++;
				short rectTop = data[offset];
				offset++;
				int right = (left + data[offset]) * scale >> 8;
				offset++;
				int bottom = (rectTop + data[offset]) * scale >> 8;
				int scaledLeft = left * scale >> 8;
				glyphWidth = Math.max(glyphWidth, right);
				if (graphics != null) {
					int scaledTop = rectTop * scale >> 8;
					graphics.fillRect(x + scaledLeft, top + scaledTop, right - scaledLeft, bottom - scaledTop);
				}
			}
			int advance = glyphWidth + (scale >> 8);
			x += advance;
			width += advance;
		} while ((divisor /= 10) > 0);
		return width - (scale >> 13);
	}

	/**
	 * Leaves the stage for the results unless a hint must be shown first. The rank is packed into
	 * bits 4 and up of selectedTileType, and the score is stored in displayed points, capped at
	 * 32767.
	 */
	private static final void exitToResults() {
		if (stage != 45 && PuzzleGame.queueHint(4)) {
			showDialog(null, 49, null, 2);
			return;
		}
		PuzzleGame.selectedTileType |= resultRank() << 4;
		score = Math.min(score >> 7, 32767);
		PuzzleGame.selectedValue = score;
		PuzzleGame.gameMode = 10;
		PuzzleGame.saveLoaded = true;
		PuzzleGame.savedSetting = vars[9];
		PuzzleGame.popupTicks = 0;
		PuzzleGame.resetState();
		DCTriangle.playerMode = 1;
	}

	public static final void releaseBuffers() {
		tileBuffer = null;
		screenBuffer = null;
	}

	/**
	 * A load interrupted by a pause restarts from step 0; a finished stage rebuilds its buffers
	 * and redraws.
	 */
	public static final void resume() {
		if (loadStep < 100) {
			loadStep = 0;
			return;
		}
		DCTriangle.playMusic(65554, -1);
		createBuffers(false);
		update(0);
		updateSoftKeys();
	}

	/**
	 * A random start of up to 2 seconds keeps idle platforms from animating in step.
	 */
	private static final void restartIdle(Sprite platform) {
		platform.state = 0;
		updatePlatformAnimation(platform);
		platform.update(random(2000));
	}

	/**
	 * Stores a placeholder holding only type and position; loadDecorations later replaces it with
	 * a loaded sprite. The list is grown by one on each add.
	 */
	private static final void addDecoration(int type, int x, int y, int row) {
		Sprite decoration = new Sprite();
		decoration.type = type;
		decoration.x = x;
		decoration.y = y;
		int length = decorations[row].length;
		Sprite[] list = new Sprite[length + 1];
		System.arraycopy(decorations[row], 0, list, 0, length);
		list[length] = decoration;
		decorations[row] = list;
	}

	private static final void loadDecorations() {
		int[] ids = { -1, 655451, 655437, 655445, 655449, 655447, 655461, 655463, 655465, 655453, 655460, 655469,
				655467, 720914, 720916, 720918 };
		// Rows freed by loadStage are null and skipped. Type 0 has no id because type 0 records
		// are read as stage data, not as decorations.
		int row = decorations.length;
		while (--row >= 0) {
			if (decorations[row] != null) {
				int index = decorations[row].length;
				while (--index >= 0) {
					Sprite placeholder = decorations[row][index];
					int type = placeholder.type;
					int x = placeholder.x;
					int y = placeholder.y;
					Sprite decoration = loadCachedSprite(ids[type]);
					decoration.type = type;
					decoration.x = x;
					decoration.y = y;
					decorations[row][index] = decoration;
				}
			}
		}
	}

	/**
	 * Linear congruential step. The low 16 bits scale range, so the result is 0 to range - 1;
	 * range 10 with low bits 32768 gives 5.
	 */
	public static final int random(int range) {
		randomSeed = -1644122275 * randomSeed - 1644122275;
		return range * (randomSeed & 0xffff) >>> 16;
	}

	/**
	 * Overlap is strict: rectangles that only touch along an edge do not intersect.
	 */
	private static final boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
			int height2) {
		if (y1 + height1 > y2 && y1 < y2 + height2 && x1 + width1 > x2 && x1 < x2 + width2) {
			return true;
		}
		return false;
	}

	/**
	 * At 500 the menu and indicator animate and the indicator moves to its looping animation. The
	 * first frame at 500 plays the dialog sound and refreshes commands.
	 */
	public static final void updateDialog(int delta) {
		int previous = dialogProgress;
		dialogProgress = Math.min(previous + delta, 500);
		if (dialogProgress == 500) {
			dialog.update(delta);
			dialogIndicator.update(delta);
			if (dialogIndicator.finished) {
				dialogIndicator.setAnimation(2, true);
			}
			if (previous < 500) {
				playDialogSound();
				if (DCTriangle.playerMode == 1) {
					PuzzleGame.updateCommands();
					return;
				}
				updateSoftKeys();
			}
		}
	}

	/**
	 * Reports whether a dialog sound is set, playing it only when the dialog is fully open.
	 */
	public static final boolean playDialogSound() {
		if (dialogParams[5] != -1) {
			if (dialogProgress == 500) {
				DCTriangle.playMusic(-1, 1);
				DCTriangle.playMusic(dialogParams[5], 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the jump count, combo and spin, and snaps the player to the current platform.
	 */
	private static final void resetJump() {
		comboTextTime = 800;
		vars[8] = 0;
		endCombo();
		setSpin(0, false);
		updatePlayer(0);
	}

	private static final boolean isStanding(int index) {
		if (index == currentPlatform && player.state == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the stage pack. Byte 0 is the row count and bytes 1 to 4 a big-endian skip length.
	 * For each row come its dimensions and tiles, then records: type 0 holds stage settings,
	 * platforms and events, and other types place decorations. Every row's settings feed
	 * maxScores, but platforms and events are kept only for the selected stage and difficulty.
	 */
	public static final void loadStage(byte[] data, int stageIndex) {
		stage = stageIndex;
		vars = new int[26];
		int rowCount = data[0];
		rowMaps = new byte[rowCount][];
		decorations = new Sprite[rowCount][0];
		usedTileSets = new boolean[16];
		boolean[] usedRows = new boolean[rowCount];
		if (maxScores == null) {
			maxScores = new int[rowCount];
		}
		// Jumps past the leading block whose length bytes 1 to 4 give, plus the four length bytes.
		int offset = 1 + (data[4] & 0xff | (data[3] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 24);
		offset += 4;
		for (int row = 0; row < rowCount; row++) {
			int size = data[offset++] * data[offset++];
			rowMaps[row] = new byte[size];
			for (int index = 0; index < size; index++) {
				rowMaps[row][index] = data[offset++];
			}
			boolean current = row == stage;
			int tileSet = row - 38 + 2;
			if (row == 45) {
				tileSet = 1;
			}
			int count = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
			while (--count >= 0) {
				byte type = data[offset++];
				switch (type) {
				case 0: {
					temp[0] = data[offset++];
					temp[1] = data[offset++];
					temp[2] = data[offset++];
					// One of three per-difficulty spin limits, in degrees, is kept; 45 degrees
					// becomes (45 << 8) / 360 = 32.
					temp[0] = temp[PuzzleGame.currentStage];
					int scorePercent = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
					int bonusPercent = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
					temp[1] = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
					if (current) {
						vars[2] = (temp[0] << 8) / 360;
						vars[0] = scorePercent;
						vars[1] = bonusPercent;
						vars[25] = temp[1] * 1000;
						vars[3] = 2;
						if (tileSet != 2 && tileSet != 5) {
							if (tileSet == 3 || tileSet == 7 || tileSet == 8) {
								vars[3] = 1;
							}
						} else {
							vars[3] = 0;
						}
					}
					byte platformCount = data[offset++];
					// The maximum assumes a perfect landing worth 3 points (384 in fixed point) on
					// every platform; 20 platforms at 100 and 100 percent give 7680, which is 60
					// displayed.
					maxScores[row] = platformCount * 384 * scorePercent / 100 * bonusPercent / 100;
					if (current) {
						platformData = new byte[platformCount][5];
					}
					for (int index = 0; index < platformCount; index++) {
						byte map = data[offset++];
						byte kind = data[offset++];
						byte angle = data[offset++];
						boolean mirrored = data[offset++] != 0;
						if (current) {
							int set = tileSet;
							if (stage != 45) {
								// In normal stages the top five platforms use a tile set 7 further
								// on, and the top one uses set 0.
								if (index >= platformCount - 5) {
									set += 7;
								}
								if (index == platformCount - 1) {
									set = 0;
								}
							}
							usedTileSets[set] = true;
							usedRows[map] = true;
							platformData[index][1] = (byte) set;
							platformData[index][0] = map;
							platformData[index][2] = kind;
							// The stored phase is offset a quarter turn; a mirrored platform has
							// its phase reflected about the nearest peak, as in reversePlatform.
							int phase = (angle & 0x7f) + 64;
							if (mirrored) {
								int low = phase & 0x3f;
								if (phase < 128) {
									phase -= (low << 1) + 1;
								} else {
									phase += (63 - low << 1) + 1;
								}
							}
							platformData[index][3] = (byte) phase;
						}
					}
					for (int difficulty = 0; difficulty < 3; difficulty++) {
						byte eventCount = data[offset++];
						boolean selected = difficulty == PuzzleGame.currentStage;
						// Stage 45 always uses the first event list; other stages use the list of
						// the current difficulty.
						if (stage == 45) {
							selected = difficulty == 0;
						}
						if (selected) {
							selected = current;
							if (current) {
								events = new byte[eventCount][6];
							}
						}
						for (int event = 0; event < eventCount; event++) {
							int field = 0;
							while (field < 6) {
								temp[field++] = data[offset++];
							}
							if (selected) {
								eventTypes[temp[0]] = true;
								for (int copy = 0; copy < 6; copy++) {
									events[event][copy] = (byte) temp[copy];
								}
							}
						}
					}
					continue;
				}
				default:
					// Decoration coordinates are tile cells, stored as their center pixel (cell *
					// 23 + 11).
					addDecoration(type, data[offset++] * 23 + 11, data[offset++] * 23 + 11, row);
					continue;
				}
			}
		}
		// Row maps and decorations not used by the stage's platforms are freed.
		while (--rowCount >= 0) {
			if (!usedRows[rowCount]) {
				rowMaps[rowCount] = null;
				decorations[rowCount] = null;
			}
		}
		if (stage != 45) {
			collectedTypes = new byte[platformData.length - 1];
		}
		tileColumns = stage == 45 ? 13 : 11;
	}

	/**
	 * Builds one cached sprite per platform. Kind 10 or more marks a bonus platform and uses the
	 * sprite of kind - 10. All but the last platform start at their stored phase.
	 */
	private static final void createPlatforms() {
		int index = platformData.length;
		platforms = new Sprite[index];
		while (--index >= 0) {
			int type = platformData[index][2];
			if (type >= 10) {
				type -= 10;
				platformData[index][4] = 1;
			}
			platforms[index] = loadCachedSpriteSet(platformSpriteIds[type]);
			platforms[index].type = type;
			if (index < platformData.length - 1) {
				platforms[index].progress = platformData[index][3] * 3200;
			}
			restartIdle(platforms[index]);
		}
	}

	/**
	 * Stage 45 only: every fourth call rebuilds the tile map from platform vars[11]. The map
	 * origin moves to the current platform (69 pixels right per platform and up by the heights
	 * below), so the map stays small.
	 */
	private static final void advanceTileMap() {
		if (stage == 45) {
			vars[11]++;
			if (vars[11] % 4 == 0) {
				vars[18] = currentPlatform * 3 * 23;
				vars[19] = 0;
				int index = currentPlatform;
				while (--index >= 0) {
					vars[19] += platformHeight(index);
				}
				buildTileMap();
				redrawAll = true;
			}
		}
	}

	public static final int sin(int angle) {
		return sineTable[angle & 0xff];
	}

	/**
	 * The low 8 bits interpolate linearly between table entries; 0x0180 is halfway between sin(1)
	 * and sin(2).
	 */
	public static final int sinInterpolated(int angle) {
		int fraction = angle & 0xff;
		int index = angle >> 8;
		return sin(index + 1) * fraction + sin(index) * (256 - fraction) >> 8;
	}

	public static final int cos(int angle) {
		// A quarter turn (64 entries) ahead of sin.
		return sineTable[angle + 64 & 0xff];
	}

	public static final Sprite loadSprite(int id, boolean cached) {
		if (cached) {
			return loadCachedSprite(id);
		}
		return loadRawSprite(id);
	}

	public static final Sprite loadCachedSprite(int id) {
		return loadCachedSpriteSet(new int[] { id });
	}

	/**
	 * Builds one sprite from several frame sets. Each id's data is loaded once through frameCache,
	 * and -1 leaves that set null. The sprite is recorded for release by unload.
	 */
	public static final Sprite loadCachedSpriteSet(int[] ids) {
		short[][] frames = new short[ids.length][];
		for (int index = 0; index < frames.length; index++) {
			if (ids[index] != -1) {
				Integer key = new Integer(ids[index]);
				frames[index] = (short[]) frameCache.get(key);
				if (frames[index] == null) {
					frames[index] = Sprite.loadFrameData(ids[index]);
					frameCache.put(key, frames[index]);
				}
			}
		}
		Sprite sprite = new Sprite(frames, true);
		createdSprites.addElement(sprite);
		return sprite;
	}

	/**
	 * Loads without the cache and is not recorded, so unload leaves these sprites alone.
	 */
	public static final Sprite loadRawSprite(int id) {
		return new Sprite(Sprite.loadFrameDataSet(new int[] { id }), true);
	}

	private static Sprite loadSpriteSet(int[] ids) {
		return new Sprite(Sprite.loadFrameDataSet(ids), true);
	}

	// copies the rows of the visible platforms into the tile map, from the bottom up
	private static final void buildTileMap() {
		// margin is the row map's left column: the centered position in normal stages, mapWidth -
		// 25 in stage 45.
		int margin = mapWidth - 11 >> 1;
		if (stage == 45) {
			margin = mapWidth - 13 - 12;
		}
		// Filling starts at the map's bottom line and each row map is copied from its last line
		// upward.
		int position = tileMap.length - mapWidth + margin;
		int count = platformData.length;
		int index = vars[11];
		rows: while (index < count) {
			byte[] map = rowMaps[platformData[index][0]];
			int source = map.length - tileColumns;
			int line = 0;
			int tileBase = platformData[index++][1] * 5;
			while (true) {
				if (source < 0) {
					if (stage == 45) {
						// In stage 45 each following platform starts 3 columns further right, and
						// filling stops when that would leave the map.
						if (position % mapWidth + 3 >= mapWidth) {
							break;
						}
						position += 3;
					}
					continue rows;
				}
				int width = Math.min(mapWidth - position % mapWidth, tileColumns);
				int column = width;
				while (--column >= 0) {
					tileMap[position + column] = (byte) (tileBase + map[source + column]);
				}
				// The bottom line of each platform except the last, in normal stages, gets bit
				// 0x80, which makes drawTiles draw edge images there.
				if (line == 0 && (stage == 45 || index < count)) {
					int edge = width;
					while (--edge >= 0) {
						tileMap[position + edge] |= 0x80;
					}
				}
				// The last platform's bottom line clears the side margins to tile 0.
				if (stage != 45 && index == count && line == 0) {
					int side = margin;
					while (--side >= 0) {
						tileMap[position - 1 - side] = 0;
						tileMap[position + 11 + side] = 0;
					}
				}
				line++;
				if ((position -= mapWidth) < 0) {
					break;
				}
				source -= tileColumns;
			}
			break;
		}
		// In normal stages every line from the top of the last platform upward is set to 1, which
		// drawTiles leaves undrawn, so the sky shows through.
		if (stage != 45 && position >= 0) {
			int end = (position / mapWidth + 1) * mapWidth;
			while (--end >= 0) {
				tileMap[end] = 1;
			}
		}
	}

	/**
	 * Creates the buffers if missing and forces a full redraw; with rebuildMap it also sizes and
	 * fills the tile map. The tile buffer is at least one tile larger than the screen each way:
	 * 176 pixels gives 9 columns.
	 */
	public static final void createBuffers(boolean rebuildMap) {
		int columns = screenWidth / 23 + 1;
		if (screenWidth % 23 != 0) {
			columns++;
		}
		int rows = screenHeight / 23 + 1;
		if (screenHeight % 23 != 0) {
			rows++;
		}
		if (tileBuffer == null) {
			tileBuffer = Image.createImage(columns * 23, rows * 23);
			System.gc();
		}
		redrawAll = true;
		if (screenBuffer == null) {
			System.gc();
			screenBuffer = Image.createImage(screenWidth, screenHeight);
		}
		if (rebuildMap) {
			if (stage == 45) {
				// at least 25: the first row starts at column mapWidth - 25 (platformX), not left of the map
				columns = Math.max(columns + 15, 25);
				// Stage 45 height: twice the screen height in 92-pixel steps plus 5, rounded up,
				// times 4; 208 pixels gives 40 rows.
				mapHeight = (screenHeight << 1) / 92 + 5;
				if (screenHeight % 92 != 0) {
					mapHeight++;
				}
				mapHeight *= 4;
			} else {
				// Normal stages hold one screen plus every platform's rows.
				mapHeight = screenHeight / 23 + 1;
				int index = platformData.length;
				while (--index >= 0) {
					mapHeight += platformHeight(index) / 23;
				}
			}
			mapWidth = Math.max(columns, tileColumns);
			// Keeps the margin around the 11-wide rows even, so the centering in platformX divides
			// exactly.
			if (stage != 45 && (mapWidth - tileColumns & 1) == 1) {
				mapWidth++;
			}
			tileMap = new byte[mapWidth * mapHeight];
			// Stage 45 starts from empty tiles (1), which are not drawn; other stages start filled
			// with the wall tile (2).
			int fill = stage == 45 ? 1 : 2;
			int index = tileMap.length;
			while (--index >= 0) {
				tileMap[index] = (byte) fill;
			}
			buildTileMap();
		}
	}

	/**
	 * Draws a block of map tiles clipped to the map. Tile 1 is skipped, the low 7 bits index
	 * tiles, and bit 0x80 overlays an edge image chosen by column parity at the tile's bottom.
	 */
	private static final void drawTiles(int x, int y, int column, int row, int columns, int rows, Graphics graphics) {
		int visibleColumns = Math.min(columns, mapWidth - column);
		int visibleRows = Math.min(rows, mapHeight - row);
		int index = column + row * mapWidth;
		int edgeY = y + 23 - edgeImages[0].getHeight();
		while (--visibleRows >= 0) {
			int tileX = x;
			int edgeIndex = column;
			int end = index + visibleColumns;
			while (index < end) {
				byte tile = tileMap[index++];
				if (tile != 1) {
					graphics.drawImage(tiles[tile & 0x7f], tileX, y, 20);
				}
				if ((tile & 0x80) != 0) {
					graphics.drawImage(edgeImages[edgeIndex & 1], tileX, edgeY, 20);
				}
				edgeIndex++;
				tileX += 23;
			}
			index += mapWidth - visibleColumns;
			y += 23;
			edgeY += 23;
		}
	}

	/**
	 * Fills the sky in a horizontal strip starting at y, clipped to the screen: colored bands 188
	 * pixels tall, blended seams with cloud shapes, a horizon strip and tiled horizon sprite, then
	 * the layout items. Everything scrolls at about a fifth of the camera speed.
	 */
	private static final void drawSky(Graphics graphics, int y, int width, int height, int baseY) {
		if (y < 0) {
			height += y;
			y = 0;
		}
		if (y + height > screenHeight) {
			height = screenHeight - y;
		}
		if (width > 0 && height > 0 && y < screenHeight) {
			int clipWidth = Math.min(width, screenWidth);
			graphics.setClip(0, y, clipWidth, height);
			int scroll = 188;
			short[] layout = backgroundLayouts[1];
			if (stage == 45) {
				// In stage 45 the parallax follows how far the camera is above the map bottom,
				// with the shake removed.
				scroll = mapHeight * 23 - screenHeight - (vars[14] - shakeOffset);
				layout = backgroundLayouts[0];
			}
			int horizonY = baseY - 69 + (scroll * 51 >> 8);
			int bandY = baseY - 188 + (scroll * 50 >> 8);
			Sprite clouds = skySprites[1];
			short[] cloudData = clouds.getFrameData();
			int pass = 2;
			while (--pass >= 0) {
				int band = 0;
				boolean blend = pass == 0;
				// Two passes: the first fills whole bands, the second draws 46-pixel seams between
				// bands with the blended color.
				for (int bandTop = bandY; bandTop > y - 188; bandTop -= 188) {
					if (!blend && intersects(0, bandTop, clipWidth, 188, 0, y, clipWidth, height)
							|| blend && intersects(0, bandTop - 23, clipWidth, 46, 0, y, clipWidth, height)) {
						int color = skyColors[Math.min(band, skyColors.length - 1)];
						if (blend) {
							int next = skyColors[Math.min(band + 1, skyColors.length - 1)];
							// Averages the two band colors per channel.
							color = (color >> 16) + (next >> 16) >> 1 << 16
									| (color >> 8 & 0xff) + (next >> 8 & 0xff) >> 1 << 8
									| (color & 0xff) + (next & 0xff) >> 1;
						}
						graphics.setColor(color);
						if (!blend) {
							graphics.fillRect(0, bandTop, clipWidth, 188);
						} else {
							int originX = (screenWidth >> 1) - clouds.getOriginX();
							int originY = bandTop - clouds.getOriginY();
							int offset = clouds.frameOffset + cloudData[clouds.frameOffset] * 5;
							offset++;
							int count = cloudData[offset];
							while (--count >= 0) {
								offset += 3;
								offset++;
								int rectX = originX + cloudData[offset];
								offset++;
								int rectY = originY + cloudData[offset];
								offset++;
								short rectWidth = cloudData[offset];
								offset++;
								graphics.fillRect(rectX, rectY, rectWidth, cloudData[offset]);
							}
							int centerX = screenWidth >> 1;
							int[] left = clouds.getAnchor(1);
							graphics.fillRect(0, bandTop + left[1], centerX + left[0], left[3]);
							int[] right = clouds.getAnchor(0);
							int rightX = centerX + right[0];
							graphics.fillRect(rightX, bandTop + right[1], screenWidth - rightX, right[3]);
						}
					}
					band++;
				}
			}
			if (intersects(0, horizonY, clipWidth, 69, 0, y, clipWidth, height)) {
				graphics.setColor(15381385);
				graphics.fillRect(0, horizonY, clipWidth, 69);
			}
			Sprite horizon = skySprites[0];
			if (horizon.isVisible(graphics, 0, horizonY)) {
				int horizonWidth = horizon.getWidth();
				int horizonX;
				for (horizonX = screenWidth - horizonWidth >> 1; horizonX > 0; horizonX -= horizonWidth) {
				}
				for (; horizonX < screenWidth; horizonX += horizonWidth) {
					horizon.draw(graphics, horizonX, horizonY);
				}
			}
			int wrapWidth = screenWidth + backgroundSprites[6].getWidth();
			int moving = 0;
			for (int entry = 0; entry < layout.length; entry += 3) {
				int itemX = layout[entry] * screenWidth / 176;
				short kind = layout[entry + 2];
				// Items of kind 6 or more drift with cloudOffset at one of four speeds and wrap
				// across the screen plus a sprite width.
				if (kind >= 6 && (itemX = (itemX - (cloudOffset * ((moving++ & 3) + 1) >> 8)) % wrapWidth) < 0) {
					itemX += wrapWidth;
				}
				int itemY = baseY - layout[entry + 1] * 188 / 176 + (scroll * 50 >> 8);
				Sprite item = backgroundSprites[kind];
				if (item.isVisible(graphics, itemX, itemY)) {
					item.draw(graphics, itemX, itemY);
					// The first visible item of kind 1 becomes the flare source; its pixel color
					// is saved to check later whether something covered it.
					if (kind == 1 && !flareVisible) {
						flareSprites[0].x = itemX;
						flareSprites[0].y = itemY;
						flareVisible = intersects(itemX, itemY, 1, 1, 0, y, clipWidth, height);
						if (flareVisible) {
							screenBuffer.getRGB(temp, 0, 1, itemX, itemY, 1, 1);
							flareColor = temp[0];
						}
					}
				}
			}
		}
	}

	// scrolls the wrapping tile buffer and redraws only the tile rows and columns that came into view
	private static final void drawTileBuffer(Graphics graphics, int x, int y) {
		int width = tileBuffer.getWidth();
		int height = tileBuffer.getHeight();
		// A full redraw repaints the whole buffer aligned to the tile grid and puts the seam back
		// at 0.
		if (redrawAll) {
			bufferX = x / 23;
			bufferY = y / 23;
			bufferColumn = 0;
			bufferRow = 0;
			drawTiles(0, 0, bufferX, bufferY, tileBuffer.getWidth() / 23, tileBuffer.getHeight() / 23,
					tileBuffer.getGraphics());
			bufferX *= 23;
			bufferY *= 23;
		} else {
			Graphics bufferGraphics = tileBuffer.getGraphics();
			int dx = x - bufferX;
			int dy = y - bufferY;
			// Each whole tile moved repaints one buffer column with the map column that came into
			// view. Moving left repaints one extra column, because the view is no longer aligned
			// to the buffer start.
			int columnSteps = Math.abs(dx) / 23;
			if (dx < 0) {
				columnSteps++;
			}
			while (--columnSteps >= 0) {
				int mapX;
				int drawX;
				if (dx >= 23) {
					mapX = bufferX + width;
					drawX = bufferColumn * 23;
					bufferX += 23;
					if (bufferColumn < 0) {
						drawX += width;
					}
					bufferColumn++;
				} else {
					drawX = bufferColumn * 23 - 23;
					bufferX -= 23;
					if (bufferColumn <= 0) {
						drawX += width;
					}
					bufferColumn--;
					mapX = bufferX;
				}
				// The seam wraps back to 0 after a full buffer width.
				if (Math.abs(bufferColumn * 23) == width) {
					bufferColumn = 0;
				}
				int mapY = bufferY;
				int split;
				// A column that crosses the row seam is drawn in two parts: the part below the
				// seam, then the wrapped remainder at the top.
				if ((split = bufferRow * 23) < 0) {
					mapY -= split;
					split += height;
				} else if (split > 0) {
					mapY += height - split;
				} else {
					split = height;
				}
				drawTiles(drawX, 0, mapX / 23, mapY / 23, 1, split / 23, bufferGraphics);
				if (split < height) {
					drawTiles(drawX, split, mapX / 23, bufferY / 23, 1, (height - split) / 23, bufferGraphics);
				}
			}
			// Rows follow the same scheme, split at the column seam.
			int rowSteps = Math.abs(dy) / 23;
			if (dy < 0) {
				rowSteps++;
			}
			while (--rowSteps >= 0) {
				int mapY;
				int drawY;
				if (dy >= 23) {
					mapY = bufferY + height;
					drawY = bufferRow * 23;
					bufferY += 23;
					if (bufferRow < 0) {
						drawY += height;
					}
					bufferRow++;
				} else {
					drawY = bufferRow * 23 - 23;
					bufferY -= 23;
					if (bufferRow <= 0) {
						drawY += height;
					}
					bufferRow--;
					mapY = bufferY;
				}
				if (Math.abs(bufferRow * 23) == height) {
					bufferRow = 0;
				}
				int split = bufferColumn * 23;
				int mapX = bufferX;
				if (split < 0) {
					mapX -= split;
					split += width;
				} else if (split > 0) {
					mapX += width - split;
				} else {
					split = width;
				}
				drawTiles(0, drawY, mapX / 23, mapY / 23, split / 23, 1, bufferGraphics);
				if (split < width) {
					drawTiles(split, drawY, bufferX / 23, mapY / 23, (width - split) / 23, 1, bufferGraphics);
				}
			}
		}
		// The buffer is drawn at up to four positions, so the two parts on either side of both
		// seams cover the screen.
		int offsetY = y - bufferY;
		int offsetX = x - bufferX;
		int drawX = -bufferColumn * 23 - offsetX;
		int drawY = -bufferRow * 23 - offsetY;
		int wrapY;
		if (bufferRow >= 0) {
			wrapY = drawY + height;
		} else {
			wrapY = drawY - height;
		}
		graphics.drawImage(tileBuffer, drawX, drawY, 20);
		if (wrapY < screenHeight) {
			graphics.drawImage(tileBuffer, drawX, wrapY, 20);
		}
		int wrapX;
		if (bufferColumn >= 0) {
			wrapX = drawX + width;
		} else {
			wrapX = drawX - width;
		}
		if (wrapX < screenWidth) {
			graphics.drawImage(tileBuffer, wrapX, drawY, 20);
			if (wrapY < screenHeight) {
				graphics.drawImage(tileBuffer, wrapX, wrapY, 20);
			}
		}
		if (redrawAll) {
			DCTriangle.resetFrameTimer();
		}
	}

	// draws flare sprites along the line from the sun through the screen center
	private static void drawFlare(Graphics graphics, int x, int y) {
		int centerX = screenWidth >> 1;
		int centerY = screenHeight >> 1;
		int dx = centerX - x;
		int dy = centerY - y;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int distance;
		// Approximates the length as the larger offset plus 53/128 of the smaller; offsets 30 and
		// 40 give 52.
		if ((distance = Math.max(absX, absY) + (Math.min(absX, absY) * 53 >> 7)) == 0) {
			distance = 1;
		}
		// Steps carry 13 fraction bits. An offset equal to the distance lands on the sun, and
		// negative offsets place sprites past the center on the opposite side.
		int stepX = (dx << 13) / distance;
		int stepY = (dy << 13) / distance;
		int offset = distance >> 1;
		flareSprites[0].draw(graphics, centerX - (stepX * offset >> 13), centerY - (stepY * offset >> 13));
		offset = distance >> 3;
		flareSprites[1].draw(graphics, centerX - (stepX * offset >> 13), centerY - (stepY * offset >> 13));
		offset = -distance >> 3;
		flareSprites[0].draw(graphics, centerX - (stepX * offset >> 13), centerY - (stepY * offset >> 13));
		offset = -distance / 3;
		flareSprites[1].draw(graphics, centerX - (stepX * offset >> 13), centerY - (stepY * offset >> 13));
		offset = -distance;
		flareSprites[0].draw(graphics, centerX - (stepX * offset >> 13), centerY - (stepY * offset >> 13));
	}

	/**
	 * A tap inside the game area, above the space reserved at the bottom, acts as pressing key 5.
	 */
	public static final void pointerPressed(int x, int y, int type) {
		int areaHeight = GameScreen.getGameAreaHeight() - GameScreen.getDefaultIndex();
		if (type == 0 && x >= 0 && x <= GameScreen.getScreenWidth() && y >= 0 && y <= areaHeight) {
			keyEvent(Canvas.KEY_NUM5, 0);
		}
	}
}
