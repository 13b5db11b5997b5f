import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The shared world of the game's scenes: the world map, the catapult scene,
// the flight level, the board game, their effects, camera, HUD and maths.
public final class GameWorld {

	// world map
	public static int[][] territories;
	public static int territoryCount = 70;  // as many as the level pack's map holds
	public static int[] markerIds;
	public static int[] decorations;
	public static int mapWidth;
	public static int mapHeight;
	public static int cellWidth;
	public static int cellHeight;
	public static int columns;
	public static boolean tierUnlocked;
	public static int[] skyColors;
	public static Animation[] cloudSprites = new Animation[2];
	public static Animation borderSprite;
	public static Animation coinSprite;
	public static Animation pointerSprite;
	public static Animation shadowSprite;
	private static Animation grass;

	// catapult scene
	public static byte[] levelData;
	public static int mapCols;
	public static int mapRows;
	public static int tileWidth;
	public static int tileHeight;
	public static int boundsWidth;
	public static int boundsHeight;
	public static int hitDirX;
	public static int hitDirY;
	public static int hitSide;
	public static int ballOffsetX;
	public static int ballOffsetY;
	public static int prevBallX;
	public static int prevBallY;
	public static int penalties;
	public static boolean[] penaltyMarks;
	public static int lastStrokes;
	public static int[] gradientBuf;
	private static byte[] tiles;
	private static Animation tileSet;
	private static Animation hudIcon;
	private static String hudText;
	private static Animation[] effects = new Animation[24];
	private static int[][] targets;
	private static Animation[] targetSprites;
	private static Animation goalSprite;
	private static Animation shieldSprite;
	private static int splashX;
	private static int splashY;
	private static int panX;
	private static int panY;
	private static int panTime;
	private static int[] effectX = new int[24];
	private static int[] effectY = new int[24];
	private static int[] effectDelay = new int[24];
	public static Animation ballAnim;
	public static Animation bannerAnim;
	public static Animation holeAnim;
	public static Animation flagAnim;
	public static Animation splashAnim;
	public static Animation windAnim;
	public static Animation overlayAnim;

	// camera and effects
	public static int cameraX;
	public static int cameraY;
	public static int activeEffects;
	public static int viewX;
	public static int viewY;
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static int viewMode;
	public static int stateTimer;

	// flight level
	public static Animation player;
	public static int playerState;
	public static int playerX;
	public static int playerY;
	public static int playerWidth;
	public static int playerHeight;
	public static int prevX;
	public static int prevY;
	public static int velX;
	public static int velY;
	public static int moveX;
	public static int moveY;
	public static int scaleX;
	public static int scaleY;
	public static int normalX;
	public static int normalY;
	public static int contactIndex;
	public static int slideFactor;
	public static int bounceFactor;
	public static int[] physics;
	public static int bounceCount;
	public static int boostCount;
	public static int airTime;
	public static boolean trailEnabled;
	public static int startX;
	public static int startY;
	public static int worldWidth;
	public static int worldHeight;
	public static int livesTotal;
	public static boolean shieldActive;
	public static int shieldCount;
	public static int[] powerLevels;
	public static int shotPower;
	public static int meterValue;
	public static int meterMax;
	public static int aimAngle;
	public static int aimStep;
	public static int aimTimer;
	public static int spinAngle;
	public static int spinSpeed;
	public static int forceX;
	public static int forceY;
	public static int multiplier;
	public static int targetIndex;
	public static int comboCount;
	public static int completeCounter;
	public static int finaleShown;
	public static boolean premiumHintShown;
	public static ScrollInfo targetSprite;
	public static Animation splashSprite;
	public static Animation weatherSprite;
	public static Animation cursorAnim;
	public static Animation effectAnim;
	public static Animation topBarAnim;
	public static Animation iconAnim;

	// results and stats
	public static short[] stats;
	public static int levelTarget;
	public static int baseScore;
	public static int tierOneHits;
	public static int tierTwoHits;
	public static int tierThreeHits;
	public static MenuList resultMenu;
	public static MenuList statsMenu;
	public static int menuTimer;
	public static int tallyTimer;

	// board game
	public static int boardState;
	public static int boardResult;
	public static int roundNumber;
	public static int turnPhase;
	public static int selectedIndex;
	public static boolean arrowsVisible;
	public static int arrowMask;
	public static MenuList boardMenu;
	public static MenuList boardDialog;
	public static Animation[] uiSprites;
	private static int[] owners;
	private static int[] roundsWon;
	private static int movesLeft;
	private static int phoneTimer;

	private static final int[] sinTable = new int[65];
	private static int seed = (int) System.currentTimeMillis();

	static {
		// a quarter wave, 0..64 of the 256-step circle, scaled by 1024
		for (int i = 0; i <= 64; i++) {
			// sinTable[64] is 1024, and sinTable[32] is 724 (sin 45° × 1024).
			sinTable[i] = (int) (Math.sin(i * Math.PI / 128) * 1024 + 0.5);
		}
	}

	// maths

	public static int sin(int angle) {
		// The mask wraps negative angles too: -64 becomes 192. The second quarter mirrors the
		// first, so sin(96) = sinTable[32]. The second half is the first negated.
		angle &= 255;
		if (angle < 64) {
			return sinTable[angle];
		}
		if (angle < 128) {
			return sinTable[128 - angle];
		}
		return -sin(angle - 128);
	}

	public static int cos(int angle) {
		// A quarter turn (64) ahead of sin.
		return sin(angle + 64);
	}

	public static int sqrt(int value) {
		if (value <= 0) {
			return 0;
		}
		int root = 0;
		// This is a bit-by-bit root that rounds down: 10 gives 3, 16 gives 4.
		for (int bit = 1 << 30; bit != 0; bit >>= 2) {
			if (value >= root + bit) {
				value -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return root;
	}

	public static int random(int range) {
		seed = seed * 1103515245 + 12345;
		// The unsigned shift keeps the result in 0..range-1 and drops the low bits, which repeat
		// in short cycles with this generator. The seed advances even when range is 0 or less.
		return range <= 0 ? 0 : ((seed >>> 8) % range);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges that only touch do not overlap: a box at 0 of width 10 misses one at 10.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean isVisible(int x, int y, int w, int h, int px, int py, Animation sprite) {
		return intersects(x, y, w, h, px + sprite.getBoundsX(), py + sprite.getBoundsY(), sprite.getBoundsWidth(),
				sprite.getBoundsHeight());
	}

	// world map

	public static void init() {
		activeEffects = 0;
		cameraX = 0;
		cameraY = 0;
	}

	// the message box's border: frame 0 the top edge, frame 4 the bottom edge
	public static void setBorderSprite(Animation sprite) {
		borderSprite = sprite;
	}

	// theme 0..2 are the cloud sets that DCTuxedo.loadSpriteSets loads; 3 keeps the clouds
	public static void setTheme(int theme) {
		AnimatedSprite[][] sets = DCTuxedo.frameSets;
		switch (theme) {
		case 0:
			skyColors = new int[] { 0x3a6ea5, 0xa9d4f5, 0xffffff, 0xd8ecf8 };
			cloudSprites[0] = new Animation(sets[122], true);
			cloudSprites[1] = new Animation(sets[121], true);
			break;
		case 1:
			skyColors = new int[] { 0x1b2f5e, 0x6d86c2, 0xe8eefc, 0xb9c8e8 };
			cloudSprites[0] = new Animation(sets[124], true);
			cloudSprites[1] = new Animation(sets[123], true);
			break;
		case 2:
			skyColors = new int[] { 0x4f8fd0, 0xcfe8fb, 0xffffff, 0xeaf4fb };
			cloudSprites[0] = new Animation(sets[125], true);
			cloudSprites[1] = null;
			break;
		default:
			skyColors = new int[] { 0x2f6db5, 0x9fcff2, 0xf4fafe, 0xc8e2f4 };
			break;
		}
	}

	// moves the stream to an entry of the level pack: a count, then each entry's offset
	private static void seekEntry(DataInputStream in, int entry) throws IOException {
		// The table is a short count, then one int offset per entry. Offsets count from the count
		// itself, so after reading the table the rest is skipped: 3 entries with offset 100 skip
		// 100 - 2 - 12 = 86 bytes. The stream must stand at the pack's start. An entry past the
		// count leaves the offset 0 and skips nothing.
		int count = in.readShort();
		int offset = 0;
		for (int i = 0; i < count; i++) {
			int at = in.readInt();
			if (i == entry) {
				offset = at;
			}
		}
		for (int skip = offset - 2 - 4 * count; skip > 0;) {
			// skipBytes may skip fewer bytes than asked, hence the loop.
			skip -= in.skipBytes(skip);
		}
	}

	// the world map: territories {x, y, catapult level, flight level, type, tier, up, right, down, left},
	// the markers sorted by y (ids of 256 and more are decorations), then the progress rules
	public static void loadMap(DataInputStream in, int entry, boolean base, int mode) throws IOException {
		seekEntry(in, entry);
		mapWidth = in.readShort();
		mapHeight = in.readShort();
		cellWidth = in.readShort();
		cellHeight = in.readShort();
		territoryCount = in.readShort();
		// A zero flag leaves the slot null, which every user checks.
		territories = new int[territoryCount][];
		for (int i = 0; i < territoryCount; i++) {
			if (in.readByte() != 0) {
				territories[i] = new int[10];
				for (int j = 0; j < 10; j++) {
					territories[i][j] = in.readShort();
				}
			}
		}
		markerIds = new int[territoryCount + 20];
		int markers = in.readShort();
		// Markers fill 1..markers; index 0 stays 0.
		for (int i = 1; i <= markers; i++) {
			markerIds[i] = in.readShort();
		}
		decorations = new int[in.readShort() * 3];
		for (int i = 0; i < decorations.length; i++) {
			decorations[i] = in.readShort();
		}
		// Every map load applies the progress rules to the saved stars, which may raise the tier.
		openTerritories(DCTuxedo.levelStars);
	}

	// home counts as finished; a finished boss of the newest tier opens the next tier;
	// a finished territory opens its neighbours, the advanced ones (type 2) once upgrade 64 is bought
	static void openTerritories(byte[] stars) {
		// Stars are 0 for closed, 1 for open and 2 or more for finished. Home (61) is always
		// finished.
		if (stars[61] < 2) {
			stars[61] = 2;
		}
		for (int i = 1; i < territoryCount; i++) {
			// Because the tier rises inside this loop, a finished boss of the new tier at a higher
			// index raises it again in the same pass. Bosses at lower indices wait for the next
			// call. tierUnlocked is never cleared here.
			if (territories[i] != null && territories[i][4] == 3 && territories[i][5] == DCTuxedo.tier - 1 && stars[i] >= 2) {
				DCTuxedo.tier++;
				tierUnlocked = true;
			}
		}
		for (int i = 1; i < territoryCount; i++) {
			if (territories[i] != null && territories[i][5] < DCTuxedo.tier && stars[i] >= 2) {
				for (int side = 6; side <= 9; side++) {
					int next = territories[i][side];
					// A neighbour of 0 means no path that way. Only closed territories open, so
					// finished ones keep their stars.
					if (next > 0 && stars[next] == 0
							&& (territories[next][4] != 2 || GameState.testFlag(DCTuxedo.upgradeFlags, 64))) {
						stars[next] = 1;
					}
				}
			}
		}
	}

	// the snowfield under the map, with a tuft of grass on every other cell
	public static void renderGrass(Graphics g, int layer, int width, int height, int camX, int camY) {
		g.setColor(0xe4f0fa);
		g.fillRect(0, 0, width, height);
		if (grass == null) {
			grass = new Animation(DCTuxedo.frameSets[95], false);
		}
		int step = cellWidth * 2;
		for (int y = -(camY % step); y < height + step; y += step) {
			for (int x = -(camX % step); x < width + step; x += step) {
				grass.paint(g, x, y);
			}
		}
	}

	// the gold counter: the coin, then the gold and the cost of the next upgrade
	public static void drawCounter(Graphics g, int value, int cost, boolean flag, Animation icon) {
		ImageFont font = DCTuxedo.textStyles[0];
		int x = DCTuxedo.screenWidth - 4;
		String text = value + "/" + cost;
		font.drawString(g, text, x, 4, Graphics.TOP | Graphics.RIGHT);
		if (icon != null) {
			icon.paint(g, x - font.stringWidth(text) - icon.getBoundsWidth() / 2 - 2, 4 + font.getHeight() / 2);
		}
	}

	// a menu that slides up from the bottom during its first second
	public static void drawMenu(Graphics g, MenuList menu, int time) {
		if (menu != null) {
			int shown = Math.max(0, Math.min(time, 1000));
			menu.paintAt(g, menu.getOriginX(), menu.getOriginY() + (1000 - shown) * DCTuxedo.screenHeight / 1000);
		}
	}

	// catapult scene (screen 1001)

	// a level: the base entry holds the frame of each tile id; the others hold
	// flags (1: locked, every target must be hit), the tile grid, the fence, the arm, the wind and the targets
	public static void loadLevel(DataInputStream in, int level, boolean base, int mode) throws IOException {
		seekEntry(in, level);
		if (base) {
			// This holds one byte per tile id: the frame that render draws for it.
			levelData = new byte[in.readShort()];
			in.readFully(levelData);
			return;
		}
		if (mode == 2) {
			loadFlight(in);
			return;
		}
		DCTuxedo.locked = (in.readByte() & 1) != 0;
		readGridSize(in);
		boundsWidth = mapCols * tileWidth;
		boundsHeight = mapRows * tileHeight;
		RaceScene.startLimit = in.readShort();
		RaceScene.bottomLimit = in.readShort();
		RaceScene.ballStartX = in.readShort() << 16;
		RaceScene.ballStartY = in.readShort() << 16;
		RaceScene.holeDepth = in.readShort();
		RaceScene.courseWidth = in.readShort();
		RaceScene.swingImpulse = in.readShort();
		RaceScene.friction = in.readShort();
		RaceScene.windSpeedX = in.readShort();
		RaceScene.windSpeedY = in.readShort();
		RaceScene.gameMode = in.readShort();
		RaceScene.aimTargetX = in.readShort();
		RaceScene.aimTargetY = in.readShort();
		levelTarget = in.readShort();
		readTiles(in);
		gradientBuf = new int[4];
		// Each target tile adds one to stat 28, so stats must be set up before loading.
		for (int i = 0; i < tiles.length; i++) {
			byte[] row = tileRow(tiles[i] & 0xff);
			if (row != null && row[2] == 1) {
				recordStat(28, 1);
			}
		}
	}

	private static void readGridSize(DataInputStream in) throws IOException {
		mapCols = in.readShort();
		mapRows = in.readShort();
		tileWidth = in.readShort();
		tileHeight = in.readShort();
	}

	private static void readTiles(DataInputStream in) throws IOException {
		tiles = new byte[mapCols * mapRows];
		in.readFully(tiles);
	}

	// the grid of tiles; 255 is open air
	public static int getTile(int col, int row) {
		// The mask undoes byte sign, so a stored -1 reads as 255.
		return tiles[row * mapCols + col] & 0xff;
	}

	private static byte[] tileRow(int tile) {
		// A row is {tile, the tile it turns into, 1 for a target}. null means the tile has no row.
		for (int i = 0; i < RaceScene.TILE_TABLE.length; i++) {
			if (RaceScene.TILE_TABLE[i][0] == tile) {
				return RaceScene.TILE_TABLE[i];
			}
		}
		return null;
	}

	// moves a w x h box (16.16) by dx, dy through the tiles: 0 when nothing is in the way; a target
	// (TILE_TABLE) is hit, turns into its next tile, counts in stat 29 and lets the box pass (3);
	// any other tile stops it (1) with the surface's normal in hitDirX/Y (256 long) and the tile in hitSide
	public static int sweepBall(int x, int y, int w, int h, int dx, int dy, int mode) {
		int left = (x + dx) >> 16;
		int top = (y + dy) >> 16;
		int result = 0;
		// Cells run from the box's left/top to left+w/top+h inclusive, so a box touching a cell's
		// first column counts that cell. Cells outside the grid are skipped, so the ball can leave
		// the level.
		for (int row = top / tileHeight; row <= (top + h) / tileHeight; row++) {
			for (int col = left / tileWidth; col <= (left + w) / tileWidth; col++) {
				if (col < 0 || row < 0 || col >= mapCols || row >= mapRows || getTile(col, row) == 255) {
					continue;
				}
				int tile = getTile(col, row);
				byte[] target = tileRow(tile);
				// Hitting a target does not stop the scan, so one move may hit several targets. A
				// solid tile found later still returns 1, after those targets have changed.
				if (target != null && target[2] == 1) {
					tiles[row * mapCols + col] = target[1];
					recordStat(29, 1);
					result = 3;
					continue;
				}
				// the side it came through: it was outside the tile on that axis before the move
				boolean wasLeft = ((x >> 16) + w) <= col * tileWidth;
				boolean wasRight = (x >> 16) >= (col + 1) * tileWidth;
				boolean wasAbove = ((y >> 16) + h) <= row * tileHeight;
				boolean wasBelow = (y >> 16) >= (row + 1) * tileHeight;
				hitDirX = wasLeft ? -256 : wasRight ? 256 : 0;
				hitDirY = wasAbove ? -256 : wasBelow ? 256 : 0;
				// The corner case uses (±160, ±200), again about 256 long.
				if (hitDirX != 0 && hitDirY != 0) {
					hitDirX = hitDirX * 160 / 256;
					hitDirY = hitDirY * 200 / 256;
				} else if (hitDirX == 0 && hitDirY == 0) {
					// When the box was already inside the tile before the move, it is pushed up.
					hitDirY = -256;
				}
				hitSide = tile;
				// Half the box in 16.16: w = 8 gives 4 << 16.
				ballOffsetX = (w << 16) >> 1;
				ballOffsetY = (h << 16) >> 1;
				return 1;
			}
		}
		return result;
	}

	public static int approxDistance(int dx, int dy) {
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		// The larger side plus 3/8 of the smaller: (3, 4) gives 4 + 1 = 5, and (10, 10) gives 13
		// against 14.1.
		return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
	}

	// a cubic Bezier through gradientBuf[0..3] at t/4096
	public static int cubicSpline(int t) {
		int u = 4096 - t;
		long a = (long) u * u * u;
		long b = 3L * u * u * t;
		long c = 3L * u * t * t;
		long d = (long) t * t * t;
		// t is 12 bits, so every weight sums to 4096³ = 2^36, which needs long math. The shift
		// divides it back out. At t = 2048 the weights are 1/8, 3/8, 3/8 and 1/8.
		return (int) ((a * gradientBuf[0] + b * gradientBuf[1] + c * gradientBuf[2] + d * gradientBuf[3]) >> 36);
	}

	// the camera eases towards the top-left corner x, y (snaps when delta is 0), within the level
	public static void updateCamera(int delta, int x, int y) {
		if (delta == 0) {
			cameraX = x;
			cameraY = y;
		} else {
			// A 50 ms frame moves the camera a fifth of the way. A frame of 250 ms or more reaches
			// the target.
			int share = Math.min(delta, 250);
			cameraX += (x - cameraX) * share / 250;
			cameraY += (y - cameraY) * share / 250;
		}
		// Because max is taken last, a level smaller than the screen pins the camera to 0.
		cameraX = Math.max(0, Math.min(cameraX, boundsWidth - DCTuxedo.screenWidth));
		cameraY = Math.max(0, Math.min(cameraY, boundsHeight - DCTuxedo.screenHeight));
	}

	// the sky, then the tiles in view, each the frame that the base entry gives its id
	public static void render(Graphics g) {
		MenuList.fillGradient(g, 0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight, skyColors[0], skyColors[1], 8);
		for (int row = Math.max(0, cameraY / tileHeight); row < mapRows && row * tileHeight < cameraY + DCTuxedo.screenHeight; row++) {
			for (int col = Math.max(0, cameraX / tileWidth); col < mapCols && col * tileWidth < cameraX + DCTuxedo.screenWidth; col++) {
				int tile = getTile(col, row);
				if (tile != 255) {
					tileSet.setFrame(levelData[tile]);
					tileSet.paint(g, col * tileWidth - cameraX, row * tileHeight - cameraY);
				}
			}
		}
	}

	// the tiles' sprite: 3 for the catapult scene, 0..2 for the flight level's grounds
	public static void loadSpriteSet(int type) {
		tileSet = new Animation(DCTuxedo.frameSets[type == 3 ? 126 : 13 + type], false);
	}

	public static void loadHudImages() {
		hudIcon = new Animation(DCTuxedo.frameSets[127], false);
	}

	public static void buildHudText() {
		hudText = DeviceInput.getString(113);
	}

	// the bar at the top: the label, the icon and value/target
	public static void drawTopBar(Graphics g, int value, int target, boolean flag, Animation icon) {
		ImageFont font = DCTuxedo.textStyles[0];
		g.setColor(0x20406a);
		g.fillRect(0, 0, DCTuxedo.screenWidth, font.getHeight() + 4);
		font.drawString(g, (hudText != null ? hudText + " " : "") + value + "/" + target, DCTuxedo.screenWidth >> 1, 2,
				Graphics.TOP | Graphics.HCENTER);
		Animation shown = icon != null ? icon : hudIcon;
		if (shown != null) {
			shown.paint(g, 4 + shown.getBoundsWidth() / 2, 2 + font.getHeight() / 2);
		}
	}

	// effects: an animation at a spot until it ends; pending ones wait for their delay first

	private static final int[] EFFECT_SETS = { 28, 29, 30 };

	private static void addEffect(int x, int y, int set, int delay) {
		// With all 24 slots taken, the effect is dropped.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new Animation(DCTuxedo.frameSets[set], false);
				effectX[i] = x;
				effectY[i] = y;
				effectDelay[i] = delay;
				activeEffects++;
				return;
			}
		}
	}

	public static void spawnEffect(int x, int y, int type) {
		addEffect(x, y, EFFECT_SETS[type % EFFECT_SETS.length], 0);
	}

	// a burst of three sparkles, one after another
	public static void spawnSparkle(int x, int y) {
		for (int i = 0; i < 3; i++) {
			// Offsets of -4..4 pixels, starting at 0, 80 and 160 ms.
			addEffect(x + random(9) - 4, y + random(9) - 4, 22, i * 80);
		}
	}

	public static void updateEffects(int delta) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				// The delay counts down first. The animation starts on the next update without the
				// overshoot.
				if (effectDelay[i] > 0) {
					effectDelay[i] -= delta;
				} else {
					effects[i].advance(delta);
					if (effects[i].isFinished()) {
						effects[i] = null;
						activeEffects--;
					}
				}
			}
		}
	}

	public static void renderEffects(Graphics g) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null && effectDelay[i] <= 0) {
				effects[i].paint(g, effectX[i] - cameraX, effectY[i] - cameraY);
			}
		}
	}

	public static void clearEffects() {
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		activeEffects = 0;
	}

	public static void clearPending() {
		for (int i = 0; i < effects.length; i++) {
			// Effects that have already started keep running.
			if (effects[i] != null && effectDelay[i] > 0) {
				effects[i] = null;
				activeEffects--;
			}
		}
	}

	// results: stat 29 counts the targets hit, stat 28 the level's targets

	public static int getTargetCount() {
		return stats[28];
	}

	public static int getTargetsHit() {
		return stats[29];
	}

	// stars: every one of count for three, the level's target for two, one for any
	public static byte rateStars(int value, int target, int count) {
		// count > 0 keeps a level with no targets from giving three stars. With value 5, target 4
		// and count 6, the result is 2. A target of 0 gives at least two.
		if (value >= count && count > 0) {
			return 3;
		}
		if (value >= target) {
			return 2;
		}
		return (byte) (value > 0 ? 1 : 0);
	}

	// the result page counts value up, 100 ms each, then shows the stars; build starts it over
	// and gives the time at which the count is done
	public static int tally(int value, int target, int count, int time, boolean build) {
		if (build) {
			return 0;
		}
		// The count rises one every 100 ms, and the stars show only once it reaches value. Value 7
		// finishes at 1212 ms, including the 512 ms lead.
		int shown = Math.min(value, time / 100);
		String stars = "";
		for (int i = shown < value ? 0 : rateStars(value, target, count); i > 0; i--) {
			stars += "*";
		}
		resultMenu.setItem(1, 1, hudTextOr(140) + ": " + shown + "/" + target + "\\n" + stars, null, -1);
		resultMenu.layout(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		return 512 + value * 100;
	}

	private static String hudTextOr(int id) {
		return hudText != null ? hudText : DeviceInput.getString(id);
	}

	// the result page (Continue: the stats) and the stats page (OK: finish, Back: the result page)
	public static void buildResults(int value, int target, int count) {
		resultMenu = DCTuxedo.createDialog(null, "");
		resultMenu.setSoftKeyAction(200, 0);
		// resultMenu must exist before tally, which writes its item 1.
		tally(value, target, count, 0, false);
		statsMenu = DCTuxedo.createDialog(null, hudTextOr(140) + ": " + value + "\\n" + target + " / " + count);
		statsMenu.setSoftKeyAction(5, 1);
		tallyTimer = 0;
		menuTimer = 0;
	}

	public static void drawPanel(Graphics g, MenuList menu, int time, boolean a, boolean b) {
		drawMenu(g, menu, time);
	}

	// flight level (screen 1002)

	// flags (1: snow, 2: the penguins start in the air), the grid, the start and the ramp's length in cells,
	// power levels, the goal, the target for two stars, the base score, the physics and the targets
	private static void loadFlight(DataInputStream in) throws IOException {
		int flags = in.readByte();
		DCTuxedo.showOverlay = (flags & 1) != 0;
		DCTuxedo.demoMode = (flags & 2) != 0;
		// This needs the map loaded and currentLevel set. A boss territory (type 3) makes the
		// level premium.
		DCTuxedo.premium = territories[DCTuxedo.currentLevel][4] == 3;
		readGridSize(in);
		worldWidth = mapCols * tileWidth;
		worldHeight = mapRows * tileHeight;
		// This overwrites the map's cell width with the tile width.
		cellWidth = tileWidth;
		playerX = startX = in.readShort() << 16;
		playerY = startY = in.readShort() << 16;
		columns = in.readShort();
		livesTotal = GameState.count;
		powerLevels = new int[] { in.readShort(), in.readShort(), in.readShort() };
		// The ScrollInfo's width and height hold the goal's x and y, as renderEntities reads them.
		targetSprite = new ScrollInfo(0, 0, in.readShort(), in.readShort(), 0);
		levelTarget = in.readShort();
		baseScore = in.readShort();
		physics = new int[24];
		for (int i = 0; i < physics.length; i++) {
			physics[i] = in.readShort();
		}
		readTiles(in);
		targets = new int[in.readShort()][];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = new int[] { in.readShort(), in.readShort(), in.readShort() };
			// Target kinds count in pairs of stats: kind*2 for the level's targets and kind*2+1
			// for the hits. So with 32 stats, kinds stay within 0..15.
			recordStat(targets[i][2] * 2, 1);
		}
		// The meter starts at the number of targets and drops by one per hit.
		meterMax = meterValue = targets.length;
		trailEnabled = GameState.testFlag(DCTuxedo.upgradeFlags, 1);
		playerWidth = 12;
		playerHeight = 12;
		comboCount = 0;
		tierOneHits = tierTwoHits = tierThreeHits = 0;
		finaleShown = 0;
		targetSprites = new Animation[4];
		for (int i = 0; i < 4; i++) {
			targetSprites[i] = new Animation(DCTuxedo.frameSets[3 + i], true);
		}
		goalSprite = new Animation(DCTuxedo.frameSets[7], true);
		shieldSprite = new Animation(DCTuxedo.frameSets[10], true);
		splashSprite = new Animation(DCTuxedo.frameSets[11], false);
		splashSprite.skipTo(10000);
	}

	// the tile at a point of the world: open sky above it, ice around and below it
	private static int tileAt(int x, int y) {
		// Above the world is open sky (255), so the penguin can fly over the top. The sides and
		// the bottom act as block 1.
		if (y < 0) {
			return 255;
		}
		if (x < 0 || x >= worldWidth || y >= worldHeight) {
			return 1;
		}
		return getTile(x / tileWidth, y / tileHeight);
	}

	// whether a point is inside the ground: tile 1 is a block, 2 a slope rising to the right, 3 one falling
	private static boolean solidAt(int x, int y) {
		int tile = tileAt(x, y);
		// inX is scaled to the tile height so the slope runs corner to corner on any tile shape.
		// On a 16 x 8 tile, x % 16 = 8 gives inX = 4. Tile 4 is solid like a block.
		int inX = x % tileWidth * tileHeight / tileWidth;
		int inY = y % tileHeight;
		return tile == 1 || tile == 4 || (tile == 2 && inY >= tileHeight - 1 - inX) || (tile == 3 && inY >= inX);
	}

	// moves a w x h box (16.16) by dx, dy over the ground: 0 when it meets nothing; else 1, with the
	// surface's normal in normalX/Y, how it slides and bounces (ice 4 is springy), and the move along it
	public static int collide(int x, int y, int w, int h, int dx, int dy, int mode) {
		moveX = dx;
		moveY = dy;
		int left = (x + dx) >> 16;
		int top = (y + dy) >> 16;
		// the sides' middles first (walls), then the bottom (ground), then the top (ceilings)
		int[] probeX = { left, left + w, left + (w >> 1), left, left + w, left, left + w };
		int[] probeY = { top + (h >> 1), top + (h >> 1), top + h, top + h, top + h, top, top };
		for (int i = 0; i < probeX.length; i++) {
			if (!solidAt(probeX[i], probeY[i])) {
				continue;
			}
			int tile = tileAt(probeX[i], probeY[i]);
			contactIndex = probeY[i] / tileHeight * mapCols + probeX[i] / tileWidth;
			if (tile == 2 || tile == 3) {
				// (±160, -200) is about 256 long, since 160² + 200² = 65600 ≈ 256², so slopes and
				// flat faces push equally hard.
				normalX = tile == 2 ? -160 : 160;
				normalY = -200;
			} else if (i < 2) {
				// The left probe's wall pushes right (+256), the right one's pushes left.
				normalX = i == 0 ? 256 : -256;
				normalY = 0;
			} else {
				normalX = 0;
				normalY = i < 5 ? -256 : 256;
			}
			slideFactor = tile == 4 ? 160 : 250;
			// the bouncy suit (upgrade 8) makes the ice and its slopes spring back too
			bounceFactor = tile == 4 ? 200 : GameState.testFlag(DCTuxedo.upgradeFlags, 8) ? 128 : 20;
			// keep the part of the move along the surface
			long into = (long) dx * normalX + (long) dy * normalY;
			if (into < 0) {
				long length = normalX * normalX + normalY * normalY;
				moveX = dx - (int) (into * normalX / length);
				moveY = dy - (int) (into * normalY / length);
			}
			// If the box's bottom middle would still be in the ground after the slide, it is
			// lifted one pixel and any downward move is dropped.
			if (solidAt(((x + moveX) >> 16) + (w >> 1), ((y + moveY) >> 16) + h - 1)) {
				moveY = Math.min(moveY, 0) - (1 << 16);
			}
			return 1;
		}
		return 0;
	}

	public static int magnitude(int x, int y) {
		// For components up to 32767 in size, x² + y² fits an int (2 × 32767² < 2^31).
		return sqrt(x * x + y * y);
	}

	// the slide on the ramp once 5 is held, the rocket for each penguin with upgrade 32,
	// the targets that the penguin flies through, and the goal's meter
	public static void updateWorld(int delta) {
		if (playerState == 0 && (velX > 0 || GameState.transitioning) && GameState.mode == 1) {
			// On the ramp, velX grows by physics[0] per millisecond, up to physics[3]. The rocket
			// count is set again on every frame spent there.
			velX = Math.min(velX + physics[0] * delta, physics[3]);
			moveY = 0;
			boostCount = GameState.testFlag(DCTuxedo.upgradeFlags, 32) ? 1 : 0;
		}
		for (int i = 0; i < targetSprites.length; i++) {
			targetSprites[i].advance(delta);
		}
		// Targets count only when the penguin is in state 1, 2 or higher than 3. Each target's hit
		// box is 16 x 16, centred on it.
		if (player != null && playerState != 0 && playerState != 3) {
			int px = player.originX >> 16;
			int py = player.originY >> 16;
			for (int i = 0; i < targets.length; i++) {
				int[] t = targets[i];
				if (t[2] >= 0 && intersects(px - (playerWidth >> 1), py - (playerHeight >> 1), playerWidth, playerHeight,
						t[0] - 8, t[1] - 8, 16, 16)) {
					recordStat(t[2] * 2 + 1, 1);
					spawnEffect(t[0], t[1], 3);
					// A hit target is stored as -1 - kind (kind 0 becomes -1, kind 2 becomes -3),
					// which both loops skip, and the kind can still be recovered.
					t[2] = -1 - t[2];
					// double score counts each hit twice toward the combo bonus, the one part of the score beside the hits
					comboCount += multiplier;
					meterValue--;
				}
			}
		}
	}

	// the camera follows x, y (the top-left corner), or runs the pan that startPan set
	public static void updateView(int delta, int x, int y) {
		if (panTime > 0) {
			int step = Math.min(delta, panTime);
			// Each update closes step/panTime of the remaining gap, so the last step lands exactly
			// on panX, panY. The next update snaps back to following x, y.
			cameraX += (panX - cameraX) * step / panTime;
			cameraY += (panY - cameraY) * step / panTime;
			panTime -= step;
		} else {
			cameraX = x;
			cameraY = y;
		}
		// Because max is taken last, a world smaller than the screen pins the camera to 0.
		cameraX = Math.max(0, Math.min(cameraX, worldWidth - DCTuxedo.screenWidth));
		cameraY = Math.max(0, Math.min(cameraY, worldHeight - DCTuxedo.screenHeight));
		viewX = cameraX;
		viewY = cameraY;
	}

	public static void startPan(int x, int y, int time) {
		panX = x;
		panY = y;
		// A time of 0 still moves the camera to x, y on the next update, and panTime is never 0
		// while a pan runs.
		panTime = Math.max(time, 1);
	}

	// the targets left, the goal, the boss's weather, the snow splash and the shield
	public static void renderEntities(Graphics g) {
		goalSprite.paint(g, targetSprite.width - cameraX, targetSprite.height - cameraY);
		for (int i = 0; i < targets.length; i++) {
			if (targets[i][2] >= 0) {
				targetSprites[targets[i][2] % 4].paint(g, targets[i][0] - cameraX, targets[i][1] - cameraY);
			}
		}
		// Weather shows only on a territory of tier 2.
		if (weatherSprite != null && territories[DCTuxedo.currentLevel][5] == 2) {
			weatherSprite.paint(g, DCTuxedo.screenWidth >> 1, 8);
		}
		if (!splashSprite.isFinished()) {
			splashSprite.paint(g, splashX - cameraX, splashY - cameraY);
		}
		if (shieldActive && playerState != 3) {
			shieldSprite.paint(g, (player.originX >> 16) - cameraX, (player.originY >> 16) - cameraY);
		}
	}

	// snowflakes drifting down the screen
	public static void renderSnow(Graphics g, int time) {
		g.setColor(0xffffff);
		for (int i = 0; i < 24; i++) {
			// 24 flakes, spread 53 and 37 pixels apart, wobbling up to ±6 pixels and falling one
			// pixel every 25 ms.
			int x = (i * 53 + (sin(time / 20 + i * 10) * 6 >> 10)) % DCTuxedo.screenWidth;
			int y = (i * 37 + time / 25) % DCTuxedo.screenHeight;
			g.fillRect(x, y, 2, 2);
		}
	}

	public static void spawnHit(int x, int y) {
		splashX = x;
		splashY = y;
		splashSprite.setFrame(0);
	}

	public static void spawnExplosion(int x, int y) {
		for (int i = 0; i < 6; i++) {
			// Six effects within ±16 pixels, 120 ms apart, cycling through the three sets.
			addEffect(x + random(33) - 16, y + random(33) - 16, EFFECT_SETS[i % EFFECT_SETS.length], i * 120);
		}
	}

	// the stats are 32 counters
	public static void recordStat(int stat, int value) {
		stats[stat] += value;
	}

	public static void resetStats() {
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
	}

	public static int sumOddStats() {
		int sum = 0;
		for (int i = 1; i < stats.length; i += 2) {
			sum += stats[i];
		}
		return sum;
	}

	public static int sumEvenStats() {
		int sum = 0;
		for (int i = 0; i < stats.length; i += 2) {
			sum += stats[i];
		}
		return sum;
	}

	public static void drawMenuCentered(Graphics g, MenuList menu, int time) {
		drawMenu(g, menu, time);
	}

	public static void loadBossSprite() {
		weatherSprite = new Animation(DCTuxedo.frameSets[142], true);
	}

	// board game (screen 1004): you and the phone claim the first tier's territories in turns.
	// A move takes a territory next to one of yours along a path, from the phone too. A round ends
	// after your fifth move: more territories win it, a tie goes to the phone. Two rounds win the game.

	private static final int PLAYER = 1;
	private static final int PHONE = 2;
	private static final int MOVES_PER_ROUND = 5;
	private static final int ROUNDS_TO_WIN = 2;

	public static void loadBoard(int step) {
		if (step == 0) {
			try {
				// This also reruns openTerritories on the saved stars. The stream is closed even
				// after an error, and a null owners makes startBoard begin a new game.
				loadMap(DeviceInput.openResource(65538), 69, false, 4);
			} catch (IOException e) {
			}
			DeviceInput.cleanUp();
			owners = null;
		} else if (step == 1) {
			// Slots 0..3 hold the arrows by direction, 4 + owner the pieces (4 free, 5 yours, 6
			// the phone's), and 19 the cursor.
			uiSprites = new Animation[20];
			for (int i = 0; i < 18; i++) {
				uiSprites[i] = new Animation(DCTuxedo.frameSets[95 + i], false);
			}
			uiSprites[18] = new Animation(DCTuxedo.frameSets[136], false);
			uiSprites[19] = new Animation(DCTuxedo.frameSets[137], true);
		} else if (step == 2) {
			relayoutBoard();
		}
	}

	// the intro menu: Play starts, Back leaves
	public static void relayoutBoard() {
		boardMenu = DCTuxedo.createDialog(null, DeviceInput.getString(117));
		boardMenu.setHeader(DeviceInput.getString(15), null);
		boardMenu.setSoftKeyAction(201, 0);
		boardMenu.setSoftKeyAction(5, 1);
	}

	// a new game when none is on (coming back from the pause menu goes on with it)
	public static void startBoard() {
		// boardState 13 is the intro menu, 0 your turn, 3 a round's end and 8 the game's end.
		if (owners == null) {
			owners = new int[territoryCount];
			roundsWon = new int[3];
			roundNumber = 0;
			boardState = 13;
		} else if (boardState == 0) {
			DeviceInput.setSoftKey(9, 0);
		}
	}

	private static boolean onBoard(int i) {
		return i > 0 && territories[i] != null && territories[i][5] == 0;
	}

	private static void startRound() {
		for (int i = 0; i < owners.length; i++) {
			owners[i] = 0;
		}
		// You start on home. The first tier's bosses (type 3) start as the phone's.
		owners[61] = PLAYER;
		for (int i = 1; i < territoryCount; i++) {
			if (onBoard(i) && territories[i][4] == 3) {
				owners[i] = PHONE;
			}
		}
		movesLeft = MOVES_PER_ROUND;
		boardState = 0;
		DeviceInput.clearSoftKeys();
		DeviceInput.setSoftKey(9, 0);
		selectTerritory(61);
		turnMessage(1, 114);
	}

	private static void turnMessage(int phase, int stringId) {
		turnPhase = phase;
		DCTuxedo.showMessage(DeviceInput.getString(stringId));
		DCTuxedo.startSlideIn();
	}

	// the open moves from a territory of the player: bit 1 up, 2 right, 4 down, 8 left
	private static int openMoves(int from, int side) {
		int mask = 0;
		// dir 0..3 are up, right, down and left, the fields 6..9. A territory not owned by side
		// gives 0.
		for (int dir = 0; dir < 4; dir++) {
			int next = territories[from][6 + dir];
			if (owners[from] == side && onBoard(next) && owners[next] != side) {
				mask |= 1 << dir;
			}
		}
		return mask;
	}

	public static void selectTerritory(int index) {
		selectedIndex = index;
		arrowMask = openMoves(index, PLAYER);
		arrowsVisible = arrowMask != 0;
	}

	// a legal move claims next for side; an illegal one changes nothing
	static boolean claim(int from, int next, int side) {
		if (!onBoard(from) || !onBoard(next) || owners[from] != side || owners[next] == side) {
			return false;
		}
		for (int dir = 0; dir < 4; dir++) {
			// The target must be one of from's four neighbours. Taking the other side's territory
			// is allowed.
			if (territories[from][6 + dir] == next) {
				owners[next] = side;
				return true;
			}
		}
		return false;
	}

	private static int count(int side) {
		int n = 0;
		for (int i = 0; i < owners.length; i++) {
			if (owners[i] == side && onBoard(i)) {
				n++;
			}
		}
		return n;
	}

	// the phone takes one of your territories next to its own if it can, else a free one
	private static void phoneMove() {
		// The phone first tries your territories, then free ones (0), in index order, taking the
		// first it finds. With neither available, it passes.
		for (int want = PLAYER; want >= 0; want--) {
			for (int i = 1; i < territoryCount; i++) {
				for (int dir = 0; onBoard(i) && owners[i] == PHONE && dir < 4; dir++) {
					int next = territories[i][6 + dir];
					if (onBoard(next) && owners[next] == want && claim(i, next, PHONE)) {
						if (want == PLAYER) {
							turnMessage(4, 115);
						}
						return;
					}
				}
			}
		}
	}

	private static void endRound() {
		// roundsWon is indexed by side, with slot 0 unused. A 4 - 4 round goes to the phone.
		boardResult = count(PLAYER) > count(PHONE) ? 3 : 0;
		roundsWon[boardResult == 3 ? PLAYER : PHONE]++;
		String text;
		if (roundsWon[PLAYER] == ROUNDS_TO_WIN || roundsWon[PHONE] == ROUNDS_TO_WIN) {
			// At the game's end roundNumber becomes the number of rounds played; between rounds
			// updateBoard raises it instead.
			roundNumber++;
			boardState = 8;
			boardResult = roundsWon[PLAYER] == ROUNDS_TO_WIN ? 3 : 0;
			text = boardResult == 3 ? DeviceInput.format(DeviceInput.getString(121), new String[] { "" + roundNumber })
					: DeviceInput.getString(119);
		} else {
			boardState = 3;
			text = boardResult == 3 ? DeviceInput.format(DeviceInput.getString(120), new String[] { "" + (roundNumber + 1) })
					: DeviceInput.getString(118);
		}
		DCTuxedo.startSlideOut();
		boardDialog = DCTuxedo.createDialog(null, text);
		boardDialog.resetState();
	}

	public static void updateBoard(int delta) {
		DCTuxedo.updateSlide(delta);
		uiSprites[19].advance(delta);
		int[] action;
		if (boardState == 13) {
			if ((action = boardMenu.update(delta)) != null) {
				if (action[1] == 201) {
					startRound();
				} else if (action[1] == 5) {
					owners = null;
					DCTuxedo.requestMenu(2);
				}
			}
			return;
		}
		if (boardState == 3 || boardState == 8) {
			if ((action = boardDialog.update(delta)) != null) {
				if (boardState == 3) {
					roundNumber++;
					startRound();
				} else {
					owners = null;
					DCTuxedo.requestMenu(2);
				}
			}
			return;
		}
		if (turnPhase == 2) {
			// The phone waits 600 ms before moving. The cursor is selected again because the phone
			// may have taken your territory. With no move left to you, the round ends early.
			if ((phoneTimer -= delta) <= 0) {
				turnPhase = 0;
				phoneMove();
				selectTerritory(selectedIndex);
				if (!anyMove()) {
					turnMessage(6, 116);
					endRound();
				}
			}
			return;
		}
		int flags = DCTuxedo.inputFlags;
		// Flags are used once per update, so a press makes one step. Up wins over right, right
		// over down, and down over left.
		DCTuxedo.inputFlags = 0;
		int dir = (flags & 4) != 0 ? 0 : (flags & 2) != 0 ? 1 : (flags & 8) != 0 ? 2 : (flags & 1) != 0 ? 3 : -1;
		if (dir >= 0) {
			int next = territories[selectedIndex][6 + dir];
			if (arrowsVisible && (arrowMask & 1 << dir) != 0) {
				claim(selectedIndex, next, PLAYER);
				selectTerritory(next);
				// Your fifth move ends the round without a reply from the phone.
				if (--movesLeft == 0) {
					endRound();
				} else {
					turnPhase = 2;
					phoneTimer = 600;
				}
			} else if (onBoard(next)) {
				// Without an open move that way, the cursor only moves, and only onto the board.
				selectTerritory(next);
			}
		} else if ((flags & 0x10) != 0) {
			// Fire toggles the arrows, which never show with no move open.
			arrowsVisible = !arrowsVisible && arrowMask != 0;
		}
		// Any key clears a turn message that is showing.
		if (flags != 0 && (turnPhase == 1 || turnPhase == 4 || turnPhase == 6)) {
			DCTuxedo.startSlideOut();
			turnPhase = 0;
		}
		// This centres the selected cell, kept within the map.
		int sx = territories[selectedIndex][0] + (cellWidth >> 1) - (DCTuxedo.screenWidth >> 1);
		int sy = territories[selectedIndex][1] + (cellHeight >> 1) - (DCTuxedo.screenHeight >> 1);
		viewX = Math.max(0, Math.min(sx, mapWidth - DCTuxedo.screenWidth));
		viewY = Math.max(0, Math.min(sy, mapHeight - DCTuxedo.screenHeight));
	}

	private static boolean anyMove() {
		for (int i = 1; i < territoryCount; i++) {
			if (onBoard(i) && openMoves(i, PLAYER) != 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTurnMenu() {
		return boardState != 0 || turnPhase == 2;
	}

	// keys: the menus take them while shown; 9 pauses; the digits and arrows set DCTuxedo.inputFlags
	public static void handleKey(int key, int type) {
		if (boardState == 13) {
			boardMenu.handleKey(key, type);
			return;
		}
		if (boardState == 3 || boardState == 8) {
			boardDialog.handleKey(key, type);
			return;
		}
		// Soft key 9 pauses. Other keys act only on press.
		if (type == 3 && key == 9) {
			DCTuxedo.requestMenu(4);
			return;
		}
		int bit;
		switch (DeviceInput.mapKey(key)) {
		case '4':
			bit = 1;
			break;
		case '6':
			bit = 2;
			break;
		case '2':
			bit = 4;
			break;
		case '8':
			bit = 8;
			break;
		case '5':
			bit = 0x10;
			break;
		default:
			return;
		}
		if (type == 0) {
			DCTuxedo.inputFlags |= bit;
		}
	}

	// the paths, the territories in their owner's colour with a piece, the cursor and the open moves,
	// the score, then the message and the menus
	public static void paintBoard(Graphics g) {
		g.setColor(0xe4f0fa);
		g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		int half = cellWidth >> 1;
		g.setColor(0x6f8fb0);
		for (int i = 1; i < territoryCount; i++) {
			for (int dir = 0; onBoard(i) && dir < 4; dir++) {
				int next = territories[i][6 + dir];
				if (onBoard(next)) {
					g.drawLine(territories[i][0] + half - viewX, territories[i][1] + half - viewY,
							territories[next][0] + half - viewX, territories[next][1] + half - viewY);
				}
			}
		}
		for (int i = 1; i < territoryCount; i++) {
			if (onBoard(i) && owners != null) {
				int x = territories[i][0] - viewX;
				int y = territories[i][1] - viewY;
				g.setColor(owners[i] == PLAYER ? 0x3d7bd9 : owners[i] == PHONE ? 0xd94a3d : 0xffffff);
				g.fillRect(x + 2, y + 2, cellWidth - 4, cellHeight - 4);
				uiSprites[4 + owners[i]].paint(g, x + half, y + half);
				if (i == selectedIndex) {
					uiSprites[19].paint(g, x + half, y + half);
				}
				for (int dir = 0; arrowsVisible && i == selectedIndex && dir < 4; dir++) {
					int next = territories[i][6 + dir];
					if ((arrowMask & 1 << dir) != 0) {
						uiSprites[dir].paint(g, territories[next][0] + half - viewX, territories[next][1] + half - viewY);
					}
				}
			}
		}
		if (owners != null) {
			// the round in play or just played: at the game's end roundNumber already counts the rounds
			DCTuxedo.textStyles[0].drawString(g, (boardState == 8 ? roundNumber : roundNumber + 1) + ": " + count(PLAYER) + " - " + count(PHONE),
					DCTuxedo.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		}
		DCTuxedo.paintSlide(g);
		if (boardState == 13) {
			drawMenu(g, boardMenu, 1000);
		} else if (boardState == 3 || boardState == 8) {
			drawMenu(g, boardDialog, 1000);
		}
	}
}
