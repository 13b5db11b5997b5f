/*
 * Runs a portrait mobile game as one screen state machine. Key events (onPointer) and touch events
 * (onGestureEvent) either set bits in inputFlags or pass through to the active MenuList.
 * updateLogic advances whatever screen currentScreen names, and render paints it. A screen change
 * is only requested through pendingScreen (and pendingMenu for the menu screen 0). The change is
 * applied at the top of the next updateLogic call, so each screen's setup runs exactly once.
 * loadScreenAssets marks the sprite slots a screen needs in assetState and passes through loading
 * screen 1000, which loads one slot per tick before switching to loadMode. Progress is serialized
 * to record "g2" by saveGame and read back by runLoader. Sound, language and the links flag go to
 * record "s2".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTuxedo extends GameMidlet {

	/**
	 * Cached screen size in pixels, refreshed by setScreen(4), loader stage 60 and paintProgress.
	 * Layout and camera clamps read these instead of asking DeviceInput each time.
	 */
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * String 4, loaded in runLoader; the splash screen draws it wrapped only when neither
	 * splashImages[1] nor splashImages[3] exists.
	 */
	private static String loadingText;
	/**
	 * Four image slots. Slots 0, 1 and 3 are filled by runLoader and slot 2 by loadMenuAssets;
	 * slots 0 and 2 are dropped when the splash screen ends.
	 */
	private static Image[] splashImages;
	/**
	 * Set once the whole cheatCode sequence is pressed on screen 0. It enables the '*' and '7'
	 * shortcuts, and it stops saveGame and high-score records.
	 */
	public static boolean cheatEnabled = false;
	/**
	 * Number of cheatCode entries matched so far; a press that does not match the next expected
	 * entry sets it back to 0.
	 */
	private static int cheatIndex;
	/**
	 * Compared with the raw key value before DeviceInput.mapKey, and only on press events (type
	 * 0).
	 */
	private static byte[] cheatCode = { 50, 54, 56, 50, 55, 50, 56, 52, 50 };
	/**
	 * One-shot latch so the splash screen starts music once, after 5000 ms.
	 */
	private static boolean lowMemoryWarned;
	/**
	 * Five intro animations built from frame sets 116 to 120 and played one after another on
	 * screen 3.
	 */
	private static Animation[] introSprites;
	private static Animation bannerSprite;
	private static int introIndex;
	/**
	 * String 81 wrapped to three quarters of the screen width; screens 6 to 9 draw it centred over
	 * bannerSprite.
	 */
	private static String[] wrappedLines;
	/**
	 * Screen to switch to on the next updateLogic; -1 means none is queued. The switch also clears
	 * inputFlags and records previousScreen.
	 */
	private static int pendingScreen;
	public static int currentScreen;
	/**
	 * Screen that was current before the last switch. It chooses play themes, the pause menu's
	 * resume and restart items, and where action 108 returns to.
	 */
	private static int previousScreen;
	/**
	 * Holds the screen that was interrupted while menus 24 to 26 are open, so previousScreen can
	 * be restored when they close.
	 */
	private static int returnScreen;
	/**
	 * Scan position in assetState for the loading screen; index 0 is used for preview sprite setup
	 * rather than an asset.
	 */
	private static int assetLoadIndex;
	private static int assetsLoaded;
	private static int assetsTotal;
	/**
	 * Set by render once the loading bar has been painted; screen 1000 does no work until then, so
	 * the first loading frame appears before any slow loading.
	 */
	private static boolean progressBarShown;
	/**
	 * Screen that the current loading run leads to; getLevelScore also uses it to tell race levels
	 * from 1002 levels.
	 */
	private static int loadMode;
	/**
	 * Post-asset setup step, 0 to 12. It is added to assetsLoaded for the bar, and reaching 12
	 * ends loading.
	 */
	private static int loadStep;
	/**
	 * When set, the result of screen 18 goes through loadScreenAssets instead of a direct switch,
	 * because the chosen target needs sprites loaded.
	 */
	private static boolean deferScreen;
	public static boolean moreGamesSeen;
	/**
	 * Menus by id, 27 slots. A menu item result from 1 to 26 opens the menu with that id, and
	 * results of 100 or more are commands handled in handleMenuSelection.
	 */
	private static MenuList[] menus;
	/**
	 * For each menu id, the menu that the back action (soft-key result 5) opens.
	 */
	private static int[] menuBackScreens;
	private static int pendingMenu;
	/**
	 * Menu shown on screen 0; -1 until the first requestMenu is applied.
	 */
	private static int currentMenu = -1;
	/**
	 * Frame sets for the menu particles; only the first three are picked by updateParticles'
	 * random(3).
	 */
	private static AnimatedSprite[][] particleFrames;
	/**
	 * Particle slots; updateParticles keeps at most four alive, so one slot is always free.
	 */
	private static Animation[] particles;
	private static int particleCount;
	private static Animation[] iconSprites;
	/**
	 * Input bits: 1, 2, 4 and 8 are set by keypad 4, 6, 2 and 8 (or the matching board arrows),
	 * and 0x10 is confirm. Play screens clear a bit on key release, and every screen switch clears
	 * them all.
	 */
	public static int inputFlags;
	public static int holdTimer;
	private static HighScores highScores;
	/**
	 * Object from DeviceInput.createTrialController. Its urlPresent, finished, menu, tick and
	 * handleKey drive screen 18 and decide whether a flow detours through it.
	 */
	private static TrialController saveData;
	private static int elapsedTime;
	/**
	 * Shared step slots. [0] is the music latch (1 pending, 2 started) and [1] the tick counter of
	 * loader screens 1, 23 and 24 and of screen 17. [2] marks that the language is settled and [3]
	 * that settings changed and are not yet saved. [4] and [5] hold screen 17's target screen and
	 * menu; [6] and [7] hold screen 18's target screen and menu. [8] is the language last
	 * previewed in menu 0.
	 */
	private static int[] stepFlags = new int[9];
	/**
	 * True when screen 18 returned 4 or the startup check routed to it. It blocks saveGame, leaves
	 * record commits off after saveProgress, and switches menu 22's first text.
	 */
	private static boolean saveSuppressed;
	private static boolean optionsBuilt = false;
	/**
	 * Set when updateLogic has advanced a screen; render paints the menu, dialog, map and play
	 * screens only while it is set, and clears it on most of them.
	 */
	private boolean needsRepaint;
	/**
	 * Milliseconds gathered between ticks. Most screens step only once it passes 20 and cap it at
	 * 200, so a long stall moves things at most 200 ms at once.
	 */
	private static int frameAccum;
	public static int animTime;
	public static int scrollOffset;
	/**
	 * Arguments for Font.getFont (face, style, size): proportional plain faces in large, medium
	 * and small size.
	 */
	private static final int[][] fontSpecs = { { 32, 0, 16 }, { 32, 0, 0 }, { 32, 0, 8 } };
	private static Font[] fonts;
	/**
	 * Slot 0 (common image) and slot 1 (locale image) are bitmap fonts, slot 3 wraps the system
	 * font, and slot 2 stays null.
	 */
	public static ImageFont[] textStyles;
	/**
	 * Frame sequences by asset slot, 145 entries, filled by the loading screen and loadSpriteSets
	 * from assetIds.
	 */
	public static AnimatedSprite[][] frameSets;
	/**
	 * Per slot: 0 not needed, 1 requested for the next loading run, 2 loaded and kept.
	 */
	private static byte[] assetState;
	/**
	 * Resource id for each slot, read at startup for slots 1 to 144; slot 0 is never read.
	 */
	private static int[] assetIds;
	// camera values are 16.16 fixed point
	private static int cameraX;
	private static int cameraY;
	/**
	 * Camera speed in 16.16 units per millisecond, set by aimCamera and applied by moveCamera.
	 */
	private static int cameraVelX;
	private static int cameraVelY;
	/**
	 * Milliseconds left in the current aimCamera glide; when it runs out, the velocity is zeroed.
	 */
	private static int cameraMoveTime;
	private static int cameraGoalX;
	private static int cameraGoalY;
	/**
	 * Index of the selected territory in GameWorld.territories. resetGame sets it to 61, which is
	 * never entered, drawn with mapSprites[15], and shows its own hint text.
	 */
	public static int currentLevel;
	/**
	 * Decoration sprites, chosen by decoration type minus one in paintMap.
	 */
	private static Animation[] markerSprites;
	/**
	 * Map sprites built on the first map load; slot 5 is never filled. unloadAssets nulls the
	 * array, which makes the map tick reload its assets.
	 */
	private static Animation[] mapSprites;
	/**
	 * Milliseconds of the map wipe-in (done at 512) or the 1002 intro wipe (done at 900).
	 */
	public static int transitionTimer;
	/**
	 * Avatar position on the map, 16.16 world coordinates; it walks toward targetX/targetY.
	 */
	private static int cursorX;
	private static int cursorY;
	private static int targetX;
	private static int targetY;
	/**
	 * Walk direction: -1 idle, 0 up (y falls), 1 right, 2 down, 3 left.
	 */
	private static int moveDirection;
	/**
	 * Milliseconds until the avatar's next idle animation; 0 means a new delay is due once the
	 * current animation ends.
	 */
	private static int idleTimer;
	private static Animation avatar;
	/**
	 * While true, the '*' shortcut on screens 1001 and 1002 does nothing.
	 */
	public static boolean locked;
	public static boolean musicEnabled;
	public static boolean paused2;
	/**
	 * Chooses finishLevel(2) over finishLevel(1) on 1002 results, and the '*' shortcut's finale
	 * pan (mode 5).
	 */
	public static boolean premium;
	public static boolean demoMode;
	/**
	 * Enables snow on non-type-2 levels and the animTime advance.
	 */
	public static boolean showOverlay;
	/**
	 * Per territory: 0 or 1 means not completed; otherwise it holds earned stars plus one (2 to
	 * 4); 5 comes from finishLevel(2) or the map '*' shortcut. For example, 2 stars are stored as
	 * 3.
	 */
	public static byte[] levelStars;
	public static int[] bestScores;
	/**
	 * Total stars collected. It only grows, by star improvements in finishLevel; buying an upgrade
	 * does not lower it, because upgradeCost rises instead.
	 */
	private static int gold;
	/**
	 * Stars earned this run; never saved.
	 */
	private static int earned;
	/**
	 * Unlocked tier, saved with progress; a territory is drawn only when its column 5 is below
	 * tier, and tier 6 makes a new unlock go to screen 8.
	 */
	public static byte tier;
	private static int sceneTime;
	/**
	 * Upgrades bought so far. It sets the next price in upgradeCost, and above 8 no more are
	 * offered.
	 */
	private static int upgradeCount;
	/**
	 * Bit 1 << n is set when upgrade n is bought; play checks bits 1, 32 and 128, and the shop
	 * hides owned items.
	 */
	public static int upgradeFlags;
	/**
	 * When set, screen 0 setup rebuilds the menus once and clears it.
	 */
	public static boolean rebuildMenus;
	/**
	 * Set when setScreen(0) or setScreen(2) arrives in landscape; updateLogic does nothing until
	 * setScreen(1) clears it.
	 */
	private boolean orientationBlocked;
	private static MenuList upgradeMenu;
	/**
	 * Shop phase: 0 waits 500 ms, 1 takes input, 5 leaves to the map after 500 ms.
	 */
	private static byte upgradeMode;
	private static int modeTimer;
	/**
	 * Shop selection from the last event; a change reloads the description message.
	 */
	private static int lastSelection;
	/**
	 * -1 off; a positive value counts up in milliseconds so paintGold blinks the counter, and it
	 * turns off after 15000.
	 */
	private static int blinkTimer = -1;
	/**
	 * Message strip state: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
	 */
	public static int slideState;
	/**
	 * Height of the message strip in pixels; set in loader stage 90 from the locale font height
	 * plus 22.
	 */
	private static int messageHeight = 0;
	/**
	 * Set when the first-level hint is showing, so moving up or down on the map re-targets its
	 * text.
	 */
	private static boolean hintShown;
	/**
	 * Slide timer in milliseconds; in state 2 a nonzero value runs a short pulse of the strip
	 * height.
	 */
	public static int slideProgress;
	private static MenuList messageBox;
	/**
	 * One-time hint flags, 33 entries, saved with progress; only entries 12 and 27 are used here.
	 */
	public static boolean[] seenHints;
	private static Animation[] previewSprites;
	/**
	 * Animation painted centred on the loading screen, one frame per stepFlags[1] value; null for
	 * the intro load.
	 */
	private static Animation previewSprite;
	/**
	 * False after a back action or tap on screen 16, which lets screen 0 re-arm the menu music on
	 * return.
	 */
	private static boolean keyHandled;
	public static int hintCountdown = 2;
	public static boolean advancedUnlocked;

	/**
	 * Price of the next upgrade, read against gold. For example, after three purchases the next
	 * costs 45, and from the ninth on it is 159.
	 */
	private static int upgradeCost() {
		switch (upgradeCount) {
		case 0:
			return 7;
		case 1:
			return 15;
		case 2:
			return 30;
		case 3:
			return 45;
		case 4:
			return 60;
		case 5:
			return 75;
		case 6:
			return 90;
		case 7:
			return 120;
		default:
			return 159;
		}
	}

	/**
	 * True while upgradeCount is 8 or less, which allows nine purchases in all.
	 */
	private static boolean hasMoreUpgrades() {
		if (upgradeCount > 8) {
			return false;
		}
		return true;
	}

	public DCTuxedo() {
		RegStarter.start(this);
	}

	@Override
	public final MenuList createView() {
		return new MenuList();
	}

	/**
	 * Key input. type 0 is a press and type 1 a release, compared after DeviceInput.mapKey with
	 * '2', '4', '5', '6', '8', '*'. type 3 carries soft-key ids defined in registerKeys. Nothing
	 * is handled during loading screen 1000.
	 */
	@Override
	public final void onPointer(int key, int type) {
		if (currentScreen == 1000) {
			return;
		}
		int keyCode = DeviceInput.mapKey(key);
		switch (currentScreen) {
		case 0:
			if (type == 0) {
				// Each matching press moves one place along cheatCode; any other press starts over
				// at the first entry, so the sequence must be typed with no other key between.
				if (key == cheatCode[cheatIndex]) {
					if (++cheatIndex == cheatCode.length) {
						cheatIndex = 0;
						cheatEnabled = true;
						requestMenu(9);
					}
				} else {
					cheatIndex = 0;
				}
			}
			// A first key on the menus arms the menu music for the next tick.
			if (stepFlags[0] == 0) {
				stepFlags[0] = 1;
			}
			if (currentMenu != -1) {
				menus[currentMenu].handleKey(key, type);
				return;
			}
			break;
		case 1:
			return;
		case 2:
			// Confirm on the splash screen with '5' or '*'; updateLogic turns this into a skip.
			if (type == 0 && (keyCode == 53 || keyCode == 42)) {
				inputFlags |= 0x10;
				return;
			}
			break;
		case 3:
			if (type == 3 && key == 14) {
				inputFlags |= 0x10;
			}
			if (type == 0 && keyCode == 53) {
				inputFlags |= 0x10;
				return;
			}
			break;
		// Dialog screens 6 to 9: soft key 7 sets bit 1 and soft keys 1 and 2 set confirm. The next
		// tick reads confirm versus any other bit to pick the outcome.
		case 6:
		case 7:
		case 8:
		case 9:
			if (type == 3 && key == 7) {
				inputFlags |= 1;
				return;
			}
			if (type == 3 && key == 2) {
				inputFlags |= 0x10;
				return;
			}
			if (type == 3 && key == 1) {
				inputFlags |= 0x10;
				return;
			}
			if (currentScreen == 6) {
				menus[16].handleKey(key, type);
			} else if (currentScreen == 7) {
				menus[17].handleKey(key, type);
			} else if (currentScreen == 9) {
				menus[19].handleKey(key, type);
			} else {
				menus[18].handleKey(key, type);
			}
			if (type == 0 && keyCode == 53) {
				inputFlags |= 0x10;
				return;
			}
			break;
		case 13:
			if (type == 0) {
				// Map keys: '4', '6', '2', '8' walk left, right, up and down, and '5' enters the
				// selected territory.
				switch (keyCode) {
				case '2':
					moveToNeighbor(2);
					break;
				case '4':
					moveToNeighbor(0);
					break;
				case '5':
					moveToNeighbor(4);
					break;
				case '6':
					moveToNeighbor(1);
					break;
				case '8':
					moveToNeighbor(3);
					break;
				case '*':
					// Shortcut: marks the territory done, as 5 for type 3, otherwise as three
					// stars plus 3 gold, then reloads the map so markers redraw.
					if (cheatEnabled && levelStars[currentLevel] < 2) {
						if (GameWorld.territories[currentLevel][4] == 3) {
							levelStars[currentLevel] = 5;
						} else {
							levelStars[currentLevel] = 4;
							gold += 3;
							earned += 3;
						}
						loadScreenAssets(13);
					}
					break;
				case '7':
					if (cheatEnabled) {
						// Shortcut to screen 8; the stats array is created first, since later
						// screens read it.
						if (GameWorld.stats == null) {
							GameWorld.stats = new short[32];
							GameWorld.resetStats();
						}
						loadScreenAssets(8);
					}
					break;
				default:
					break;
				}
			}
			if (type == 3) {
				if (key == 9) {
					requestMenu(4);
				}
				// Soft key 205 does the same as moveToNeighbor(4); resetCursor only offers it
				// while the avatar is idle on an enterable territory.
				if (key == 205 && moveDirection == -1 && currentLevel != 61 && GameWorld.territories[currentLevel][4] > 0) {
					slideState = 0;
					slideProgress = 0;
					hintShown = false;
					if (levelStars[currentLevel] >= 2) {
						pendingScreen = 21;
						return;
					}
					loadScreenAssets(1001);
					return;
				}
			}
			break;
		case 14:
			return;
		case 15:
			if (highScores.menu != null) {
				highScores.menu.handleKey(key, type);
			}
			return;
		case 16: {
			// Cleared again only by the back soft key, so screen 0 can tell a back exit from a
			// link exit.
			keyHandled = true;
			if (type == 3 && key == 5) {
				keyHandled = false;
			}
			if (OptionsMenu.currentMenu != null) {
				if (OptionsMenu.menuItems != null) {
					int optionsKey = 0;
					if (type == 0) {
						optionsKey = DeviceInput.mapKey(key);
					}
					// Left and right step OptionsMenu.result through the link pages with
					// wrap-around; with 3 pages, '4' on page 0 goes to page 2.
					if (OptionsMenu.selected >= 0) {
						if (optionsKey == 52) {
							if (--OptionsMenu.result < 0) {
								OptionsMenu.result = OptionsMenu.menuItems.length - 1;
							}
						} else if (optionsKey == 54 && ++OptionsMenu.result > OptionsMenu.menuItems.length - 1) {
							OptionsMenu.result = 0;
						}
					}
				}
				OptionsMenu.currentMenu.handleKey(key, type);
			}
			return;
		}
		case 17:
			return;
		case 18:
			if (saveData.urlPresent && !saveData.finished) {
				if (saveData.menu != null) {
					saveData.menu.handleKey(key, type);
				}
				break;
			}
			return;
		case 20: {
			if (upgradeMode == 1) {
				upgradeMenu.handleKey(key, type);
			}
			if (type == 0) {
				// '5' buys the highlighted upgrade and returns to the map at once, with no loading
				// run.
				switch (keyCode) {
				case '5':
					slideProgress = 0;
					slideState = 0;
					DeviceInput.clearSoftKeys();
					applyUpgrade(upgradeMenu.getSelectedIndex());
					showHint(3);
					pendingScreen = 13;
					break;
				default:
					break;
				}
			}
			// Soft key 201 buys and reloads the map; soft key 5 leaves through phase 5 without
			// buying.
			if (type == 3 && key != 0) {
				if (key == 201) {
					slideProgress = 0;
					slideState = 0;
					DeviceInput.clearSoftKeys();
					applyUpgrade(upgradeMenu.getSelectedIndex());
					loadScreenAssets(13);
				} else if (key == 5 && upgradeMode == 1) {
					slideProgress = 0;
					slideState = 0;
					startUpgradeMode(5);
				}
			}
			// When the highlight has moved, the strip shows that upgrade's description and a
			// height pulse starts.
			int curSel = upgradeMenu.getSelectedIndex();
			if (lastSelection != curSel) {
				showMessage(DeviceInput.getString(getUpgradeTextId(curSel)));
				slideProgress = 1;
				lastSelection = curSel;
				return;
			}
			break;
		}
		case 21:
			// Replay prompt: soft key 2 or '5' means race again, soft key 7 means back to the map.
			if (type == 3 && key == 2) {
				inputFlags |= 16;
				return;
			}
			if (type == 3 && key == 7) {
				inputFlags |= 8;
				return;
			}
			if (type == 0) {
				switch (keyCode) {
				case '5':
					inputFlags |= 16;
					inputFlags |= 16;
					break;
				default:
					break;
				}
			}
			menus[21].handleKey(key, type);
			return;
		case 22:
			if (type == 3 && key == 14) {
				inputFlags |= 0x10;
			}
			if (type == 0 && keyCode == 53) {
				inputFlags |= 0x10;
			}
			if (type == 3 && key == 9) {
				requestMenu(4);
				return;
			}
			break;
		case 24:
			return;
		case 1001:
			// In race state 2 the restart menu gets the key; in states 5 and 6 the result or stats
			// menu does.
			if (RaceScene.state == 2) {
				RaceScene.restartMenu.handleKey(key, type);
			} else if (GameWorld.resultMenu != null) {
				if (RaceScene.state == 5) {
					GameWorld.resultMenu.handleKey(key, type);
				} else if (RaceScene.state == 6) {
					GameWorld.statsMenu.handleKey(key, type);
				}
			}
			// Press sets a held-direction bit and release clears it, so RaceScene sees which keys
			// are held.
			if (type == 0) {
				switch (keyCode) {
				case '2':
					inputFlags |= 4;
					break;
				case '4':
					inputFlags |= 1;
					break;
				case '5':
					inputFlags |= 0x10;
					RaceScene.resultShown = true;
					break;
				case '6':
					inputFlags |= 2;
					break;
				case '8':
					inputFlags |= 8;
					break;
				case '*':
					// Shortcut: ends the hole at the current stroke count.
					if (cheatEnabled && !locked) {
						startSlideOut();
						GameWorld.lastStrokes = RaceScene.strokes;
						GameState.count = RaceScene.strokes;
						RaceScene.state = 3;
					}
					break;
				default:
					break;
				}
			}
			if (type == 1) {
				switch (keyCode) {
				case '2':
					inputFlags &= ~4;
					break;
				case '4':
					inputFlags &= ~1;
					break;
				case '5':
					inputFlags &= ~0x10;
					RaceScene.resultShown = false;
					break;
				case '6':
					inputFlags &= ~2;
					break;
				case '8':
					inputFlags &= ~8;
					break;
				default:
					break;
				}
			}
			if (RaceScene.state == 2) {
				// Restart menu: 202 restarts the hole and 203 returns to the map.
				if (type == 3 && key == 202) {
					DeviceInput.clearSoftKeys();
					DeviceInput.setSoftKey(9, 0);
					RaceScene.initHole();
					inputFlags &= ~0x10;
				} else if (type == 3 && key == 203) {
					DeviceInput.clearSoftKeys();
					DeviceInput.setSoftKey(9, 0);
					loadScreenAssets(13);
				}
				return;
			} else {
				if (RaceScene.state != 5 && RaceScene.state != 6) {
					if (type == 3 && key == 9) {
						requestMenu(4);
					}
					break;
				}
				if (key == 1) {
					RaceScene.resultShown = true;
				}
				// Result screens: 200 shows the stats page and 5 goes back to the results, with
				// the tally restarted from zero.
				if (key == 200) {
					GameWorld.menuTimer = 0;
					GameWorld.statsMenu.resetState();
					RaceScene.state = 6;
				}
				if (key == 5) {
					GameWorld.tallyTimer = GameWorld.tally(GameWorld.getTargetsHit(), GameWorld.levelTarget,
							GameWorld.getTargetCount(), 0, true);
					GameWorld.menuTimer = 0;
					GameWorld.resultMenu.resetState();
					RaceScene.state = 5;
					return;
				}
			}
			break;
		case 1002:
			if (GameWorld.resultMenu != null) {
				// Same result and stats handling as the race, keyed on GameState.mode 3 and 4.
				if (GameState.mode == 3) {
					GameWorld.resultMenu.handleKey(key, type);
				} else if (GameState.mode == 4) {
					GameWorld.statsMenu.handleKey(key, type);
				}
			}
			if (type == 3) {
				if (key == 9) {
					requestMenu(4);
				}
				// In results, soft key 1 requests continue; the mode 3 and 4 tick then calls
				// finishLevel.
				if (GameState.mode == 3 || GameState.mode == 4) {
					if (key == 1) {
						GameState.transitioning = true;
					}
					if (key == 200) {
						GameWorld.menuTimer = 0;
						GameWorld.statsMenu.resetState();
						GameState.mode = 4;
					}
					if (key == 5) {
						GameWorld.tallyTimer = GameWorld.tally(GameWorld.sumOddStats(), GameWorld.levelTarget,
								GameWorld.sumEvenStats(), 0, true);
						GameWorld.menuTimer = 0;
						GameWorld.resultMenu.resetState();
						GameState.mode = 3;
					}
				}
			}
			if (type == 0) {
				switch (keyCode) {
				case '2':
					inputFlags |= 4;
					break;
				case '4':
					inputFlags |= 1;
					break;
				case '5':
					inputFlags |= 0x10;
					GameState.transitioning = true;
					break;
				case '6':
					inputFlags |= 2;
					break;
				case '8':
					inputFlags |= 8;
					break;
				case '*':
					if (cheatEnabled && !locked) {
						startSlideOut();
						// Shortcut: records stat 7 once for each sumEvenStats, then either pans to
						// the finale (premium) or goes straight to results.
						int count = GameWorld.sumEvenStats();
						int i = 0;
						while (i < count) {
							GameWorld.recordStat(7, 1);
							i++;
						}
						if (premium) {
							GameState.stage = 0;
							GameState.mode = 5;
							int cx = GameWorld.targetSprite.width;
							int cy = GameWorld.targetSprite.height;
							// Pans so the target sprite's width and height values are the screen
							// centre, over 3500 ms.
							GameWorld.startPan(cx - (screenWidth >> 1), cy - (screenHeight >> 1), 3500);
						} else {
							GameState.mode = 2;
						}
					}
					break;
				default:
					break;
				}
			}
			if (type == 1) {
				switch (keyCode) {
				case '2':
					inputFlags &= ~4;
					break;
				case '4':
					inputFlags &= ~1;
					break;
				case '5':
					inputFlags &= ~0x10;
					GameState.transitioning = false;
					break;
				case '6':
					inputFlags &= ~2;
					break;
				case '8':
					inputFlags &= ~8;
					break;
				default:
					break;
				}
			}
			return;
		case 1004:
			GameWorld.handleKey(key, type);
			return;
		default:
			break;
		}
	}

	/**
	 * Sets the camera glide toward the current territory and the avatar's walk target. The shift
	 * binds after the subtraction, so the goal is (x - half width) << 16. The speed is the
	 * distance divided by the duration, so moveCamera arrives after that many milliseconds. For
	 * example, 100 px over 1024 ms gives 6400 units per ms.
	 */
	private static final void aimCamera(int duration) {
		cameraGoalX = GameWorld.territories[currentLevel][0] - (screenWidth >> 1) << 16;
		cameraGoalY = GameWorld.territories[currentLevel][1] - (screenHeight >> 1) << 16;
		targetX = GameWorld.territories[currentLevel][0] << 16;
		targetY = GameWorld.territories[currentLevel][1] << 16;
		cameraVelX = (cameraGoalX - cameraX) / duration;
		cameraVelY = (cameraGoalY - cameraY) / duration;
		cameraMoveTime = duration;
	}

	@Override
	public final void onGestureEvent(int posX, int posY, int kind) {
		if (currentScreen == 1000) {
			return;
		}
		switch (currentScreen) {
		case 0:
			// Touches in the bottom 14 px are not sent to the menu.
			if (posY < DeviceInput.getScreenHeight() - 12 - 2) {
				menus[currentMenu].handlePointer(posX, posY, kind);
				return;
			}
			break;
		case 2:
			if (kind == 0) {
				inputFlags |= 0x10;
				return;
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			// Dialogs and result menus take touches only in the middle half of the screen height.
			if (posY >= DeviceInput.getScreenHeight() * 25 / 100 && posY < DeviceInput.getScreenHeight() * 75 / 100) {
				if (currentScreen == 6) {
					menus[16].handlePointer(posX, posY, kind);
				} else if (currentScreen == 7) {
					menus[17].handlePointer(posX, posY, kind);
				} else if (currentScreen == 9) {
					menus[19].handlePointer(posX, posY, kind);
				} else {
					menus[18].handlePointer(posX, posY, kind);
				}
				return;
			}
			break;
		case 13:
			if (kind == 0) {
				// Zones around the avatar's screen position (offset as in paintMap): a 60 px
				// square on it enters; strips left, right, above and below it walk that way. For
				// example, with the avatar centre at (120, 150), a tap at (20, 140) is in the left
				// zone.
				int midX = (cursorX - cameraX >> 16) + 22;
				int midY = (cursorY - cameraY >> 16) + 8;
				if (GameWorld.intersects(posX, posY, 1, 1, 0, midY - 30, midX - 30, 60)) {
					moveToNeighbor(0);
				}
				if (GameWorld.intersects(posX, posY, 1, 1, midX + 30, midY - 30, screenWidth - (midX + 30), 60)) {
					moveToNeighbor(1);
				}
				if (GameWorld.intersects(posX, posY, 1, 1, midX - 30, 0, 60, midY - 30)) {
					moveToNeighbor(2);
				}
				if (GameWorld.intersects(posX, posY, 1, 1, midX - 30, midY + 30, 60, screenHeight - (midY + 30))) {
					moveToNeighbor(3);
				}
				if (GameWorld.intersects(posX, posY, 1, 1, midX - 30, midY - 30, 60, 60)) {
					moveToNeighbor(4);
				}
			}
			break;
		case 14:
			return;
		case 15:
			if (highScores.menu != null) {
				highScores.menu.handlePointer(posX, posY, kind);
			}
			return;
		case 16: {
			int width = DeviceInput.getScreenWidth();
			System.out.println("widht===>         " + width);
			System.out.println("Ax is :-           " + posX);
			keyHandled = true;
			if (kind == 0 || kind == 2) {
				keyHandled = false;
			}
			if (OptionsMenu.currentMenu != null) {
				// Taps on the arrows beside a link page, in a band starting at mid-height, cycle
				// pages like the keys do.
				if (kind == 0 && OptionsMenu.selected != -1 && OptionsMenu.labels.length > 1
						&& posY > DeviceInput.getScreenHeight() / 2
						&& posY <= DeviceInput.getScreenHeight() / 2 + OptionsMenu.leftArrow.getHeight()) {
					if (posX <= OptionsMenu.leftArrow.getWidth() + 5) {
						if (--OptionsMenu.result < 0) {
							OptionsMenu.result = OptionsMenu.menuItems.length - 1;
						}
						return;
					}
					if (posX >= DeviceInput.getScreenWidth() - OptionsMenu.rightArrow.getWidth() - 5) {
						if (++OptionsMenu.result > OptionsMenu.menuItems.length - 1) {
							OptionsMenu.result = 0;
						}
						return;
					}
				}
				OptionsMenu.currentMenu.handlePointer(posX, posY, kind);
			}
			return;
		}
		case 18:
			if (saveData.urlPresent && !saveData.finished) {
				if (saveData.menu != null) {
					saveData.menu.handlePointer(posX, posY, kind);
				}
				return;
			}
			return;
		case 20: {
			if (upgradeMode == 1) {
				upgradeMenu.handlePointer(posX, posY, kind);
			}
			int curSel = upgradeMenu.getSelectedIndex();
			if (lastSelection != curSel) {
				showMessage(DeviceInput.getString(getUpgradeTextId(curSel)));
				slideProgress = 1;
				lastSelection = curSel;
				return;
			}
			break;
		}
		case 1001:
			if (RaceScene.state == 2) {
				RaceScene.restartMenu.handlePointer(posX, posY, kind);
				return;
			}
			if (GameWorld.resultMenu != null) {
				if (posY >= DeviceInput.getScreenHeight() * 25 / 100 && posY < DeviceInput.getScreenHeight() * 75 / 100) {
					if (RaceScene.state == 5) {
						GameWorld.resultMenu.handlePointer(posX, posY, kind);
						return;
					}
					if (RaceScene.state == 6) {
						GameWorld.statsMenu.handlePointer(posX, posY, kind);
						return;
					}
				}
				break;
			}
			// With no result menu open, a press anywhere above the bottom 16 px raises resultShown
			// and a release clears it.
			if (posY < DeviceInput.getScreenHeight() - 14 - 2) {
				if (kind == 0) {
					RaceScene.resultShown = true;
					return;
				}
				if (kind == 1) {
					RaceScene.resultShown = false;
					return;
				}
			}
			break;
		case 1002:
			if (GameWorld.resultMenu != null) {
				if (posY >= DeviceInput.getScreenHeight() * 25 / 100 && posY < DeviceInput.getScreenHeight() * 75 / 100) {
					if (GameState.mode == 3) {
						GameWorld.resultMenu.handlePointer(posX, posY, kind);
						return;
					}
					if (GameState.mode == 4) {
						GameWorld.statsMenu.handlePointer(posX, posY, kind);
						return;
					}
				}
				break;
			}
			// Same hold behaviour for 1002, driving GameState.transitioning.
			if (posY < DeviceInput.getScreenHeight() - 14 - 2) {
				if (kind == 0) {
					GameState.transitioning = true;
					return;
				}
				if (kind == 1) {
					GameState.transitioning = false;
					return;
				}
			}
			break;
		case 1004:
			// Board state 13 shows a menu that takes all touches.
			if (GameWorld.boardState == 13) {
				GameWorld.boardMenu.handlePointer(posX, posY, kind);
				return;
			}
			if (!GameWorld.isTurnMenu()) {
				if (kind == 0) {
					int selectedTerritory = GameWorld.selectedIndex;
					// The tap is moved into world space by adding the board view offset, then
					// tested against each territory cell.
					int px = posX + GameWorld.viewX;
					int py = posY + GameWorld.viewY;
					for (int idx = 0; idx < GameWorld.territories.length; idx++) {
						if (GameWorld.territories[idx] != null) {
							int tx = GameWorld.territories[idx][0];
							int ty = GameWorld.territories[idx][1];
							if (px > tx && px < tx + GameWorld.cellWidth && py > ty && py < ty + GameWorld.cellHeight) {
								boolean disabled = false;
								// tapping a neighbour along an open path moves in that direction
								if (GameWorld.arrowsVisible) {
									// Columns 6 to 9 of the selected territory are its neighbours;
									// a tap on a neighbour whose arrowMask bit is set becomes
									// direction bits 4, 8, 1 or 2.
									if (idx == GameWorld.territories[GameWorld.selectedIndex][6] && (GameWorld.arrowMask & 1) != 0) {
										inputFlags |= 4;
										disabled = true;
									}
									if (idx == GameWorld.territories[GameWorld.selectedIndex][8] && (GameWorld.arrowMask & 4) != 0) {
										inputFlags |= 8;
										disabled = true;
									}
									if (idx == GameWorld.territories[GameWorld.selectedIndex][9] && (GameWorld.arrowMask & 8) != 0) {
										inputFlags |= 1;
										disabled = true;
									}
									if (idx == GameWorld.territories[GameWorld.selectedIndex][7] && (GameWorld.arrowMask & 2) != 0) {
										inputFlags |= 2;
										disabled = true;
									}
								}
								if (!disabled) {
									// A tap on the selected territory confirms it. Clearing the
									// local copy stops a second overlapping cell from confirming
									// in the same pass.
									if (selectedTerritory == idx) {
										inputFlags |= 0x10;
										selectedTerritory = -1;
									} else {
										GameWorld.uiSprites[19].setFrame(0);
										GameWorld.arrowsVisible = false;
										// Choosing a new territory during turn phases 1, 4 or 6
										// cancels that phase and slides its message out.
										if (GameWorld.turnPhase == 1 || GameWorld.turnPhase == 4 || GameWorld.turnPhase == 6) {
											startSlideOut();
											GameWorld.turnPhase = 0;
										}
										GameWorld.selectTerritory(idx);
										selectedTerritory = idx;
									}
								}
							}
						}
					}
				}
				if (kind == 1) {
					inputFlags &= ~0x10;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void setScreen(int arg) {
		if (currentScreen == 1000) {
			return;
		}
		if (arg == 2) {
			if (DeviceInput.getScreenWidth() > DeviceInput.getScreenHeight()) {
				orientationBlocked = true;
			}
			pendingScreen = 24;
		}
		if (arg == 0) {
			if (DeviceInput.getScreenWidth() > DeviceInput.getScreenHeight()) {
				orientationBlocked = true;
			}
			stepFlags[0] = 0;
			MenuList.scrollState = 0;
			// Screens that are themselves menus, loaders or system pages are left where they are.
			if (currentScreen != 1 && currentScreen != 1000 && currentScreen != 24) {
				if (currentScreen != 0 && currentScreen != 16 && currentScreen != 14 && currentScreen != 15 && currentScreen != 1
						&& currentScreen != 24 && currentScreen != 18 && currentScreen != 2 && currentScreen != 23
						&& currentScreen != 1000 && currentScreen != 17) {
					requestMenu(4);
				} else if (currentScreen == 2) {
					requestMenu(2);
				}
			}
		}
		if (arg == 1) {
			orientationBlocked = false;
			if ((currentScreen == 0 && currentMenu != 4 && currentMenu != 5 && currentMenu != 1 && currentMenu != 0
					&& currentMenu != 3) || currentScreen == 18) {
				stepFlags[0] = 1;
			}
			if (currentScreen == 2) {
				pendingScreen = 2;
			}
			MenuList.scrollState = 0;
			inputFlags = 0;
		}
		if (arg == 5) {
			// Frees loaded frame sets before screen 18, which then returns to main menu 2 through
			// stepFlags[6] 0 and [7] 2.
			unloadAssets();
			pendingScreen = 18;
			stepFlags[6] = 0;
			stepFlags[7] = 2;
		}
		if (arg == 4) {
			screenWidth = DeviceInput.getScreenWidth();
			screenHeight = DeviceInput.getScreenHeight();
			buildMenus(true);
			// Re-entered with 0, so a relayout also opens the pause menu over play screens.
			setScreen(0);
			highScores.initMenus();
			saveData.buildMenus();
			loadLinkButtons();
			if (currentScreen == 0) {
				menus[currentMenu].resetState();
				return;
			}
			if (currentScreen == 1001) {
				// Result panels are sized when built, so they are rebuilt for the new size.
				if (RaceScene.state == 4 || RaceScene.state == 5 || RaceScene.state == 6) {
					GameWorld.buildResults(GameWorld.sumOddStats(), GameWorld.levelTarget, GameWorld.sumEvenStats());
					return;
				}
			} else if (currentScreen == 1004) {
				String text;
				// Board dialogs are rebuilt from board state and result; result 3 adds the round
				// number (the next round in state 3).
				if (GameWorld.boardState == 13) {
					GameWorld.relayoutBoard();
					return;
				}
				if (GameWorld.boardState == 8) {
					if (GameWorld.boardResult == 3) {
						text = DeviceInput.format(DeviceInput.getString(121), new String[] { "" + GameWorld.roundNumber });
					} else {
						text = DeviceInput.getString(119);
					}
					GameWorld.boardDialog = createDialog(null, text);
					return;
				}
				if (GameWorld.boardState == 3) {
					if (GameWorld.boardResult == 3) {
						text = DeviceInput.format(DeviceInput.getString(120), new String[] { "" + (GameWorld.roundNumber + 1) });
					} else {
						text = DeviceInput.getString(118);
					}
					GameWorld.boardDialog = createDialog(null, text);
					return;
				}
			} else if (currentScreen == 1002 && (GameState.mode == 2 || GameState.mode == 3 || GameState.mode == 4)) {
				GameWorld.buildResults(GameWorld.sumOddStats(), GameWorld.levelTarget, GameWorld.sumEvenStats());
			}
		}
	}

	/**
	 * Builds the link pages for screen 16. It reads a table from resource 131083: a count byte,
	 * then four ints per entry, stored column-wise so cellData[j][i] is field j of entry i. It
	 * then turns config 5 into one URL per entry. A failed read leaves cellData partly filled.
	 */
	private static void loadLinkButtons() {
		SoundPlayer.stop(true);
		DeviceInput.clearSoftKeys();
		byte[] data = DeviceInput.loadBytes(131083);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteArrayInputStream);
		try {
			byte size = in.readByte();
			OptionsMenu.cellData = new int[4][size];
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < 4; j++) {
					OptionsMenu.cellData[j][i] = in.readInt();
				}
			}
			in.close();
			byteArrayInputStream.close();
		} catch (IOException e) {
		}

		DeviceInput.defineSoftKey(34, 149, 0);
		String linkList;
		String buttonsDatalink[];
		if ((linkList = DeviceInput.getConfig(5)) != null) {
			// entries are separated by "!.!"
			int count = 0;
			int separator;
			// Counts entries. A separator at the very end adds none, so "a!.!" counts 1 and
			// "a!.!!.!b" counts 3.
			for (int start = 0; start < linkList.length(); start = separator + "!.!".length()) {
				count++;
				if ((separator = linkList.indexOf("!.!", start)) == -1) {
					break;
				}
			}
			String[] links = new String[count];
			int start = 0;
			String lang = DeviceInput.getString(150);
			for (int i = 0; i < count; i++) {
				int end;
				if ((end = linkList.indexOf("!.!", start)) == -1) {
					end = linkList.length();
				}
				// An empty entry, such as the middle of "a!.!!.!b", becomes "nolink".
				if (start < end) {
					String url = linkList.substring(start, end);
					if ("none".equals(url)) {
						links[i] = null;
					} else if (!"nolink".equals(url)) {
						// Each query parameter is added only if missing: aid with a fixed value,
						// clk=0, car from config 2, lng from string 150.
						if (url.indexOf("aid=") == -1) {
							url = url + "&aid=YOUR_APP_ID";
						}
						if (url.indexOf("clk=") == -1) {
							url = url + "&clk=0";
						}
						if (url.indexOf("car=") == -1) {
							url = url + "&car=" + DeviceInput.getConfig(2);
						}
						if (url.indexOf("lng") == -1) {
							url = url + "&lng=" + lang;
						}
						links[i] = url;
					} else {
						links[i] = "nolink";
					}
				} else {
					links[i] = "nolink";
				}
				String prop_url;
				// A numbered application property replaces entry i; its value "none", or a value
				// equal to config 25, makes the entry null.
				if ((prop_url = DeviceInput.getAppProperty("DCHOC-GMG-" + i)) != null && !prop_url.equals("")) {
					String trimmed;
					if ((trimmed = prop_url.trim()).equals("none") || trimmed.equals(DeviceInput.getConfig(25))) {
						trimmed = null;
					}
					links[i] = trimmed;
				}
				start = end + "!.!".length();
			}
			buttonsDatalink = links;
		} else {
			// Without config 5 there is a single "none" entry.
			buttonsDatalink = new String[] { "none" };
		}
		OptionsMenu.initMenus(OptionsMenu.cellData[1], OptionsMenu.cellData[3], OptionsMenu.cellData[0],
				OptionsMenu.cellData[2], buttonsDatalink, 34, 5);
	}

	@Override
	public final String[][] getTextTable() {
		return new String[][] { { DeviceInput.getString(140) } };
	}

	@Override
	public final String getText(int value) {
		return "" + value;
	}

	@Override
	public final void resetTimer() {
	}

	@Override
	public final void updateLogic(int delta) {
		// The game is frozen in landscape, since layout assumes portrait.
		if (DeviceInput.getScreenWidth() > DeviceInput.getScreenHeight()) {
			return;
		}
		// The inherited suppressTimer flag is set on every screen except the four play screens.
		if (currentScreen != 1002 && currentScreen != 13 && currentScreen != 1004 && currentScreen != 1001) {
			suppressTimer = true;
		}
		try {
			if (orientationBlocked) {
				return;
			}
			if (pendingScreen != -1) {
				inputFlags = 0;
				previousScreen = currentScreen;
				currentScreen = pendingScreen;
				pendingScreen = -1;
				// The pause menu depends on previousScreen, so it is rebuilt on every switch.
				rebuildPauseMenu();
				switch (currentScreen) {
				case 0:
					elapsedTime = 0;
					inputFlags = 0;
					if (rebuildMenus) {
						buildMenus(true);
						rebuildMenus = false;
					}
					// Coming back from screen 16 with no back press re-arms the menu music.
					if (previousScreen == 16 && !keyHandled && hintCountdown == 0) {
						stepFlags[0] = 1;
						hintCountdown = 2;
					}
					if (previousScreen == 16 && !optionsBuilt) {
						buildMenus(false);
						optionsBuilt = true;
					}
					// These menus paint the themed sky, and loadScreenAssets drops the theme frame
					// sets, so they are reloaded here.
					if (currentMenu == 2 || currentMenu == 4 || currentMenu == 21) {
						loadSpriteSets();
					}
					break;
				case 1:
				case 23:
					if (currentScreen == 23) {
						SoundPlayer.stop(false);
					}
					stepFlags[1] = 0;
					elapsedTime = 0;
					inputFlags = 0;
					instance.resetTimer();
					DeviceInput.clearSoftKeys();
					break;
				case 2:
					inputFlags = 0;
					break;
				case 3:
					DeviceInput.clearSoftKeys();
					DeviceInput.setSoftKey(14, 0);
					elapsedTime = 0;
					inputFlags = 0;
					for (int idx = 0; idx < 5; idx++) {
						introSprites[idx].setFrame(0);
					}
					introIndex = 0;
					SoundPlayer.play(131078, -1);
					break;
				case 5:
					stepFlags[1] = 0;
				// Screen 5 shares this setup after resetting the loader counter.
				case 1000:
					inputFlags = 0;
					DeviceInput.clearSoftKeys();
					SoundPlayer.stop(false);
					break;
				case 6:
				case 7:
				case 8:
				case 9:
					elapsedTime = 0;
					inputFlags = 0;
					sceneTime = 0;
					if (currentScreen == 8) {
						menus[18].resetState();
					} else if (currentScreen == 6) {
						menus[16].resetState();
					} else if (currentScreen == 7) {
						menus[17].resetState();
					} else if (currentScreen == 9) {
						menus[19].resetState();
					}
					break;
				case 13:
					// Result menus from the last level are dropped and progress is saved on each
					// map entry.
					GameWorld.resultMenu = null;
					GameWorld.statsMenu = null;
					saveGame();
					// A new tier shows screen 22 (or 8 at tier 6). This returns before the timer
					// reset, which the next switch does.
					if (GameWorld.tierUnlocked) {
						GameWorld.tierUnlocked = false;
						if (tier != 6) {
							loadScreenAssets(22);
						} else {
							loadScreenAssets(8);
						}
						return;
					} else {
						SoundPlayer.play(131080, -1);
						resetCursor();
					}
					break;
				case 15:
					stepFlags[0] = 1;
					DeviceInput.clearSoftKeys();
					highScores.ready = false;
					// HighScores.meta[3] is the page shown: 1 goes straight to the table when
					// there is one table, 0 opens the list of tables.
					if (HighScores.meta[0] != 1) {
						HighScores.meta[3] = 0;
					} else {
						HighScores.meta[3] = 1;
					}
					break;
				case 16:
					loadLinkButtons();
					break;
				case 18:
					SoundPlayer.stop(true);
					stepFlags[0] = 1;
					DeviceInput.clearSoftKeys();
					break;
				case 20:
					if (upgradeMode == 1) {
						upgradeMenu.resetState();
					}
					break;
				case 21:
					sceneTime = 0;
					inputFlags = 0;
					menus[21].resetState();
					break;
				case 22:
					DeviceInput.clearSoftKeys();
					DeviceInput.setSoftKey(14, 0);
					elapsedTime = 0;
					inputFlags = 0;
					sceneTime = 0;
					break;
				case 24:
					stepFlags[1] = 0;
					break;
				case 1001:
					// The theme changes only when coming from menus, pause or a replay; resuming
					// keeps the one already loaded.
					if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1001) {
						GameWorld.setTheme(3);
					}
					if (RaceScene.state == 2) {
						RaceScene.restartMenu.resetState();
					} else if (RaceScene.state == 4 || RaceScene.state == 5) {
						GameWorld.resultMenu.resetState();
					} else if (RaceScene.state == 6) {
						GameWorld.statsMenu.resetState();
					} else {
						DeviceInput.clearSoftKeys();
						DeviceInput.setSoftKey(9, 0);
					}
					SoundPlayer.play(131081, -1);
					break;
				case 1002:
					if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1002) {
						// Territory column 5 picks the theme, mapped as in loadSpriteSets: 0 or 3
						// give set 2, 1 or 4 give set 1, anything else set 0.
						int mapType = GameWorld.territories[currentLevel][5];
						int screenType = 0;
						if (mapType == 0 || mapType == 3) {
							screenType = 2;
						} else if (mapType == 1 || mapType == 4) {
							screenType = 1;
						}
						GameWorld.setTheme(screenType);
					}
					if (GameState.mode == 2 || GameState.mode == 3) {
						GameWorld.resultMenu.resetState();
					} else if (GameState.mode == 4) {
						GameWorld.statsMenu.resetState();
					} else {
						DeviceInput.clearSoftKeys();
						DeviceInput.setSoftKey(9, 0);
					}
					SoundPlayer.play(131078, -1);
					break;
				case 1004:
					if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1004) {
						GameWorld.setTheme(1);
					}
					GameWorld.startBoard();
					if (GameWorld.boardState == 13) {
						GameWorld.boardMenu.resetState();
					}
					SoundPlayer.play(131082, -1);
					break;
				default:
					break;
				}
				frameAccum = 0;
				instance.resetTimer();
			}
			// A pending menu is applied only once screen 0 is current; requestMenu queues both, so
			// the screen switch happens first within the same call.
			if (pendingMenu != -1 && currentScreen == 0) {
				currentMenu = pendingMenu;
				menus[currentMenu].resetState();
				pendingMenu = -1;
				if (currentMenu == 0) {
					// Records the shown language so handleMenuSelection only reloads strings when
					// the highlight moves.
					stepFlags[8] = menus[currentMenu].getSelectedIndex();
				}
				if (currentMenu != 1 && currentMenu != 0) {
					if (currentMenu == 4 || currentMenu == 5 || currentMenu == 20 || currentMenu == 6 || currentMenu == 3) {
						SoundPlayer.stop(false);
					}
					if ((currentMenu == 2 || currentMenu == 10 || currentMenu == 22 || currentMenu == 11 || currentMenu == 12
							|| currentMenu == 13 || currentMenu == 14 || currentMenu == 15) && hintCountdown == 0) {
						if (!keyHandled) {
							stepFlags[0] = 1;
							hintCountdown = 2;
						} else {
							keyHandled = false;
						}
					}
				}
				inputFlags = 0;
				MenuList.scrollState = 0;
			}
			// Starts menu music once when the latch is pending; the listed menus are left silent.
			if (currentScreen == 0 && currentMenu != 4 && currentMenu != 5 && currentMenu != 1 && currentMenu != 0
					&& currentMenu != 3 && currentMenu != 20 && currentMenu != 7 && currentMenu != 24 && currentMenu != 26
					&& currentMenu != 25 && currentMenu != 6 && stepFlags[0] == 1) {
				SoundPlayer.play(131078, -1);
				stepFlags[0] = 2;
			}
			switch (currentScreen) {
			case 0:
				// Menus from id 2 on animate particles and the sky at 20 ms or longer steps; menus
				// 0 and 1 are handled every call.
				if (currentMenu >= 2) {
					if ((frameAccum += delta) > 20) {
						if (frameAccum > 200) {
							frameAccum = 200;
						}
						handleMenuSelection();
						updateParticles(frameAccum);
						needsRepaint = true;
						frameAccum = 0;
					}
					return;
				}
				handleMenuSelection();
				needsRepaint = true;
				return;
			case 1:
				runLoader(delta);
				return;
			case 2:
				elapsedTime += delta;
				// A key jumps to the second splash part, and a second key ends it. For example, a
				// key at 1200 ms sets 5000, and a key at 6000 sets 9000.
				if (inputFlags != 0) {
					if (elapsedTime < 5000) {
						elapsedTime = 5000;
					} else {
						elapsedTime = 9000;
					}
					inputFlags = 0;
				}
				if (elapsedTime > 5000 && !lowMemoryWarned) {
					if (elapsedTime > 5000) {
						SoundPlayer.play(131078, -1);
						stepFlags[0] = 2;
					}
					lowMemoryWarned = true;
				}
				if (elapsedTime >= 9000) {
					// Frees the first splash image and the sound-prompt image once the splash
					// ends.
					splashImages[0] = null;
					splashImages[2] = null;
					requestMenu(2);
					return;
				}
				return;
			case 3: {
				elapsedTime += delta;
				introSprites[introIndex].advance(delta);
				boolean shouldContinue = false;
				// Each intro animation plays to its end before the next begins; after the fifth,
				// or on any key, the first-tier map is loaded.
				if (introSprites[introIndex].isFinished()) {
					switch (introIndex) {
					case 4:
						shouldContinue = true;
						break;
					default:
						introIndex++;
						break;
					}
				}
				if (inputFlags != 0) {
					shouldContinue = true;
				}
				if (shouldContinue) {
					loadScreenAssets(22);
					return;
				}
				return;
			}
			case 5:
				return;
			case 6:
			case 7:
			case 8:
			case 9:
				if ((frameAccum += delta) > 20) {
					if (frameAccum > 200) {
						frameAccum = 200;
					}
					bannerSprite.advance(frameAccum);
					if (currentScreen == 6) {
						menus[16].update(frameAccum);
					} else if (currentScreen == 9) {
						menus[19].update(frameAccum);
					} else if (currentScreen == 8) {
						menus[18].update(frameAccum);
					} else {
						menus[17].update(frameAccum);
					}
					moveCamera(frameAccum);
					sceneTime += frameAccum;
					if (inputFlags != 0) {
						// Screen 8 leads to screen 9 when gold is at least 165, otherwise to
						// screen 7.
						if (currentScreen == 8) {
							if (gold >= 165) {
								loadScreenAssets(9);
							} else {
								loadScreenAssets(7);
							}
						} else if (currentScreen == 7 || currentScreen == 9) {
							// On 7 and 9, confirm completes the level with result 2, and any other
							// key shows screen 6.
							if ((inputFlags & 0x10) != 0) {
								finishLevel(2);
							} else {
								pendingScreen = 6;
							}
						} else if (currentScreen == 6) {
							// On 6, confirm erases all progress; either way the main menu follows
							// with music re-armed.
							if ((inputFlags & 0x10) != 0) {
								resetGame();
							}
							stepFlags[0] = 1;
							requestMenu(2);
						} else {
							loadScreenAssets(22);
						}
					}
					needsRepaint = true;
					frameAccum = 0;
				}
				return;
			case 13:
				break;
			case 14:
				return;
			case 15: {
				int hasResult = 0;
				suppressTimer = true;
				if (highScores.menus == null) {
					highScores.initMenus();
				}
				// The first tick after a page change installs that page's menu. For the table page
				// it fills five ranks of table meta[2] and sets the back target: 0 (the list) with
				// several tables, -7 (exit) otherwise.
				if (highScores.menu != highScores.menus[HighScores.meta[3]]) {
					highScores.menu = highScores.menus[HighScores.meta[3]];
					if (HighScores.meta[3] == 1) {
						if (HighScores.meta[0] > 1) {
							highScores.menuCodes[1] = 0;
						} else {
							highScores.menuCodes[1] = -7;
						}
						highScores.menu.setHeader(HighScores.labels[HighScores.meta[2]][0], null);
						String recordText = "";
						for (int rank = 1; rank <= 5; rank++) {
							recordText += HighScores.formatRecord(HighScores.meta[2], rank);
							if (rank < 5) {
								recordText += "\\n";
							}
						}
						highScores.menu.setItem(0, 1, recordText, null, -1);
						highScores.menu.layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
					}
					highScores.menu.resetState();
				} else {
					int[] action;
					if ((action = highScores.menu.update(delta)) != null) {
						if (action[0] == 0) {
							// Back follows menuCodes; -7 drops the menus and returns to the main
							// menu, and a list choice opens that table.
							if (action[1] == 5) {
								HighScores.meta[3] = highScores.menuCodes[HighScores.meta[3]];
								if (HighScores.meta[3] == -7) {
									hasResult = 1;
									highScores.menu = null;
									highScores.menus = null;
								}
							}
						} else if (action[0] == 1 && HighScores.meta[3] == 0) {
							HighScores.meta[2] = action[1];
							HighScores.meta[3] = 1;
						}
					}
				}
				if (hasResult == 1) {
					stepFlags[0] = 1;
					requestMenu(2);
				}
				return;
			}
			case 16: {
				int hasScore = 0;
				suppressTimer = true;
				OptionsMenu.counter += delta;
				int finished;
				// With no links the screen closes at once.
				if (OptionsMenu.labels.length == 0) {
					finished = 2;
				} else {
					MenuList selectedMenu = null;
					// result is the page wanted: 0 or more a link page, -1 the back page, -2 the
					// help page. The page in currentMenu is swapped in when it differs, and
					// selected records which page is showing.
					if (OptionsMenu.result >= 0) {
						selectedMenu = OptionsMenu.menuItems[OptionsMenu.result];
					} else if (OptionsMenu.result == -1) {
						selectedMenu = OptionsMenu.backMenu;
					} else if (OptionsMenu.result == -2) {
						selectedMenu = OptionsMenu.helpMenu;
					}
					if (OptionsMenu.currentMenu != null && OptionsMenu.currentMenu == selectedMenu) {
						int[] action;
						if ((action = OptionsMenu.currentMenu.update(delta)) != null) {
							// An action on the help page returns to the link page stored in
							// itemCount; an action on the back page exits.
							if (OptionsMenu.selected < 0) {
								if (OptionsMenu.selected == -2) {
									OptionsMenu.result = OptionsMenu.itemCount;
								} else {
									hasScore = 2;
								}
							} else if (action[1] == OptionsMenu.itemHeight) {
								// Opening a link: "nolink" shows the help page and remembers the
								// index, a successful openUrl exits, and a failed one shows the
								// back page.
								if ((OptionsMenu.linkUrl = OptionsMenu.labels[OptionsMenu.selected]).equals("nolink")) {
									OptionsMenu.itemCount = OptionsMenu.selected;
									OptionsMenu.result = -2;
								} else if (GameMidlet.openUrl(OptionsMenu.linkUrl)) {
									hasScore = 1;
								} else {
									OptionsMenu.result = -1;
								}
							} else {
								hasScore = 2;
							}
						}
					} else {
						OptionsMenu.selected = OptionsMenu.result;
						OptionsMenu.currentMenu = selectedMenu;
						selectedMenu.resetState();
					}
					// Every page and arrow image is released on exit, so loadLinkButtons must run
					// before the next visit.
					if (hasScore != 0) {
						OptionsMenu.selected = 0;
						OptionsMenu.result = 0;
						DeviceInput.clearSoftKeys();
						OptionsMenu.currentMenu = null;
						OptionsMenu.menuItems = null;
						OptionsMenu.backMenu = null;
						OptionsMenu.helpMenu = null;
						OptionsMenu.leftArrow = null;
						OptionsMenu.rightArrow = null;
					}
					finished = hasScore;
				}
				if (finished != 0) {
					requestMenu(2);
				}
				return;
			}
			case 17:
				// Waits one tick after arriving, then goes to stepFlags[4] (or menu stepFlags[5]
				// when that is 0) and saves settings.
				if (stepFlags[1] == 0) {
					stepFlags[1] = 50;
					return;
				}
				if (stepFlags[4] == 0) {
					requestMenu(stepFlags[5]);
				} else {
					pendingScreen = stepFlags[4];
				}
				saveProgress();
				return;
			case 18: {
				int result;
				if ((result = saveData.tick(delta)) != 0) {
					// tick returns nonzero when screen 18 is done; stepFlags[6] then picks the
					// target: 17 restarts the loader, 0 opens menu stepFlags[7], and others switch
					// or load that screen.
					saveSuppressed = result == 4;
					if (result == 3 && stepFlags[6] == 13) {
						requestMenu(2);
						return;
					}
					if (stepFlags[6] == 17) {
						queueScreenWithArg(1, 0);
						return;
					}
					if (stepFlags[6] == 0) {
						requestMenu(stepFlags[7]);
						return;
					}
					if (deferScreen) {
						loadScreenAssets(stepFlags[6]);
						deferScreen = false;
						return;
					}
					pendingScreen = stepFlags[6];
					return;
				}
				return;
			}
			case 20: {
				// The camera is clamped each tick as in moveCamera, though the shop itself does
				// not move it.
				if (cameraX < 0) {
					cameraX = 0;
				} else if (GameWorld.mapWidth > screenWidth && cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
					cameraX = GameWorld.mapWidth - screenWidth << 16;
				}
				if (cameraY >> 16 < GameWorld.cellHeight) {
					cameraY = GameWorld.cellHeight << 16;
				} else if (GameWorld.mapHeight > screenHeight && cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
					cameraY = GameWorld.mapHeight - screenHeight << 16;
				}
				int step = delta;
				updateSlide(delta);
				switch (upgradeMode) {
				case 0:
					if ((modeTimer += step) > 500) {
						startUpgradeMode(1);
					}
					break;
				case 1:
					modeTimer += step;
					upgradeMenu.update(step);
					break;
				case 2:
					if ((modeTimer += step) > 1000) {
						startUpgradeMode(3);
					}
					((MenuList) null).update(step);
					break;
				case 3:
					modeTimer += step;
					((MenuList) null).update(step);
					break;
				case 4:
					if ((modeTimer += step) > 1000) {
						startUpgradeMode(1);
					}
					((MenuList) null).update(step);
					break;
				case 5:
					if ((modeTimer += step) > 500) {
						pendingScreen = 13;
					}
					break;
				default:
					upgradeMenu.update(step);
					break;
				}
				return;
			}
			case 21:
				sceneTime += delta;
				menus[21].update(delta);
				if (inputFlags != 0) {
					if ((inputFlags & 0x10) != 0) {
						loadScreenAssets(1001);
						return;
					}
					// Declining the replay returns to the map; while the first level is
					// unfinished, its hint shows again.
					if (levelStars[1] < 2) {
						if (currentLevel != 61) {
							showMessage(DeviceInput.getString(98));
						} else {
							showMessage(DeviceInput.getString(97));
						}
						startSlideIn();
						hintShown = true;
					}
					pendingScreen = 13;
					return;
				}
				return;
			case 22:
				// Screen 22 starts with the wipe already finished, then continues into the shared
				// map code.
				transitionTimer = 512;
				break;
			case 23:
				// Language change: one stage per tick (0, 25, 75, 100). The bar shows stepFlags[1]
				// of 100, and the menus are rebuilt before returning to menu 5 through screen 17.
				if (stepFlags[1] == 100) {
					buildMenus(true);
					queueScreenWithArg(0, 5);
					return;
				}
				if (stepFlags[1] == 75) {
					stepFlags[1] = 100;
					return;
				}
				if (stepFlags[1] == 25) {
					registerKeys();
					stepFlags[1] = 75;
					return;
				}
				stepFlags[1] = 25;
				return;
			case 24: {
				int loadStageNum;
				// Startup: stepFlags[1] rises by 10 each tick and work happens at 10, 30, 40, 60,
				// 80 and 90, so the bar moves in ten steps.
				if ((loadStageNum = stepFlags[1]) != 0) {
					if (loadStageNum == 10) {
						// Layout written by saveProgress: int sound level, an int language only
						// when there are several languages, then the links-seen flag.
						byte[] data = DeviceInput.readRecord("s2");
						DeviceInput.setSoundLevel(3);
						if (data != null) {
							try {
								ByteArrayInputStream bis = new ByteArrayInputStream(data);
								DataInputStream in = new DataInputStream(bis);
								int soundLevel = in.readInt();
								DeviceInput.setSoundLevel(soundLevel);
								DeviceInput.applyVolume(soundLevel);
								if (DeviceInput.getLanguages().length > 1) {
									DeviceInput.setLanguage(in.readInt());
								}
								moreGamesSeen = in.readBoolean();
							} catch (Exception ex) {
							}
							// A saved record or config 7 marks the language as chosen, so menu 0
							// is skipped.
							stepFlags[2] = 1;
						}
						if (DeviceInput.getConfig(7) != null) {
							stepFlags[2] = 1;
						}
						registerKeys();
						saveData = DeviceInput.createTrialController();
					} else if (loadStageNum == 30) {
						DeviceInput.loadImage(65543);
						fonts = new Font[3];
						fonts[0] = Font.getFont(fontSpecs[0][0], fontSpecs[0][1], fontSpecs[0][2]);
						fonts[1] = Font.getFont(fontSpecs[1][0], fontSpecs[1][1], fontSpecs[1][2]);
						fonts[2] = Font.getFont(fontSpecs[2][0], fontSpecs[2][1], fontSpecs[2][2]);
					} else if (loadStageNum == 40) {
						MenuList.setScrollArrows(new Animation(Animation.loadSequences(new int[] { 131263, 131267 })),
								new Animation(Animation.loadSequences(new int[] { 131273, 131275 })));
					} else if (loadStageNum == 60) {
						textStyles = new ImageFont[4];
						Image commonImage = DeviceInput.loadImage(65544);
						Image localeImage = DeviceInput.loadImage(131072);
						try {
							textStyles[0] = new ImageFont(commonImage, DeviceInput.openResource(65536), fonts[0], 0, 0);
							textStyles[1] = new ImageFont(localeImage, DeviceInput.openResource(65537), fonts[1], 0, 0);
							textStyles[3] = new ImageFont(null, null, fonts[1], 0, -1);
						} catch (Exception ex) {
						}
						DeviceInput.setDefaultFont(textStyles[0]);
						MenuList.setBitmapFonts(textStyles[0], textStyles[0], textStyles[0]);
						screenWidth = DeviceInput.getScreenWidth();
						screenHeight = DeviceInput.getScreenHeight();
					} else if (loadStageNum == 80) {
						loadMenuAssets();
					} else if (loadStageNum == 90) {
						messageBox = new MenuList();
						messageBox.initialize(1, 0, 0);
						messageBox.setHeader("", null);
						messageBox.applyStyle(8);
						messageBox.setBounds(0, screenHeight - messageHeight, screenWidth, screenHeight);
						messageBox.setInstanceBitmapFonts(textStyles[1], null, null);
						// Height is the locale font plus 22 px; showMessage applies it to the
						// bounds each time a message is set.
						messageHeight = textStyles[1].getHeight() + 20 + 2;
						messageBox.resetPadding();
						slideState = 0;
						slideProgress = 0;
					}
				}
				stepFlags[1] += 10;
				if (stepFlags[1] >= 100) {
					// At the end: pick a language if still needed, else let the trial controller
					// take over if it wants, else show the sound prompt, menu 1.
					if (DeviceInput.getLanguages().length > 1 && stepFlags[2] == 0) {
						requestMenu(0);
						return;
					}
					if (saveData.handleKey(2)) {
						saveSuppressed = true;
						pendingScreen = 18;
						stepFlags[6] = 0;
						stepFlags[7] = 1;
						return;
					}
					requestMenu(1);
				}
				return;
			}
			case 1000:
				// Loading screen, one unit of work per tick. Slot 0 sets up the preview sprite
				// (for every mode except the intro). Each later tick loads one requested slot,
				// keeping frames already present, and skips ahead to the next request.
				if (progressBarShown) {
					if (assetsLoaded < assetsTotal && assetLoadIndex < 145) {
						if (assetLoadIndex == 0) {
							if (previewSprites == null) {
								previewSprites = new Animation[4];
							}
							if (loadMode == 3) {
								previewSprite = null;
							} else if (previewSprite == null) {
								previewSprites[0] = new Animation(Animation.loadSequence(131264), false);
								previewSprite = new Animation(Animation.loadSequence(131264), false);
								return;
							}
							assetLoadIndex++;
							return;
						}
						if (assetState[assetLoadIndex] == 1) {
							if (frameSets[assetLoadIndex] == null) {
								frameSets[assetLoadIndex] = Animation.loadSequence(assetIds[assetLoadIndex]);
							}
							assetsLoaded++;
							assetState[assetLoadIndex] = 2;
						}
						if (assetsLoaded < assetsTotal) {
							while (assetLoadIndex < 145 && assetState[assetLoadIndex] != 1) {
								assetLoadIndex++;
							}
						}
						return;
					}
					// After the assets, mode setup runs. Plain modes finish in one step (loadStep
					// jumps to 12). Modes 1001, 1002 and 1004 run steps 0 to 11, one per tick, and
					// the bar reaches 100% when loadStep hits 12. For example, with 30 assets it
					// reads 36/42 after six steps.
					int loadFlag = loadStep;
					int hasLoaded = 1;
					switch (loadMode) {
					case 3:
						if (introSprites == null) {
							introSprites = new Animation[5];
							introSprites[0] = new Animation(frameSets[116], false);
							introSprites[1] = new Animation(frameSets[117], false);
							introSprites[2] = new Animation(frameSets[118], false);
							introSprites[3] = new Animation(frameSets[119], false);
							introSprites[4] = new Animation(frameSets[120], false);
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						bannerSprite = new Animation(frameSets[143], true);
						wrappedLines = MenuList.wrapText(DeviceInput.getString(81), textStyles[0], screenWidth - (screenWidth >> 2));
						break;
					case 13:
					case 20:
					case 22:
						// Map modes show the first-level hint, then fall into the race case to
						// share the map load at step 0.
						if (levelStars[1] < 2) {
							if (currentLevel != 61) {
								showMessage(DeviceInput.getString(98));
							} else {
								showMessage(DeviceInput.getString(97));
							}
							startSlideIn();
							hintShown = true;
						}
					case 1001:
						if (loadFlag == 0) {
							try {
								GameWorld.loadMap(DeviceInput.openResource(65538), 69, false, 4);
								DeviceInput.cleanUp();
							} catch (Exception ex) {
							}
							// Race loads skip the map's avatar, camera and sprite setup.
							if (loadMode != 1001) {
								if (avatar == null) {
									avatar = new Animation(new AnimatedSprite[] { frameSets[72][0], frameSets[73][0],
											frameSets[50][0], frameSets[54][0], frameSets[55][0], frameSets[52][0],
											frameSets[53][0], frameSets[51][0] }, true);
								}
								// Centres the camera on the current territory in 16.16
								// (screenWidth << 15 is half the width), sets a glide, then clamps
								// to the map as moveCamera does.
								if (GameWorld.territories[currentLevel] != null) {
									cursorX = GameWorld.territories[currentLevel][0] << 16;
									cursorY = GameWorld.territories[currentLevel][1] << 16;
									cameraX = cursorX - (screenWidth << 15);
									cameraY = cursorY - (screenHeight << 15);
									aimCamera(1024);
									if (cameraX < 0) {
										cameraX = 0;
									} else if (GameWorld.mapWidth > screenWidth && cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
										cameraX = GameWorld.mapWidth - screenWidth << 16;
									}
									if (cameraY >> 16 < GameWorld.cellHeight) {
										cameraY = GameWorld.cellHeight << 16;
									} else if (GameWorld.mapHeight > screenHeight
											&& cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
										cameraY = GameWorld.mapHeight - screenHeight << 16;
									}
								}
								moveDirection = -1;
								avatar.setSequence(2, -1, false);
								if (mapSprites == null) {
									mapSprites = new Animation[16];
									mapSprites[0] = new Animation(frameSets[81], false);
									mapSprites[1] = new Animation(frameSets[82], false);
									mapSprites[2] = new Animation(frameSets[84], true);
									mapSprites[3] = new Animation(frameSets[83], false);
									mapSprites[4] = new Animation(frameSets[85], false);
									mapSprites[6] = new Animation(frameSets[89], false);
									mapSprites[7] = new Animation(frameSets[132], false);
									mapSprites[8] = new Animation(frameSets[133], false);
									mapSprites[9] = new Animation(frameSets[134], false);
									mapSprites[10] = new Animation(frameSets[135], false);
									mapSprites[13] = new Animation(frameSets[86], true);
									mapSprites[14] = new Animation(frameSets[12], true);
									mapSprites[11] = new Animation(frameSets[90], false);
									mapSprites[12] = new Animation(frameSets[87], true);
									mapSprites[15] = new Animation(frameSets[88], true);
								}
								if (markerSprites == null) {
									markerSprites = new Animation[4];
									markerSprites[0] = new Animation(frameSets[91], false);
									markerSprites[1] = new Animation(frameSets[92], false);
									markerSprites[2] = new Animation(frameSets[93], false);
									markerSprites[3] = new Animation(frameSets[94], true);
								}
								new Animation(frameSets[27], false);
								GameWorld.coinSprite = new Animation(frameSets[144], false);
								if (GameWorld.pointerSprite == null || GameWorld.shadowSprite == null) {
									GameWorld.pointerSprite = new Animation(frameSets[78], false);
									GameWorld.shadowSprite = new Animation(frameSets[33], false);
								}
							}
						}
						if (loadMode == 1001) {
							hasLoaded = 0;
							if (loadFlag == 0) {
								DeviceInput.cleanUp();
							}
							RaceScene.runStage(loadFlag);
						} else if (loadMode == 20) {
							upgradeMenu = new MenuList();
							upgradeMenu.selectionColor = 9688060;
							upgradeMenu.initialize(0, 9, 0);
							upgradeMenu.setHeader(DeviceInput.getString(61), null);
							upgradeMenu.setInstanceBitmapFonts(textStyles[0], null, null);
							// Each upgrade is offered only while not owned; follow-up items take
							// the slot after their prerequisite (7 after 0 at tier 2 or more, 2
							// after 1, 6 after 4, 8 after 5 at tier 3 or more). The slot number is
							// the upgrade number that applyUpgrade and getUpgradeTextId expect.
							if (!GameState.testFlag(upgradeFlags, 1)) {
								upgradeMenu.setAnimatedItem(0, DeviceInput.getString(62), pickSprite(131244), 0);
							} else if (tier >= 2 && !GameState.testFlag(upgradeFlags, 128)) {
								upgradeMenu.setAnimatedItem(7, DeviceInput.getString(78), pickSprite(131247), 7);
							}
							if (!GameState.testFlag(upgradeFlags, 2)) {
								upgradeMenu.setAnimatedItem(1, DeviceInput.getString(64), pickSprite(131245), 1);
							} else if (!GameState.testFlag(upgradeFlags, 4)) {
								upgradeMenu.setAnimatedItem(2, DeviceInput.getString(66), pickSprite(131241), 2);
							}
							if (!GameState.testFlag(upgradeFlags, 8)) {
								upgradeMenu.setAnimatedItem(3, DeviceInput.getString(70), pickSprite(131243), 3);
							}
							if (!GameState.testFlag(upgradeFlags, 16)) {
								upgradeMenu.setAnimatedItem(4, DeviceInput.getString(68), pickSprite(131246), 4);
							} else if (!GameState.testFlag(upgradeFlags, 64)) {
								upgradeMenu.setAnimatedItem(6, DeviceInput.getString(74), pickSprite(131240), 6);
							}
							if (tier >= 2) {
								if (!GameState.testFlag(upgradeFlags, 32)) {
									upgradeMenu.setAnimatedItem(5, DeviceInput.getString(72), pickSprite(131248), 5);
								} else if (tier >= 3 && !GameState.testFlag(upgradeFlags, 256)) {
									upgradeMenu.setAnimatedItem(8, DeviceInput.getString(76), pickSprite(131242), 8);
								}
							}
							upgradeMenu.applyStyle(2);
							upgradeMenu.selectItem(0);
							lastSelection = upgradeMenu.getSelectedIndex();
							showMessage(DeviceInput.getString(getUpgradeTextId(lastSelection)));
							// The menu is half the screen tall but must fit above the message
							// strip with 5 px to spare, and it is centred in that space. For
							// example, height 320 with a 40 px strip gives a 160 px menu at y 57;
							// height 200 gives 155 px at y 0.
							int menuHeight = screenHeight >> 1;
							int maxHeight;
							if ((maxHeight = screenHeight - messageHeight - 5) < menuHeight) {
								menuHeight = maxHeight;
							}
							if (maxHeight == menuHeight) {
								maxHeight = 0;
							} else {
								maxHeight = maxHeight - menuHeight >> 1;
							}
							layoutMenu(upgradeMenu, maxHeight, screenWidth - 10, menuHeight);
							upgradeMenu.setSoftKeyAction(201, 0);
							upgradeMenu.setSoftKeyAction(-1, 1);
							startUpgradeMode(1);
						} else if (loadMode == 22) {
							sceneTime = 0;
							// The tier intro starts on the first unfinished type-3 territory, then
							// glides over 5000 ms to the current one.
							for (int idx = 1; idx < GameWorld.territoryCount; idx++) {
								if (GameWorld.territories[idx] != null
										&& (levelStars[idx] == 1 || levelStars[idx] == 0)
										&& GameWorld.territories[idx][4] == 3) {
									cameraX = GameWorld.territories[idx][0] - (screenWidth >> 1) << 16;
									cameraY = GameWorld.territories[idx][1] - (screenHeight >> 1) << 16;
									if (cameraX < 0) {
										cameraX = 0;
									} else if (GameWorld.mapWidth > screenWidth
											&& cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
										cameraX = GameWorld.mapWidth - screenWidth << 16;
									}
									if (cameraY >> 16 < GameWorld.cellHeight) {
										cameraY = GameWorld.cellHeight << 16;
									} else if (GameWorld.mapHeight > screenHeight
											&& cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
										cameraY = GameWorld.mapHeight - screenHeight << 16;
									}
									aimCamera(5000);
									break;
								}
							}
						}
						break;
					case 1002:
						hasLoaded = 0;
						GameState.handleCommand(loadFlag);
						break;
					case 1004:
						DeviceInput.clearSoftKeys();
						hasLoaded = 0;
						GameWorld.loadBoard(loadFlag);
						DeviceInput.clearSoftKeys();
						break;
					default:
						break;
					}
					if (hasLoaded != 0) {
						loadStep = 12;
					} else {
						loadStep++;
					}
					if (loadStep >= 12) {
						// Loading ends by switching to the target screen and dropping the preview.
						DeviceInput.finishLoading();
						pendingScreen = loadMode;
						previewSprite = null;
					}
					return;
				}
				return;
			case 1001:
				if ((frameAccum += delta) > 20) {
					if (frameAccum > 200) {
						frameAccum = 200;
					}
					RaceScene.update(frameAccum);
					needsRepaint = true;
					frameAccum = 0;
				}
				return;
			case 1002:
				if ((frameAccum += delta) > 20) {
					if (frameAccum > 200) {
						frameAccum = 200;
					}
					if (GameWorld.territories[currentLevel][5] == 2) {
						GameWorld.weatherSprite.advance(frameAccum);
					}
					int step;
					// The play step is measured with the system clock since the last tick and kept
					// within 16 to 200 ms, separately from frameAccum.
					if ((step = (int) ((GameState.timerStart = System.currentTimeMillis()) - GameState.timerEnd)) <= 16) {
						step = 16;
					}
					if (step >= 200) {
						step = 200;
					}
					GameState.timerEnd = GameState.timerStart;
					switch (GameState.mode) {
					case 0:
						GameWorld.updateWorld(step);
						GameWorld.updateEffects(step);
						GameWorld.updateView(step, (GameWorld.startX >> 16) - GameWorld.viewOffsetX,
								(GameWorld.startY >> 16) - GameWorld.viewOffsetY);
						if (transitionTimer < 900) {
							transitionTimer += step;
						}
						// The intro ends once all effects are done and the 900 ms wipe is over.
						if (GameWorld.activeEffects == 0 && transitionTimer >= 900) {
							GameState.mode = 1;
						}
						break;
					case 1: {
						updateSlide(step);
						GameWorld.updateWorld(step);
						switch (GameWorld.playerState) {
						case 1:
							if (GameWorld.player.isFinished()) {
								GameWorld.player.setSequence(2, 1000, false);
							}
						case 0:
						case 2: {
							if (GameState.effectTimer > 0) {
								GameState.effectTimer -= step;
							}
							if (GameState.boostTimer > 0) {
								GameState.boostTimer -= step;
								if (GameState.effectTimer <= 0) {
									GameWorld.spawnEffect((GameWorld.player.originX >> 16) + GameWorld.random(4) - 2,
											(GameWorld.player.originY >> 16) + GameWorld.random(4) - 2, 14);
									GameState.effectTimer = 50;
								}
							}
							if (GameState.transitioning) {
								// A jump from rest starts only when the player's box is clear at
								// its current place; stateTimer 1024 then drives the view
								// zoom-out.
								if (GameWorld.playerState == 0) {
									if (GameWorld.playerState == 0 && GameWorld.collide(
											GameWorld.player.originX - (GameWorld.playerWidth << 16 >> 1),
											GameWorld.player.originY - (GameWorld.playerHeight << 16 >> 1),
											GameWorld.playerWidth, GameWorld.playerHeight, 0, 0, 0) == 0) {
										GameWorld.player.setSequence(1, 1, false);
										GameWorld.playerState = 1;
										GameWorld.stateTimer = 1024;
									}
								} else if (GameWorld.boostCount > 0 && GameState.testFlag(upgradeFlags, 32)) {
									GameWorld.boostCount--;
									GameWorld.playerState = 4;
									if (GameState.showPending) {
										startSlideOut();
										GameState.showPending = false;
										GameState.bonusActive = false;
									}
								}
								// A tap also dismisses the current message and shows any queued
								// one.
								if (!GameState.showPending) {
									startSlideOut();
									if (GameState.pendingMessage != null) {
										showMessage(GameState.pendingMessage);
										startSlideIn();
										if (GameState.deferred) {
											GameState.showPending = true;
										}
										GameState.pendingMessage = null;
									}
								}
								GameState.transitioning = false;
							}
							GameWorld.velY += GameWorld.physics[4] * step;
							int moveX = 0;
							int moveY = 0;
							// At rest the view sits 1/8 screen from the player, vertical speed is
							// held at 0, and passing the right edge of the grid ends the level.
							if (GameWorld.playerState == 0) {
								GameWorld.viewOffsetX = screenWidth >> 3;
								GameWorld.viewOffsetY = screenHeight >> 3;
								if (GameWorld.player.originX >> 16 > GameWorld.cellWidth * GameWorld.columns) {
									GameState.finish(false);
								}
								GameWorld.velY = 0;
								GameWorld.moveX = moveX = GameWorld.velX * (GameWorld.scaleX * step >> 16);
							} else if (GameWorld.playerState == 1) {
								// Air drag takes half the horizontal speed times step over
								// physics[1], never below zero.
								GameWorld.velX -= (GameWorld.velX >> 1) * step / GameWorld.physics[1];
								GameWorld.velY += GameWorld.physics[2] * step;
								if (GameWorld.velX < 0) {
									GameWorld.velX = 0;
								}
								moveX = GameWorld.velX * (GameWorld.scaleX * step >> 16);
								moveY = GameWorld.velY * (GameWorld.scaleY * step >> 16);
							} else if (GameWorld.playerState == 2) {
								GameWorld.velY += GameWorld.physics[4] * step;
								moveX = GameWorld.velX * (GameWorld.scaleX * step >> 16);
								moveY = GameWorld.velY * (GameWorld.scaleY * step >> 16);
							}
							if (GameWorld.playerState != 0) {
								// The view offset moves from 1/8 to 1/2 screen as stateTimer falls
								// from 1024 to 0. For example, width 240 gives a span of 90, so
								// the offset is 30, then 75 at 512, then 120.
								if (GameWorld.stateTimer >= 0) {
									int spanX = (screenWidth >> 1) - (screenWidth >> 3);
									int spanY = (screenHeight >> 1) - (screenHeight >> 3);
									GameWorld.viewOffsetX = (screenWidth >> 1) - (spanX * GameWorld.stateTimer >> 10);
									GameWorld.viewOffsetY = (screenHeight >> 1) - (spanY * GameWorld.stateTimer >> 10);
									GameWorld.stateTimer -= step;
								} else {
									GameWorld.viewOffsetX = screenWidth >> 1;
									GameWorld.viewOffsetY = screenHeight >> 1;
								}
							}
							GameWorld.normalX = 0;
							GameWorld.normalY = 0;
							GameWorld.contactIndex = -1;
							GameState.hitRegistered = false;
							int hit = 0;
							if (GameWorld.playerState != 0) {
								hit = GameWorld.collide(GameWorld.player.originX - (GameWorld.playerWidth << 15),
										GameWorld.player.originY - (GameWorld.playerHeight << 15), GameWorld.playerWidth,
										GameWorld.playerHeight, moveX, moveY, 1);
							}
							if (hit != 0) {
								GameWorld.airTime = 0;
								if (GameWorld.playerState == 1) {
									GameWorld.playerState = 2;
									GameWorld.player.setSequence(3, 1, false);
									GameWorld.spawnEffect(GameWorld.player.originX >> 16, GameWorld.player.originY >> 16, 2);
								}
								// split the velocity into the surface tangent and normal (8-bit fixed point)
								int length = GameWorld.sqrt(GameWorld.normalX * GameWorld.normalX
										+ GameWorld.normalY * GameWorld.normalY) | 1;
								// Normal n and tangent t = (-ny, nx) are in 8-bit fixed point. The
								// new velocity keeps slideFactor/256 of the tangent part and
								// reverses bounceFactor/256 of the normal part. For example, a
								// floor normal (0,-256) has length 257, so n is about (0,-255);
								// velocity (1000,500) splits into about 996 along the floor and
								// -497 off it.
								int nx = (GameWorld.normalX << 8) / length;
								int ny = (GameWorld.normalY << 8) / length;
								int tx = -ny;
								int ty = nx;
								int tangentSpeed = (GameWorld.velX * tx >> 8) + (GameWorld.velY * ty >> 8);
								int tangentX = tangentSpeed * tx >> 8;
								int tangentY = tangentSpeed * ty >> 8;
								int slideX = GameWorld.slideFactor * tangentX >> 8;
								int slideY = GameWorld.slideFactor * tangentY >> 8;
								int normalSpeed = (GameWorld.velX * nx >> 8) + (GameWorld.velY * ny >> 8);
								int bounceX = -(normalSpeed * nx >> 8);
								int bounceY = -(normalSpeed * ny >> 8);
								int reboundX = GameWorld.bounceFactor * bounceX >> 8;
								int reboundY = GameWorld.bounceFactor * bounceY >> 8;
								GameWorld.velX = slideX + reboundX;
								GameWorld.velY = slideY + reboundY;
								// A high slide factor with low bounce counts as sliding: the slope
								// picks the animation, and a speed under 550 drains timeLimit
								// while a faster one resets it to 100. Any other contact is a
								// bounce, which adds to bounceCount.
								if (GameWorld.slideFactor >= 240 && GameWorld.bounceFactor <= 35) {
									GameState.boostTimer = 0;
									if (GameWorld.velX < 0) {
										if (GameWorld.normalX == -160 && GameWorld.normalY == -200) {
											GameWorld.player.setSequence(9, 0, false);
										} else if (GameWorld.normalY == -256) {
											GameWorld.player.setSequence(7, 0, false);
										}
									} else if (GameWorld.normalX == 160 && GameWorld.normalY == -200) {
										GameWorld.player.setSequence(8, 0, false);
									} else if (GameWorld.normalY == -256) {
										GameWorld.player.setSequence(6, 0, false);
									}
									if (GameWorld.magnitude(GameWorld.velX, GameWorld.velY) < 550) {
										GameState.timeLimit -= step;
									} else {
										GameState.timeLimit = 100;
									}
									if (GameState.effectTimer <= 0) {
										GameWorld.spawnEffect((GameWorld.player.originX >> 16) + GameWorld.random(4) - 2,
												(GameWorld.player.originY >> 16) + GameWorld.random(4) - 2, 13);
										GameState.effectTimer = 40;
									}
								} else {
									if (GameState.testFlag(upgradeFlags, 1)) {
										GameState.boostTimer = 900;
									}
									GameWorld.bounceCount++;
									GameWorld.player.setSequence(3 + GameWorld.random(3), -1, false);
									if (!GameState.hitRegistered) {
										GameState.hitRegistered = true;
										GameWorld.spawnHit((GameWorld.player.originX >> 16) + GameWorld.moveX,
												(GameWorld.player.originY >> 16) + GameWorld.moveY);
									}
								}
							}
							GameWorld.prevX = GameWorld.player.originX;
							GameWorld.prevY = GameWorld.player.originY;
							GameWorld.player.originX += GameWorld.moveX;
							GameWorld.player.originY += GameWorld.moveY;
							int currentVelY;
							// Vertical speed is held within physics[23] both ways.
							if ((currentVelY = GameWorld.velY) < -GameWorld.physics[23]) {
								GameWorld.velY = -GameWorld.physics[23];
							} else if (currentVelY > GameWorld.physics[23]) {
								GameWorld.velY = GameWorld.physics[23];
							}
							GameWorld.player.advance(step);
							if ((GameWorld.playerState == 0 || GameWorld.playerState == 1) && GameWorld.trailEnabled
									&& GameState.effectTimer <= 0) {
								GameWorld.spawnEffect((GameWorld.player.originX >> 16) + GameWorld.random(4) - 2,
										(GameWorld.player.originY >> 16) + GameWorld.random(4) - 2, 15);
								GameState.effectTimer = 50;
							}
							// A run ends after 3 bounces, plus 2 for each of upgrades 1 and 128,
							// or when slide time runs out.
							int maxBounces = 3;
							if (GameState.testFlag(upgradeFlags, 1)) {
								maxBounces += 2;
							}
							if (GameState.testFlag(upgradeFlags, 128)) {
								maxBounces += 2;
							}
							if (GameWorld.bounceCount > maxBounces || GameState.timeLimit < 0) {
								GameWorld.stateTimer = 0;
								GameWorld.playerState = 3;
								GameWorld.spawnEffect(GameWorld.player.originX >> 16, GameWorld.player.originY >> 16, 6);
								GameWorld.spawnEffect(GameWorld.player.originX >> 16, GameWorld.player.originY >> 16, 3);
							}
							break;
						}
						case 3:
							// The end state waits at least 500 ms before the finish effect starts,
							// and 1300 ms with no effects before the level finishes.
							if ((GameWorld.stateTimer += step) > 1300 && GameWorld.activeEffects == 0) {
								GameState.finish(true);
								break;
							}
							if (GameWorld.stateTimer > 500 && GameWorld.activeEffects != 1 && !GameState.isFinishing()) {
								GameState.beginFinish(1000);
							}
							break;
						case 4:
							// Aim angle turns by step/8 per ms in 16.16, masked to stay positive.
							// A tap launches along it at the current speed, at least 8500.
							GameState.rotation = GameState.rotation + (step << 16 >> 3) & 0x7fffffff;
							if (GameState.transitioning) {
								int dirX = 256 * GameWorld.sin(GameState.rotation >> 16) >> 10;
								int dirY = 256 * GameWorld.cos(GameState.rotation >> 16) >> 10;
								int speed;
								if ((speed = GameWorld.magnitude(GameWorld.velX, GameWorld.velY)) < 8500) {
									speed = 8500;
								}
								GameWorld.player.setSequence(5, -1, false);
								GameWorld.velX = dirX * speed >> 8;
								GameWorld.velY = dirY * speed >> 8;
								GameWorld.playerState = 2;
								GameWorld.airTime = 0;
								GameState.transitioning = false;
							}
							break;
						default:
							break;
						}
						GameWorld.updateEffects(step);
						GameWorld.updateView(step, (GameWorld.player.originX >> 16) - GameWorld.viewOffsetX,
								(GameWorld.player.originY >> 16) - GameWorld.viewOffsetY);
						if (!GameWorld.splashSprite.isFinished()) {
							GameWorld.splashSprite.advance(step);
						}
						break;
					}
					case 2:
						GameWorld.buildResults(GameWorld.sumOddStats(), GameWorld.levelTarget, GameWorld.sumEvenStats());
						GameState.mode = 3;
						GameWorld.resultMenu.resetState();
						break;
					// Mode 3 also advances the tally, then shares mode 4's menu update; a continue
					// request ends the level.
					case 3:
						GameWorld.tallyTimer += step;
					case 4:
						GameWorld.menuTimer += step;
						if (GameState.mode == 4) {
							GameWorld.statsMenu.update(step);
						} else {
							GameWorld.resultMenu.update(step);
						}
						updateSlide(step);
						if (GameState.transitioning) {
							DeviceInput.clearSoftKeys();
							if (premium) {
								finishLevel(2);
							} else {
								finishLevel(1);
							}
						}
						break;
					case 5:
						GameWorld.updateWorld(step);
						GameWorld.updateEffects(step);
						GameWorld.updateView(step, GameWorld.viewX, GameWorld.viewY);
						// The finale burst at the target fires once after effects settle, and
						// results follow after 5500 ms.
						if (GameWorld.activeEffects == 0 && GameWorld.finaleShown == 0) {
							int cx = GameWorld.targetSprite.width;
							int cy = GameWorld.targetSprite.height;
							GameWorld.spawnEffect(cx, cy, 6);
							GameWorld.spawnEffect(cx, cy, 3);
							GameWorld.spawnExplosion(cx, cy);
							GameWorld.finaleShown = 1;
						}
						if ((GameState.stage += step) > 5500) {
							GameState.mode = 2;
						}
						break;
					default:
						break;
					}
					if (showOverlay || GameWorld.territories[currentLevel][5] == 0) {
						animTime += frameAccum;
					}
					scrollOffset += frameAccum;
					needsRepaint = true;
					frameAccum = 0;
				}
				return;
			case 1004:
				if ((frameAccum += delta) > 20) {
					if (frameAccum > 200) {
						frameAccum = 200;
					}
					GameWorld.updateBoard(frameAccum);
					needsRepaint = true;
					frameAccum = 0;
				}
				return;
			default:
				return;
			}
			// map screens (13 and 22)
			if (currentLevel != 55 && (mapSprites == null || avatar == null)) {
				if (currentScreen == 20) {
					slideProgress = 0;
					slideState = 0;
					DeviceInput.clearSoftKeys();
					applyUpgrade(upgradeMenu.getSelectedIndex());
				}
				loadScreenAssets(13);
			}
			if ((frameAccum += delta) > 20) {
				if (frameAccum > 200) {
					frameAccum = 200;
				}
				if (transitionTimer < 512) {
					transitionTimer += frameAccum;
				} else {
					// The tier intro ends after 5000 ms or on a key, with the camera snapped to
					// the current territory.
					if (currentScreen == 22 && ((sceneTime += frameAccum) > 5000 || inputFlags != 0)) {
						cameraX = GameWorld.territories[currentLevel][0] - (screenWidth >> 1) << 16;
						cameraY = GameWorld.territories[currentLevel][1] - (screenHeight >> 1) << 16;
						cameraVelX = 0;
						cameraVelY = 0;
						cameraMoveTime = 0;
						pendingScreen = 13;
					}
					if (currentScreen == 13) {
						updateSlide(frameAccum);
						// The blink advances by raw delta and turns off after 15000 ms.
						if (blinkTimer > 0) {
							if (blinkTimer > 15000) {
								blinkTimer = -1;
							} else {
								blinkTimer += delta;
							}
						}
					}
					if (mapSprites != null) {
						mapSprites[2].advance(frameAccum);
						mapSprites[13].advance(frameAccum);
						mapSprites[14].advance(frameAccum);
						mapSprites[15].advance(frameAccum);
						mapSprites[12].advance(frameAccum);
					}
					if (markerSprites != null && markerSprites[3] != null) {
						markerSprites[3].advance(frameAccum);
					}
					moveCamera(frameAccum);
					switch (moveDirection) {
					case -1:
						// Idle: after each idle animation ends, a new delay of 1000 plus
						// random(3000) ms starts.
						if (avatar.isFinished() && idleTimer == 0) {
							avatar.setSequence(2, -1, false);
							idleTimer = 1000 + GameWorld.random(3000);
						} else if (idleTimer < 0) {
							avatar.setSequence(2 + GameWorld.random(4), 1, false);
							idleTimer = 0;
						} else if (idleTimer > 0) {
							idleTimer -= delta;
						}
						break;
					case 0:
						// The avatar walks 4500 units (about 0.07 px) per ms, so 100 px takes
						// about 1456 ms; on arrival it snaps to the target and soft keys are
						// refreshed.
						if ((cursorY -= 4500 * frameAccum) < targetY) {
							cursorY = targetY;
							moveDirection = -1;
							resetCursor();
							avatar.setSequence(2 + GameWorld.random(4), 1, false);
						}
						break;
					case 1:
						if ((cursorX += 4500 * frameAccum) > targetX) {
							cursorX = targetX;
							moveDirection = -1;
							resetCursor();
							avatar.setSequence(2 + GameWorld.random(4), 1, false);
						}
						break;
					case 2:
						if ((cursorY += 4500 * frameAccum) > targetY) {
							cursorY = targetY;
							moveDirection = -1;
							resetCursor();
							avatar.setSequence(2 + GameWorld.random(4), 1, false);
						}
						break;
					case 3:
						if ((cursorX -= 4500 * frameAccum) < targetX) {
							cursorX = targetX;
							moveDirection = -1;
							resetCursor();
							avatar.setSequence(2 + GameWorld.random(4), 1, false);
						}
						break;
					default:
						break;
					}
					avatar.advance(frameAccum);
				}
				needsRepaint = true;
				frameAccum = 0;
				return;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Menu particles. If fewer than four are alive, the free slots are filled and nothing moves
	 * that tick. Otherwise each particle loses delta from its lifetime (flags) and moves. width
	 * and height serve as horizontal and vertical speed, in fractions of the screen size.
	 */
	private static void updateParticles(int delta) {
		scrollOffset += delta;
		if (particleCount < 4) {
			int toSpawn = 4 - particleCount;
			particleCount += toSpawn;
			for (int spawn = 0; spawn < toSpawn; spawn++) {
				int slot = 0;
				while (slot < particles.length) {
					if (particles[slot] != null) {
						slot++;
						continue;
					}
					particles[slot] = new Animation(particleFrames[GameWorld.random(3)], true);
					particles[slot].flags = 2000 + GameWorld.random(2000);
					particles[slot].originY = GameWorld.random(screenHeight >> 1) << 16;
					int roll;
					// Above 60 a particle comes from 10 px left of the screen (-655360 is -10 <<
					// 16), from 21 to 60 from the right edge, and otherwise it rises from below
					// the screen.
					if ((roll = GameWorld.random(100)) > 60) {
						particles[slot].originX = -655360;
						particles[slot].width = 2500 + GameWorld.random(5000);
						particles[slot].height = -GameWorld.random(500);
					} else if (roll > 20) {
						particles[slot].originX = screenWidth + 10 << 16;
						particles[slot].width = -2500 - GameWorld.random(5000);
						particles[slot].height = -GameWorld.random(500);
					} else {
						particles[slot].originX = 10 + GameWorld.random(screenWidth - 10 - 10) << 16;
						particles[slot].originY = screenHeight + 10 + GameWorld.random(50) << 16;
						particles[slot].width = -2500 + GameWorld.random(5000);
						particles[slot].height = -15000 - GameWorld.random(10000);
					}
					break;
				}
			}
		} else if (particleCount > 0) {
			for (int idx = 0; idx < particles.length; idx++) {
				if (particles[idx] != null) {
					particles[idx].flags -= delta;
					if (particles[idx].flags > 0) {
						// Screen-relative motion: speed times screen size times delta, shifted
						// into 16.16. Vertical speed gains 25 per ms.
						particles[idx].originX += screenWidth * particles[idx].width * delta >> 7;
						particles[idx].originY += screenHeight * particles[idx].height * delta >> 8;
						particles[idx].height += delta * 25;
						particles[idx].advance(delta);
					} else {
						particleCount--;
						particles[idx] = null;
					}
				}
			}
		}
	}

	/**
	 * Applies the glide and clamps the camera. x stays between 0 and map width minus screen width
	 * (only when the map is wider). y never goes above cellHeight, so the first row stays hidden,
	 * and never below the map's end.
	 */
	private static void moveCamera(int delta) {
		if (cameraMoveTime > 0 && (cameraMoveTime -= delta) <= 0) {
			cameraVelX = 0;
			cameraVelY = 0;
			cameraMoveTime = 0;
		}
		cameraX += cameraVelX * delta;
		cameraY += cameraVelY * delta;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (GameWorld.mapWidth > screenWidth && cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
			cameraX = GameWorld.mapWidth - screenWidth << 16;
		}
		if (cameraY >> 16 < GameWorld.cellHeight) {
			cameraY = GameWorld.cellHeight << 16;
			return;
		}
		if (GameWorld.mapHeight > screenHeight && cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
			cameraY = GameWorld.mapHeight - screenHeight << 16;
		}
	}

	/**
	 * Switches to menu screen 0 with this menu on the next tick.
	 */
	public static final void requestMenu(int menu) {
		pendingScreen = 0;
		pendingMenu = menu;
	}

	/**
	 * Layout must match runLoader's read: byte tier, int gold, int upgradeCount, int upgradeFlags,
	 * a byte per level star, an int per best score, a boolean per hint, then the level as a byte.
	 * If writing fails, null is written to the record.
	 */
	private static void saveGame() {
		if (!cheatEnabled && !saveSuppressed) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			try {
				out.writeByte(tier);
				out.writeInt(gold);
				out.writeInt(upgradeCount);
				out.writeInt(upgradeFlags);
				for (int idx = 0; idx < levelStars.length; idx++) {
					out.writeByte(levelStars[idx]);
				}
				for (int idx = 0; idx < bestScores.length; idx++) {
					out.writeInt(bestScores[idx]);
				}
				for (int idx = 0; idx < seenHints.length; idx++) {
					out.writeBoolean(seenHints[idx]);
				}
				out.writeByte(currentLevel);
				DeviceInput.writeRecord("g2", bos.toByteArray());
			} catch (Exception ex) {
				DeviceInput.writeRecord("g2", null);
			}
		}
		DeviceInput.cleanUp();
	}

	/**
	 * Clears all high-score tables and progress; play restarts at tier 1 on territory 61, and the
	 * "g2" record is written as null.
	 */
	private static void resetGame() {
		if (highScores == null) {
			highScores = DeviceInput.createHighScores();
		}
		for (int idx = 0; idx < HighScores.meta[0]; idx++) {
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < HighScores.meta[1]; col++) {
					HighScores.records[idx][row][col] = 0;
				}
			}
		}
		HighScores.saveRecords();
		for (int idx = 0; idx < levelStars.length; idx++) {
			levelStars[idx] = 0;
			bestScores[idx] = 0;
		}
		for (int idx = 0; idx < seenHints.length; idx++) {
			seenHints[idx] = false;
		}
		tier = 1;
		gold = 0;
		upgradeCount = 0;
		upgradeFlags = 0;
		currentLevel = 61;
		DeviceInput.writeRecord("g2", null);
	}

	/**
	 * Runs the current menu and handles its result. sel[0] 1 is an item action: 1 to 26 opens that
	 * menu, 100 and up are commands. sel[0] 0 is a soft-key action: 5 means back, 13 leaves the
	 * pause menu, and other codes depend on the menu.
	 */
	private static final void handleMenuSelection() {
		int selected;
		int[] sel = menus[currentMenu].update(instance.getLastFrameDelta());
		// Moving the highlight in the language menu loads that language at once as a preview.
		if (currentMenu == 0 && (selected = menus[0].getSelectedIndex()) != stepFlags[8]) {
			String lang = DeviceInput.getLanguages()[selected][1];
			DeviceInput.loadLanguage(lang);
			stepFlags[8] = selected;
		}
		if (currentScreen == 0 && currentMenu != 1 && currentMenu != 0 && currentMenu != 4 && currentMenu != 20
				&& currentMenu != 6 && currentMenu != 5 && currentMenu != 26 && currentMenu != 24 && currentMenu != 25
				&& currentMenu != 3 && pendingMenu == -1 && stepFlags[0] == 1) {
			SoundPlayer.play(131078, -1);
		}
		if (sel != null) {
			if (sel[0] == 1) {
				if ((selected = sel[1]) > 0 && selected < 27) {
					requestMenu(selected);
					if (menus[selected] != null) {
						menus[selected].selectItem(0);
					}
				}
				if (selected == 103) {
					pendingScreen = 15;
				}
				if (selected == 104) {
					pendingScreen = 16;
					moreGamesSeen = true;
					saveProgress();
				}
				if (selected == 111 && saveData.handleKey(4)) {
					stepFlags[6] = 0;
					stepFlags[7] = 2;
					pendingScreen = 18;
				}
				if (selected == 109) {
					pendingScreen = 1;
				}
				// Volume change: applied, confirmed with a sound, and marked unsaved so leaving
				// menus 4 or 5 goes through screen 17, which saves it.
				if (selected == 106) {
					MenuList menu = menus[currentMenu];
					DeviceInput.applyVolume(menu.getValue());
					DeviceInput.setSoundLevel(menu.getValue());
					SoundPlayer.play(131079, 1);
					stepFlags[3] = 1;
					refreshMenuValues();
				}
				if (DeviceInput.getLanguages().length > 1) {
					if (selected == 100) {
						// First language choice: save it, reload strings and menus, then let the
						// trial controller take over or show the sound prompt.
						saveProgress();
						DeviceInput.setLanguage(menus[0].getSelectedIndex());
						registerKeys();
						loadMenuAssets();
						if (saveData.handleKey(2)) {
							pendingScreen = 18;
							stepFlags[6] = 0;
							stepFlags[7] = 1;
						} else {
							pendingScreen = 0;
							requestMenu(1);
						}
					}
					if (selected == 101) {
						// A different language needs the reload screen 23; the same one just goes
						// back to menu 5.
						if (DeviceInput.getLanguage() != menus[6].getSelectedIndex()) {
							DeviceInput.setLanguage(menus[6].getSelectedIndex());
							stepFlags[1] = 0;
							pendingScreen = 23;
						} else {
							requestMenu(5);
						}
					}
				}
				if (selected == 102) {
					// Play: a player with no first-level stars sees the intro, one who can afford
					// an upgrade sees the shop, and anyone else the map. When the trial controller
					// asks first, the same choice is held in stepFlags[6] for after screen 18.
					if (saveData.handleKey(3)) {
						deferScreen = true;
						if (levelStars[1] == 0) {
							stepFlags[6] = 3;
						} else if (hasMoreUpgrades() && upgradeCost() <= gold) {
							stepFlags[6] = 20;
						} else {
							stepFlags[6] = 13;
						}
						pendingScreen = 18;
					} else if (levelStars[1] == 0) {
						loadScreenAssets(3);
					} else if (hasMoreUpgrades() && upgradeCost() <= gold) {
						loadScreenAssets(20);
					} else {
						loadScreenAssets(13);
					}
				}
				if (selected == 112) {
					loadScreenAssets(1004);
				}
				if (selected == 113) {
					if (stepFlags[3] == 1) {
						stepFlags[4] = 1001;
						queueScreenWithArg(previousScreen, -1);
					}
					// Restart opens confirm menu 26 and keeps the race screen in returnScreen.
					returnScreen = previousScreen;
					requestMenu(26);
				}
				if (selected == 108) {
					if (stepFlags[3] == 1) {
						queueScreenWithArg(previousScreen, -1);
					} else {
						pendingScreen = previousScreen;
					}
				}
			}
			if (sel[0] == 0) {
				if ((selected = sel[1]) == 5) {
					// Leaving settings with unsaved changes goes through screen 17 so saveProgress
					// runs.
					if ((currentMenu != 4 && currentMenu != 5) || stepFlags[3] != 1) {
						requestMenu(menuBackScreens[currentMenu]);
					} else {
						queueScreenWithArg(0, menuBackScreens[currentMenu]);
					}
					if (currentMenu == 5) {
						stepFlags[0] = 1;
					}
				}
				if (selected == 13) {
					slideState = 0;
					slideProgress = 0;
					hintShown = false;
					// Leaving the pause menu: from the board or a race it asks for confirmation
					// first (menus 25 or 24); otherwise it goes to the main menu.
					if (previousScreen == 1004) {
						returnScreen = previousScreen;
						requestMenu(25);
					} else if (previousScreen != 1001 && previousScreen != 1002) {
						stepFlags[0] = 1;
						queueScreenWithArg(0, 2);
					} else {
						returnScreen = previousScreen;
						requestMenu(24);
					}
				}
				switch (currentMenu) {
				case 1:
					// Sound prompt: action 2 turns sound on (level 3 if it was off), any other
					// turns it off, then loading screen 1 starts via screen 17.
					if (selected == 2) {
						if (DeviceInput.getSoundLevel() == 0) {
							DeviceInput.setSoundLevel(3);
						}
					} else {
						DeviceInput.setSoundLevel(0);
					}
					queueScreenWithArg(1, 0);
					return;
				case 2:
					if (selected == 6) {
						requestMenu(3);
						return;
					}
					break;
				case 3:
					if (selected == 2) {
						// Action 2 on the exit prompt ends the program through the destroyed flag;
						// any other returns to the main menu.
						instance.destroyed = true;
						return;
					}
					requestMenu(2);
					return;
				case 7:
					if (selected == 1) {
						requestMenu(5);
					}
					break;
				case 9:
					if (selected == 5) {
						requestMenu(menuBackScreens[currentMenu]);
						return;
					}
					break;
				case 20:
					if (selected == 7) {
						requestMenu(menuBackScreens[currentMenu]);
						return;
					}
					if (selected == 2) {
						resetGame();
						requestMenu(5);
						return;
					}
					break;
				case 24:
				case 25:
					// Confirm menus: 7 cancels back to the pause menu with the interrupted screen
					// restored, and 2 confirms.
					if (selected == 7) {
						requestMenu(menuBackScreens[currentMenu]);
						previousScreen = returnScreen;
						rebuildPauseMenu();
						return;
					}
					if (selected == 2) {
						stepFlags[0] = 1;
						queueScreenWithArg(0, 2);
						return;
					}
					break;
				case 26:
					if (selected == 7) {
						requestMenu(menuBackScreens[currentMenu]);
						previousScreen = returnScreen;
						rebuildPauseMenu();
						return;
					}
					if (selected == 2) {
						loadScreenAssets(1001);
						return;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Game loader on screen 1, one stage per tick as stepFlags[1] passes 0, 25, 50, 75, 80 and
	 * 100; paintProgress shows the same value as a bar.
	 */
	private static final void runLoader(int delta) {
		if (delta > 0) {
			elapsedTime += delta;
		}
		if (stepFlags[1] == 0) {
			stepFlags[1] = 25;
			return;
		}
		if (stepFlags[1] == 25) {
			loadingText = DeviceInput.getString(4);
			splashImages[0] = DeviceInput.loadImage(65539);
			splashImages[1] = DeviceInput.loadImage(65540);
			splashImages[3] = DeviceInput.loadImage(65541);
			stepFlags[0] = 1;
			// Particle frames and icons are loaded only once per run.
			if (particles == null) {
				particleFrames = new AnimatedSprite[4][];
				particleFrames[0] = Animation.loadSequence(131102);
				particleFrames[1] = Animation.loadSequence(131087);
				particleFrames[2] = Animation.loadSequence(131141);
				particleFrames[3] = Animation.loadSequence(131128);
			}
			if (iconSprites == null) {
				iconSprites = new Animation[20];
				iconSprites[0] = pickSprite(131086);
				iconSprites[1] = pickSprite(131130);
				iconSprites[2] = pickSprite(131084);
				iconSprites[3] = pickSprite(131139);
				iconSprites[4] = pickSprite(131138);
				iconSprites[5] = pickSprite(131098);
				iconSprites[6] = pickSprite(131103);
				iconSprites[7] = pickSprite(131135);
				iconSprites[8] = pickSprite(131106);
				iconSprites[9] = pickSprite(131092);
				iconSprites[10] = pickSprite(131113);
				iconSprites[11] = pickSprite(131108);
				iconSprites[12] = pickSprite(131111);
				iconSprites[13] = pickSprite(131118);
				iconSprites[14] = pickSprite(131134);
				iconSprites[15] = pickSprite(131097);
				iconSprites[16] = pickSprite(131131);
				iconSprites[17] = pickSprite(131119);
				iconSprites[18] = pickSprite(131147);
				iconSprites[19] = pickSprite(131148);
			}
			if (particles == null) {
				particles = new Animation[5];
			}
			stepFlags[1] = 50;
			return;
		}
		if (stepFlags[1] == 50) {
			levelStars = new byte[GameWorld.territoryCount];
			bestScores = new int[GameWorld.territoryCount];
			seenHints = new boolean[33];
			// Reads "g2" in the order saveGame writes; a missing or short record resets progress.
			byte[] data = DeviceInput.readRecord("g2");
			if (data != null) {
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					DataInputStream stream = new DataInputStream(in);
					tier = stream.readByte();
					gold = stream.readInt();
					upgradeCount = stream.readInt();
					upgradeFlags = stream.readInt();
					for (int idx = 0; idx < levelStars.length; idx++) {
						levelStars[idx] = stream.readByte();
					}
					for (int idx = 0; idx < bestScores.length; idx++) {
						bestScores[idx] = stream.readInt();
					}
					for (int idx = 0; idx < seenHints.length; idx++) {
						seenHints[idx] = stream.readBoolean();
					}
					currentLevel = stream.readByte();
				} catch (Exception ex) {
					resetGame();
				}
			} else {
				resetGame();
			}

			DeviceInput.cleanUp();
			buildMenus(false);
			inputFlags = 0;
			stepFlags[1] = 75;
			return;
		}
		if (stepFlags[1] == 75) {
			buildLevelMenus();
			// Asset table: slot ids from resource 458854 for slots 1 to 144; a short read leaves
			// the rest 0.
			frameSets = new AnimatedSprite[145][];
			assetState = new byte[145];
			assetIds = new int[145];
			DataInputStream dis = DeviceInput.openResource(458854);
			try {
				for (int idx = 1; idx < 145; idx++) {
					assetIds[idx] = dis.readInt();
				}
				dis.close();
			} catch (IOException ex) {
			}

			DeviceInput.cleanUp();
			GameWorld.init();
			GameWorld.setBorderSprite(new Animation(Animation.loadSequence(131100), false));
			loadSpriteSets();
			stepFlags[1] = 80;
			return;
		}
		if (stepFlags[1] == 80) {
			stepFlags[1] = 100;
			pendingScreen = 2;
		}
	}

	/**
	 * Loads the theme frames for the current tier at once and marks them loaded, so they survive
	 * until the next loadScreenAssets. Tiers 1 and 4 use set 2, tiers 2 and 5 set 1, and others
	 * set 0; tier 0 counts as 1.
	 */
	private static void loadSpriteSets() {
		int tierIndex;
		if ((tierIndex = tier - 1) < 0) {
			tierIndex = 0;
		}
		int set;
		if (tierIndex == 0 || tierIndex == 3) {
			set = 2;
		} else if (tierIndex == 1 || tierIndex == 4) {
			set = 1;
		} else {
			set = 0;
		}
		switch (set) {
		case 0:
			frameSets[122] = Animation.loadSequence(131165);
			frameSets[121] = Animation.loadSequence(131166);
			assetState[122] = 2;
			assetState[121] = 2;
			break;
		case 1:
			frameSets[124] = Animation.loadSequence(131177);
			frameSets[123] = Animation.loadSequence(131176);
			assetState[124] = 2;
			assetState[123] = 2;
			break;
		default:
			frameSets[125] = Animation.loadSequence(131181);
			assetState[125] = 2;
			break;
		}
		GameWorld.setTheme(set);
	}

	/**
	 * Goes to screen or menu through screen 17, which saves settings first; screen 0 means open
	 * menu arg.
	 */
	private static final void queueScreenWithArg(int screen, int arg) {
		stepFlags[4] = screen;
		stepFlags[5] = arg;
		stepFlags[1] = 0;
		pendingScreen = 17;
	}

	/**
	 * Both volume controls show the current sound level; nothing happens before menu 5 exists.
	 */
	private static final void refreshMenuValues() {
		if (menus != null && menus[5] != null) {
			int value = DeviceInput.getSoundLevel();
			menus[5].setValue(value);
			menus[4].setValue(value);
			return;
		}
	}

	/**
	 * Writes "s2" in the layout the startup loader reads, with commit on for this write only;
	 * afterwards commit stays off while saves are suppressed. Unsaved changes are marked saved.
	 */
	private static final void saveProgress() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(DeviceInput.getSoundLevel());
			if (DeviceInput.getLanguages().length > 1) {
				out.writeInt(DeviceInput.getLanguage());
			}
			out.writeBoolean(moreGamesSeen);
		} catch (Exception ex) {
		}
		DeviceInput.setRecordCommit(true);
		DeviceInput.writeRecord("s2", bos.toByteArray());
		stepFlags[3] = 0;
		DeviceInput.setRecordCommit(!saveSuppressed);
	}

	@Override
	public final void render(Graphics graphics) {
		try {
			switch (currentScreen) {
			case 0:
				if (needsRepaint) {
					if (currentMenu >= 2) {
						paintSky(graphics);
					}
					menus[currentMenu].paintAt(graphics, 0, 0);
					return;
				}
				break;
			case 1:
				paintProgress(graphics);
				System.gc();
				return;
			case 2:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// The first 5000 ms show splash image 0. After that image 1 is shown, else image
				// 3, else the loading text centred.
				if (elapsedTime > 5000) {
					if (splashImages[1] != null) {
						graphics.drawImage(splashImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
						return;
					}
					if (splashImages[3] != null) {
						graphics.drawImage(splashImages[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
						return;
					}
					String[] lines = MenuList.wrapText(loadingText, textStyles[0], screenWidth);
					int lineY = (screenHeight >> 1) - (lines.length * textStyles[0].getHeight() >> 1);
					for (int idx = 0; idx < lines.length; idx++) {
						textStyles[0].drawString(graphics, lines[idx], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
						lineY += textStyles[0].getHeight();
					}
					break;
				}
				if (splashImages != null && splashImages[0] != null) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(splashImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					return;
				}
				break;
			case 3:
				graphics.setColor(5226992);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				introSprites[introIndex].paint(graphics, screenWidth >> 1, screenHeight >> 1);
				break;
			case 5:
			case 23:
			case 1000: {
				// Bar progress is assets loaded plus setup steps, out of assets plus 12; screen 23
				// shows its own counter out of 100.
				int progress = assetsLoaded + loadStep;
				int progressTotal = assetsTotal + 12;
				if (currentScreen == 23) {
					progress = stepFlags[1];
					progressTotal = 100;
				}
				graphics.setColor(5226992);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (loadMode == 3) {
					graphics.drawImage(splashImages[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				} else if (previewSprite != null) {
					previewSprite.setFrame(stepFlags[1] % previewSprite.getSequenceLength());
					previewSprite.paint(graphics, screenWidth >> 1, screenHeight >> 1);
				}
				int barY = screenHeight - (screenHeight >> 3) - 4;
				graphics.setColor(16777215);
				graphics.drawRect(25, barY, screenWidth - 50, 4);
				graphics.setColor(16552004);
				graphics.fillRect(26, barY + 1, (screenWidth - 50 - 1) * progress / progressTotal, 3);
				// Tells the loading screen that a frame is visible, so work may start.
				progressBarShown = true;
				return;
			}
			case 6:
			case 7:
			case 8:
			case 9:
				if (needsRepaint) {
					graphics.setColor(5226992);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					bannerSprite.paint(graphics, screenWidth >> 1, screenHeight >> 1);
					int cx = screenWidth >> 1;
					int cy = screenHeight >> 1;
					int length = wrappedLines.length;
					int lineHeight = textStyles[0].getHeight() + 2;
					int lineY = cy - lineHeight * (length >> 1);
					for (int idx = 0; idx < length; idx++) {
						textStyles[0].drawString(graphics, wrappedLines[idx], cx, lineY, Graphics.BASELINE | Graphics.HCENTER);
						lineY += lineHeight;
					}
					if (currentScreen == 7) {
						GameWorld.drawMenu(graphics, menus[17], sceneTime);
					} else if (currentScreen == 6) {
						GameWorld.drawMenu(graphics, menus[16], sceneTime);
					} else if (currentScreen == 9) {
						GameWorld.drawMenu(graphics, menus[19], sceneTime);
					}
					needsRepaint = false;
					return;
				}
				break;
			case 13:
			case 22:
				if (needsRepaint) {
					// Wipe progress is t*t/1024, reaching 256 at t = 512; for example t = 256
					// gives 64, so the reveal speeds up.
					if (transitionTimer < 512) {
						paintMap(graphics);
						paintGold(graphics);
						paintWipe(graphics, transitionTimer * transitionTimer << 8 >> 18, 0);
					} else {
						paintMap(graphics);
						if (currentScreen == 13) {
							paintSlide(graphics);
						}
						paintGold(graphics);
					}
					needsRepaint = false;
					return;
				}
				break;
			case 14:
				return;
			case 15:
				paintBackground(graphics);
				if (highScores.menu != null) {
					highScores.menu.paintAt(graphics, 0, 0);
				}
				return;
			case 16:
				paintBackground(graphics);
				if (OptionsMenu.selected < 0) {
					if (OptionsMenu.selected == -1) {
						OptionsMenu.backMenu.paintAt(graphics, 0, 0);
					}
					if (OptionsMenu.selected == -2) {
						OptionsMenu.helpMenu.paintAt(graphics, 0, 0);
					}
					return;
				}
				if (OptionsMenu.currentMenu != null) {
					int menuOffset = 0;
					if (OptionsMenu.itemCount > 1) {
						menuOffset = OptionsMenu.rightArrow.getWidth() + 5;
					}
					OptionsMenu.currentMenu.paintAt(graphics, menuOffset, 0);
					if (OptionsMenu.selected > -1 && OptionsMenu.itemCount > 1) {
						int offset = OptionsMenu.counter / 120 % 5;
						graphics.drawImage(OptionsMenu.leftArrow, 5 - offset, DeviceInput.getScreenHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
						graphics.drawImage(OptionsMenu.rightArrow, DeviceInput.getScreenWidth() - 5 + offset,
								DeviceInput.getScreenHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
					}
				}
				return;
			case 17:
				return;
			case 18:
				paintBackground(graphics);
				if (saveData.urlPresent && saveData.menu != null) {
					saveData.menu.paintAt(graphics, 0, 0);
				}
				return;
			case 20: {
				paintMap(graphics);
				switch (upgradeMode) {
				case 2:
					GameWorld.drawMenu(graphics, null, 1001);
					break;
				case 3:
					GameWorld.drawMenu(graphics, null, modeTimer);
					break;
				case 4:
					GameWorld.drawMenu(graphics, null, 10001 - modeTimer);
					break;
				default:
					GameWorld.drawMenu(graphics, upgradeMenu, 1001);
					break;
				}
				paintSlide(graphics);
				return;
			}
			case 21:
				paintSky(graphics);
				GameWorld.drawMenu(graphics, menus[21], sceneTime);
				return;
			case 24:
				paintProgress(graphics);
				System.gc();
				return;
			case 1001:
				if (needsRepaint) {
					RaceScene.paint(graphics);
					needsRepaint = false;
					return;
				}
				break;
			case 1002:
				if (needsRepaint) {
					switch (GameState.mode) {
					case 0:
						GameWorld.render(graphics);
						GameWorld.renderEntities(graphics);
						GameWorld.renderEffects(graphics);
						if (GameWorld.territories[currentLevel][5] != 2 && showOverlay) {
							GameWorld.renderSnow(graphics, animTime);
						}
						GameState.paintHud(graphics);
						if (transitionTimer < 900) {
							paintWipe(graphics, (transitionTimer << 8) / 900, 3);
						}
						break;
					case 1:
						GameWorld.render(graphics);
						GameWorld.renderEntities(graphics);
						GameState.paintOverlay(graphics);
						GameWorld.renderEffects(graphics);
						if (GameWorld.territories[currentLevel][5] != 2 && showOverlay) {
							GameWorld.renderSnow(graphics, animTime);
						}
						GameState.paintHud(graphics);
						paintSlide(graphics);
						break;
					case 3:
						graphics.setColor(8237251);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						// The score tally plays after the first 512 ms of the result screen.
						if (GameWorld.tallyTimer > 512) {
							int sumOdd = GameWorld.sumOddStats();
							int sumEven = GameWorld.sumEvenStats();
							GameWorld.tally(sumOdd, GameWorld.levelTarget, sumEven, GameWorld.tallyTimer - 512, false);
						}
						GameWorld.drawPanel(graphics, GameWorld.resultMenu, GameWorld.menuTimer, true, false);
						paintSlide(graphics);
						break;
					case 4:
						graphics.setColor(8237251);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						GameWorld.drawMenuCentered(graphics, GameWorld.statsMenu, GameWorld.menuTimer);
						break;
					case 5:
						GameWorld.render(graphics);
						GameWorld.renderEntities(graphics);
						GameState.paintOverlay(graphics);
						GameWorld.renderEffects(graphics);
						if (GameWorld.territories[currentLevel][5] != 2 && showOverlay) {
							GameWorld.renderSnow(graphics, animTime);
						}
						GameState.paintHud(graphics);
						break;
					default:
						break;
					}
					needsRepaint = false;
					return;
				}
				break;
			case 1004:
				if (needsRepaint) {
					GameWorld.paintBoard(graphics);
					needsRepaint = false;
					return;
				}
				break;
			default:
				break;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Draws the map at the camera: paths between unlocked territories, plain markers, then
	 * decorations and territory markers with the avatar in between. Without map sprites only a
	 * flat colour is drawn.
	 */
	private static void paintMap(Graphics graphics) {
		if (mapSprites == null) {
			graphics.setColor(5232383);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		int camX = cameraX >> 16;
		int camY = cameraY >> 16;
		GameWorld.renderGrass(graphics, 0, screenWidth, screenHeight, camX, camY);
		int iconW = 5;
		int iconH = 5;
		int tileW = 10;
		int tileH = 10;
		int stepX = 0;
		int stepY = 0;
		if (mapSprites != null) {
			// Tile sizes come from the path sprites; each visibility box is twice a tile in size,
			// centred on the point.
			tileW = (iconW = mapSprites[9].getBoundsWidth()) << 1;
			stepX = mapSprites[9].getBoundsHeight();
			stepY = mapSprites[7].getBoundsWidth();
			tileH = (iconH = mapSprites[7].getBoundsHeight()) << 1;
		}
		// paths between territories
		for (int idx = 1; idx < GameWorld.territoryCount; idx++) {
			if (GameWorld.territories[idx] != null && GameWorld.territories[idx][5] < tier) {
				int tx = GameWorld.territories[idx][0] - camX;
				int ty = GameWorld.territories[idx][1] - camY;
				// Column 7 is the right neighbour (a horizontal path) and column 8 the lower one
				// (a vertical path). A path is drawn only when either end's box is on screen.
				for (int side = 7; side <= 8; side++) {
					if (GameWorld.territories[idx][side] > 0
							&& GameWorld.territories[GameWorld.territories[idx][side]] != null) {
						boolean connectionDrawn = GameWorld.intersects(0, 0, screenWidth, screenHeight, tx - iconW,
								ty - iconH, tileW, tileH);
						int segW;
						int segH;
						if (side == 8) {
							segW = 1;
							segH = GameWorld.territories[GameWorld.territories[idx][side]][1] - ty - camY;
							connectionDrawn |= GameWorld.intersects(0, 0, screenWidth, screenHeight, tx - iconW,
									ty + segH - iconH, tileW, tileH);
						} else {
							segW = GameWorld.territories[GameWorld.territories[idx][side]][0] - tx - camX;
							segH = 1;
							connectionDrawn |= GameWorld.intersects(0, 0, screenWidth, screenHeight, tx + segW - iconW,
									ty - iconH, tileW, tileH);
						}
						if (connectionDrawn) {
							// Paths use sprites 7 and 9 when both ends have stars, and sprites 8
							// and 10 otherwise. Each is tiled along the segment under a clip, so
							// the last tile is cut.
							if (levelStars[idx] != 0 && levelStars[GameWorld.territories[idx][side]] != 0) {
								if (side != 6 && side != 8) {
									graphics.setClip(tx, 0, segW, screenHeight);
									for (int px = tx; px < tx + segW; px += stepY) {
										mapSprites[7].paint(graphics, px, ty);
									}
								} else {
									graphics.setClip(0, ty, screenWidth, segH);
									for (int py = ty; py < ty + segH; py += stepX) {
										mapSprites[9].paint(graphics, tx, py);
									}
								}
							} else if (side != 6 && side != 8) {
								graphics.setClip(tx, 0, segW, screenHeight);
								for (int px = tx; px < tx + segW; px += stepY) {
									mapSprites[8].paint(graphics, px, ty);
								}
							} else {
								graphics.setClip(0, ty, screenWidth, segH);
								for (int py = ty; py < ty + segH; py += stepX) {
									mapSprites[10].paint(graphics, tx, py);
								}
							}
						}
					}
				}
			}
		}
		int markerStart = GameWorld.territoryCount;
		markerStart += 20;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int markerIdx = 1; markerIdx < markerStart; markerIdx++) {
			int marker;
			// Plain points (type 0) with stars get sprite 0; territory 61 is skipped here and
			// drawn with sprite 15 instead.
			if ((marker = GameWorld.markerIds[markerIdx]) < 256 && GameWorld.territories[marker] != null
					&& GameWorld.territories[marker][5] < tier && levelStars[marker] != 0) {
				int mx = GameWorld.territories[marker][0] - camX;
				int my = GameWorld.territories[marker][1] - camY;
				if (GameWorld.territories[marker][4] == 0 && marker != 61
						&& GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[0])) {
					mapSprites[0].paint(graphics, mx, my);
				}
			}
		}
		int avatarX = (cursorX - cameraX >> 16) + 22;
		int avatarY = (cursorY - cameraY >> 16) + 1 + 8;
		boolean avatarDrawn = false;
		int lastMarkerY = 0;
		int homeX = GameWorld.territories[61][0] - camX;
		int homeY = GameWorld.territories[61][1] - camY;
		if (mapSprites[15] != null && GameWorld.isVisible(0, 0, screenWidth, screenHeight, homeX, homeY, mapSprites[15])) {
			mapSprites[15].paint(graphics, homeX, homeY);
		}
		// markers and decorations, with the avatar drawn in y order
		for (int markerIdx = 1; markerIdx < markerStart; markerIdx++) {
			int marker;
			// Entries of 256 or more point into decorations, three ints each: type, x, y.
			if ((marker = GameWorld.markerIds[markerIdx]) >= 256) {
				int slot = (marker - 256) * 3;
				if (GameWorld.decorations[slot] != 0) {
					int mx = GameWorld.decorations[slot + 1] - camX;
					int my = GameWorld.decorations[slot + 2] - camY;
					// The avatar is drawn just before the first entry below it that follows one at
					// or above it, so it overlaps correctly; if none qualifies it is drawn last.
					if (!avatarDrawn && avatar != null && lastMarkerY <= avatarY && my > avatarY) {
						avatar.paint(graphics, avatarX, avatarY);
						avatarDrawn = true;
					}
					lastMarkerY = my;
					if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my,
							markerSprites[GameWorld.decorations[slot] - 1])) {
						markerSprites[GameWorld.decorations[slot] - 1].paint(graphics, mx, my);
					}
				}
			} else if (GameWorld.territories[marker] != null && GameWorld.territories[marker][5] < tier
					&& GameWorld.territories[marker][4] != 0) {
				int mx = GameWorld.territories[marker][0] - camX;
				int my = GameWorld.territories[marker][1] - camY;
				// Marker by stars. 0 uses sprite 3, or 13 for type 3. 1 uses sprite 2, or 13 for
				// types 2 and 3. Completed ones use sprite 4, or 13 plus 11 for type 2.
				switch (levelStars[marker]) {
				case 0:
					if (GameWorld.territories[marker][4] == 3) {
						if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[13])) {
							mapSprites[13].paint(graphics, mx, my);
						}
						break;
					}
					if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[3])) {
						mapSprites[3].paint(graphics, mx, my);
					}
					break;
				case 1:
					if (GameWorld.territories[marker][4] == 2) {
						if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[13])) {
							mapSprites[13].paint(graphics, mx, my);
						}
						break;
					}
					if (GameWorld.territories[marker][4] == 3) {
						if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[13])) {
							mapSprites[13].paint(graphics, mx, my);
						}
						break;
					}
					if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[2])) {
						mapSprites[2].paint(graphics, mx, my);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					if (GameWorld.territories[marker][4] == 2) {
						if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[13])) {
							mapSprites[13].paint(graphics, mx, my);
						}
						if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[11])) {
							mapSprites[11].paint(graphics, mx, my);
						}
					} else if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[4])) {
						mapSprites[4].paint(graphics, mx, my);
					}
					if (GameWorld.territories[marker][4] != 3 && levelStars[marker] >= 2 && levelStars[marker] <= 4) {
						// Star badge frame is stars, that is levelStars minus 1; for example
						// levelStars 3 shows frame 2.
						mapSprites[6].setFrame(levelStars[marker] - 2 + 1);
						if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[6])) {
							mapSprites[6].paint(graphics, mx, my);
						}
					}
					break;
				default:
					break;
				}
				if (GameWorld.territories[marker][4] == 3) {
					if (levelStars[marker] != 1 && levelStars[marker] != 0) {
						if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[12])) {
							mapSprites[12].paint(graphics, mx, my);
						}
					} else if (GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[14])) {
						mapSprites[14].paint(graphics, mx, my);
					}
				}
				if (marker != 61 && GameWorld.territories[marker][4] == 2
						&& GameWorld.isVisible(0, 0, screenWidth, screenHeight, mx, my, mapSprites[11])) {
					mapSprites[11].paint(graphics, mx, my);
				}
				if (!avatarDrawn && avatar != null && lastMarkerY <= avatarY && my > avatarY) {
					avatar.paint(graphics, avatarX, avatarY);
					avatarDrawn = true;
				}
				lastMarkerY = my;
			}
		}
		if (!avatarDrawn && avatar != null) {
			avatar.paint(graphics, avatarX, avatarY);
		}
	}

	private static void paintBackground(Graphics graphics) {
		MenuList.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
	}

	private static void paintSky(Graphics graphics) {
		// Sky: solid colour 0 above and colour 3 below a band around cloudY, two 137 px gradients,
		// then two cloud layers and the particles.
		int cloudY = screenHeight - screenHeight / 5;
		int skyTopH = cloudY - 110;
		if (skyTopH > 0) {
			graphics.setColor(GameWorld.skyColors[0]);
			graphics.fillRect(0, 0, screenWidth, skyTopH);
		}
		int skyBottomY = cloudY + 110;
		if (skyBottomY < screenHeight) {
			graphics.setColor(GameWorld.skyColors[3]);
			graphics.fillRect(0, skyBottomY, screenWidth, screenHeight - skyBottomY);
		}
		MenuList.fillGradient(graphics, 0, skyTopH, screenWidth, 137, GameWorld.skyColors[0], GameWorld.skyColors[1], 5);
		MenuList.fillGradient(graphics, 0, cloudY, screenWidth, 137, GameWorld.skyColors[2], GameWorld.skyColors[3], 5);
		int cloudW = GameWorld.cloudSprites[0].getBoundsWidth();
		int cloudX = GameWorld.cloudSprites[0].getBoundsX();
		// The front clouds move one sprite width per 4000 ms, the back ones per 10000 ms. For
		// example, scrollOffset 2000 with width 100 starts the front layer at -50.
		int cloudStart = -cloudW * (scrollOffset % 4000) / 4000;
		while (cloudStart + cloudW < 0) {
			cloudStart += cloudW;
		}
		while (cloudStart - cloudX < screenWidth) {
			GameWorld.cloudSprites[0].paint(graphics, cloudStart, cloudY);
			cloudStart += cloudW;
		}
		if (GameWorld.cloudSprites[1] != null) {
			cloudStart = -cloudW * (scrollOffset % 10000) / 10000;
			while (cloudStart + cloudW < 0) {
				cloudStart += cloudW;
			}
			while (cloudStart - cloudX < screenWidth) {
				GameWorld.cloudSprites[1].paint(graphics, cloudStart, cloudY);
				cloudStart += cloudW;
			}
		}
		if (particleCount > 0) {
			for (int idx = 0; idx < particles.length; idx++) {
				if (particles[idx] != null) {
					particles[idx].paint(graphics, particles[idx].originX >> 16, particles[idx].originY >> 16);
				}
			}
		}
	}

	/**
	 * Loader bar at half the screen width, centred; it fills (half - 3) * stepFlags[1] / 100
	 * pixels, so at width 240 and 50 it is 58 px.
	 */
	private static final void paintProgress(Graphics graphics) {
		screenWidth = DeviceInput.getScreenWidth();
		screenHeight = DeviceInput.getScreenHeight();
		int half = screenWidth / 2;
		int quarter = screenWidth / 4;
		int barY = screenHeight - 6 >> 1;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (stepFlags[1] <= 100) {
			graphics.setColor(0);
			graphics.drawRect(quarter, barY, half, 6);
			graphics.fillRect(quarter + 2, barY + 2, (half - 3) * stepFlags[1] / 100, 3);
		}
	}

	/**
	 * Defines the soft-key ids used with setSoftKey and menu actions in this class.
	 */
	private static final void registerKeys() {
		DeviceInput.defineSoftKey(1, 50, 0);
		DeviceInput.defineSoftKey(0, 52, 0);
		DeviceInput.defineSoftKey(2, 53, 0);
		DeviceInput.defineSoftKey(5, 54, 2);
		DeviceInput.defineSoftKey(6, 55, 3);
		DeviceInput.defineSoftKey(14, 18, 0);
		DeviceInput.defineSoftKey(7, 56, 2);
		DeviceInput.loadImage(65542);
		DeviceInput.defineSoftKey(9, 57, 2);
		DeviceInput.defineSoftKey(13, 58, 2);
		DeviceInput.defineSoftKey(200, 20, 0);
		DeviceInput.defineSoftKey(201, 3, 0);
		DeviceInput.defineSoftKey(202, 46, 0);
		DeviceInput.defineSoftKey(203, 112, 2);
		DeviceInput.defineSoftKey(204, 19, 0);
		DeviceInput.defineSoftKey(205, 21, 0);
	}

	/**
	 * Builds the main menu (2), exit prompt (3), pause (4), settings (5) and menu 22 from current
	 * strings, and when rebuild is set the level menus too. It needs splashImages, iconSprites and
	 * saveData to exist first.
	 */
	private static final void buildMenus(boolean rebuild) {
		if (menus == null) {
			menus = new MenuList[27];
		}
		if (highScores == null) {
			highScores = DeviceInput.createHighScores();
		}
		menus[2] = new MenuList();
		menus[2].initialize(0, 11, 0);
		if (splashImages[3] != null) {
			menus[2].setHeader(null, splashImages[3]);
		} else {
			menus[2].setHeader(DeviceInput.getString(4), splashImages[3]);
		}
		menus[2].setSoftKeyAction(0, 0);
		menus[2].setSoftKeyAction(6, 1);
		String savedText;
		if (!saveData.urlPresent) {
			savedText = null;
		} else {
			savedText = DeviceInput.getString(35);
		}
		// The first item appears only when the trial controller has a URL.
		if (savedText != null) {
			menus[2].setAnimatedItem(0, savedText, iconSprites[2], 111);
		}
		menus[2].setAnimatedItem(2, DeviceInput.getString(5), iconSprites[10], 102);
		menus[2].setAnimatedItem(3, DeviceInput.getString(15), iconSprites[17], 112);
		menus[2].setAnimatedItem(8, DeviceInput.getString(7), iconSprites[3], 10);
		menus[2].setAnimatedItem(4, DeviceInput.getString(8), iconSprites[13], 5);
		menus[2].setAnimatedItem(5, DeviceInput.getString(33), iconSprites[7], 103);
		// The links item is weighted into slot 1 until visited, then moves to slot 6.
		if (!moreGamesSeen && DeviceInput.getConfig(5) != null) {
			menus[2].setAnimatedItem(1, DeviceInput.getString(32), iconSprites[2], 104);
			menus[2].setItemWeights(new int[] { 300, 200, 300, 200, 1000, 200 });
		}
		if (moreGamesSeen && DeviceInput.getConfig(5) != null) {
			menus[2].setAnimatedItem(6, DeviceInput.getString(32), iconSprites[2], 104);
		}
		menus[2].setAnimatedItem(9, DeviceInput.getString(14), iconSprites[0], 22);
		menus[2].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[2].selectItem(0);
		menus[3] = new MenuList();
		menus[3].initialize(1, 1, 3);
		menus[3].setSoftKeyAction(2, 0);
		menus[3].setSoftKeyAction(7, 1);
		menus[3].setItem(0, 1, DeviceInput.getString(13), null, -1);
		menus[3].setHeader(DeviceInput.getString(55), null);
		menus[3].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		if (menus[4] == null) {
			menus[4] = new MenuList();
		}
		rebuildPauseMenu();
		menus[5] = new MenuList();
		menuBackScreens[5] = 2;
		menus[5].initialize(0, 8, 0);
		menus[5].setSoftKeyAction(0, 0);
		menus[5].setSoftKeyAction(5, 1);
		menus[5].setHeader(DeviceInput.getString(8), null);
		buildPauseMenu(menus[5]);
		if (DeviceInput.getLanguages().length > 1) {
			menus[5].setAnimatedItem(7, DeviceInput.getString(11), iconSprites[4], 6);
		}
		menus[5].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());

		menus[22] = new MenuList();
		menus[22].initialize(1, 3, 0);
		menus[22].setHeader(DeviceInput.getString(14), null);
		if (saveSuppressed) {
			menus[22].setItem(0, 1, DeviceInput.getString(24), null, -1);
		} else {
			menus[22].setItem(0, 1, DeviceInput.getString(23), null, -1);
		}
		menus[22].setItem(2, 1, DeviceInput.getString(25), null, -1);
		menus[22].setSoftKeyAction(5, 1);
		menuBackScreens[22] = 2;
		menus[22].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());

		if (rebuild) {
			buildLevelMenus();
		}
	}

	/**
	 * Builds the language menus (only when there are several languages), dialogs 16 to 19 and 21,
	 * help topics 10 to 15, reset confirm 20, menu 9 and confirm menus 24 to 26. Dialogs come from
	 * createDialog, so textStyles and screen size must already be set.
	 */
	private static final void buildLevelMenus() {
		if (DeviceInput.getLanguages().length > 1) {
			String[][] langs = DeviceInput.getLanguages();
			menus[6] = new MenuList();
			menuBackScreens[6] = 5;
			menus[6].initialize(0, langs.length, 0);
			menus[6].setSoftKeyAction(0, 0);
			menus[6].setSoftKeyAction(5, 1);
			menus[6].setHeader(DeviceInput.getString(11), null);
			for (int idx = 0; idx < langs.length; idx++) {
				menus[6].setItem(idx, 0, langs[idx][0], null, 101);
			}
			menus[6].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
			menus[7] = new MenuList();
			menus[7].initialize(1, langs.length, 0);
			menus[7].setSoftKeyAction(1, 0);
			menus[7].setItem(0, 1, DeviceInput.getString(12), null, -1);
			menus[7].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		}
		menus[18] = createDialog(null, "");
		menus[17] = createDialog(null, DeviceInput.getString(80));
		menus[17].setSoftKeyAction(2, 0);
		menus[17].setSoftKeyAction(7, 1);
		menus[19] = createDialog(null, DeviceInput.getString(139));
		menus[19].setSoftKeyAction(2, 0);
		menus[19].setSoftKeyAction(7, 1);
		menus[16] = createDialog(null, DeviceInput.getString(17));
		menus[16].setSoftKeyAction(2, 0);
		menus[16].setSoftKeyAction(7, 1);
		menus[10] = new MenuList();
		menus[10].initialize(0, 5, 0);
		menus[10].setHeader(DeviceInput.getString(7), null);
		// Help list items open menus 11 to 15, and each of those goes back to 10.
		menus[10].setItem(0, 0, DeviceInput.getString(88), null, 11);
		menus[10].setItem(1, 0, DeviceInput.getString(91), null, 12);
		menus[10].setItem(2, 0, DeviceInput.getString(89), null, 13);
		menus[10].setItem(3, 0, DeviceInput.getString(90), null, 14);
		menus[10].setItem(4, 0, DeviceInput.getString(92), null, 15);
		menus[10].setSoftKeyAction(0, 0);
		menus[10].setSoftKeyAction(5, 1);
		menuBackScreens[10] = 2;
		menus[10].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[10].selectItem(0);
		menus[11] = new MenuList();
		menus[11].initialize(1, 1, 0);
		menus[11].setHeader(DeviceInput.getString(88), null);
		String title = DeviceInput.getString(82);
		String body = title + "\\n\\n" + DeviceInput.getString(83);
		menus[11].setItem(0, 1, body, null, 0);
		menuBackScreens[11] = 10;
		menus[11].setSoftKeyAction(5, 1);
		menus[11].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[12] = new MenuList();
		menus[12].initialize(1, 1, 0);
		menus[12].setHeader(DeviceInput.getString(91), null);
		menus[12].setItem(0, 1, DeviceInput.getString(85), null, 0);
		menuBackScreens[12] = 10;
		menus[12].setSoftKeyAction(5, 1);
		menus[12].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[13] = new MenuList();
		menus[13].initialize(1, 1, 0);
		menus[13].setHeader(DeviceInput.getString(89), null);
		menus[13].setItem(0, 1, DeviceInput.getString(86), null, 0);
		menuBackScreens[13] = 10;
		menus[13].setSoftKeyAction(5, 1);
		menus[13].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[14] = new MenuList();
		menus[14].initialize(1, 1, 0);
		menus[14].setHeader(DeviceInput.getString(90), null);
		menus[14].setItem(0, 1, DeviceInput.getString(87), null, 0);
		menuBackScreens[14] = 10;
		menus[14].setSoftKeyAction(5, 1);
		menus[14].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[15] = new MenuList();
		menus[15].initialize(1, 1, 0);
		menus[15].setHeader(DeviceInput.getString(92), null);
		menus[15].setItem(0, 1, DeviceInput.getString(84), null, 0);
		menuBackScreens[15] = 10;
		menus[15].setSoftKeyAction(5, 1);
		menus[15].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[20] = new MenuList();
		menus[20].initialize(1, 1, 3);
		menus[20].setHeader(DeviceInput.getString(16), null);
		menus[20].setItem(0, 1, DeviceInput.getString(17), null, 0);
		menuBackScreens[20] = 5;
		menus[20].setSoftKeyAction(2, 0);
		menus[20].setSoftKeyAction(7, 1);
		menus[20].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[21] = createDialog(null, DeviceInput.getString(93));
		menus[21].setSoftKeyAction(2, 0);
		menus[21].setSoftKeyAction(7, 1);
		menus[9] = new MenuList();
		menus[9].initialize(1, 3, 3);
		menus[9].setItem(0, 1, DeviceInput.getString(141), null, -1);
		menus[9].setSoftKeyAction(5, 1);
		menuBackScreens[9] = 2;
		menus[9].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[24] = new MenuList();
		menus[24].initialize(1, 1, 3);
		menus[24].setHeader(DeviceInput.getString(10), null);
		menus[24].setItem(0, 1, DeviceInput.getString(137), null, 0);
		menuBackScreens[24] = 4;
		menus[24].setSoftKeyAction(2, 0);
		menus[24].setSoftKeyAction(7, 1);
		menus[24].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[26] = new MenuList();
		menus[26].initialize(1, 1, 3);
		menus[26].setHeader(DeviceInput.getString(10), null);
		menus[26].setItem(0, 1, DeviceInput.getString(137), null, 0);
		menuBackScreens[26] = 4;
		menus[26].setSoftKeyAction(2, 0);
		menus[26].setSoftKeyAction(7, 1);
		menus[26].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		menus[25] = new MenuList();
		menus[25].initialize(1, 1, 3);
		menus[25].setHeader(DeviceInput.getString(10), null);
		menus[25].setItem(0, 1, DeviceInput.getString(138), null, 0);
		menuBackScreens[25] = 4;
		menus[25].setSoftKeyAction(2, 0);
		menus[25].setSoftKeyAction(7, 1);
		menus[25].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		refreshMenuValues();
		DeviceInput.clearSoftKeys();
	}

	/**
	 * Adds the volume control (action 106) to a menu. The pause menu also gets restart (113) after
	 * a race or 1002 level; other menus get the reset entry that opens menu 20.
	 */
	private static final void buildPauseMenu(MenuList menu) {
		if (menu == null) {
			return;
		}
		String[] values = { DeviceInput.getString(39), DeviceInput.getString(38) };
		menu.setOptionItem(3, DeviceInput.getString(42), iconSprites[8], 0, 5, 106);
		menu.setValue(DeviceInput.getSoundLevel());
		if (menus[4] == menu && (previousScreen == 1001 || previousScreen == 1002)) {
			menus[4].setAnimatedItem(6, DeviceInput.getString(9), iconSprites[12], 113);
		}
		if (menus[4] != menu) {
			menu.setAnimatedItem(6, DeviceInput.getString(16), iconSprites[11], 20);
		}
	}

	/**
	 * Recreates the pause menu when it exists. A resume item (action 108) is added only when there
	 * is a screen to return to; previousScreen 0 is replaced by returnScreen first.
	 */
	public static final void rebuildPauseMenu() {
		if (menus != null && menus[4] != null) {
			if (previousScreen == 0) {
				previousScreen = returnScreen;
			}
			menus[4] = new MenuList();
			menuBackScreens[4] = 2;
			menus[4].initialize(0, 8, 0);
			menus[4].setSoftKeyAction(0, 0);
			menus[4].setSoftKeyAction(13, 1);
			menus[4].setHeader(DeviceInput.getString(57), null);
			if (previousScreen != 0) {
				menus[4].setAnimatedItem(0, DeviceInput.getString(6), iconSprites[1], 108);
			}
			buildPauseMenu(menus[4]);
			menus[4].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
			refreshMenuValues();
			return;
		}
	}

	/**
	 * Creates a fresh menu table, dropping every menu built before, and builds the language picker
	 * (0) and sound prompt (1); buildMenus must run again afterwards.
	 */
	private static final void loadMenuAssets() {
		splashImages = new Image[4];
		splashImages[2] = Animation.loadImage(131117);
		menus = new MenuList[27];
		menuBackScreens = new int[27];
		if (DeviceInput.getLanguages().length > 1) {
			String[][] langs = DeviceInput.getLanguages();
			menus[0] = new MenuList();
			menus[0].initialize(0, langs.length, 3);
			menus[0].setSoftKeyAction(0, 0);
			for (int idx = 0; idx < langs.length; idx++) {
				menus[0].setItem(idx, 0, langs[idx][0], null, 100);
			}
			menus[0].applyStyle(10);
			menus[0].setInstanceBitmapFonts(textStyles[0], textStyles[1], textStyles[1]);
			menus[0].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
		}
		menus[1] = new MenuList();
		menus[1].initialize(1, 2, 3);
		menus[1].setSoftKeyAction(2, 0);
		menus[1].setSoftKeyAction(7, 1);
		menus[1].setItem(0, 1, null, new Image[] { splashImages[2] }, -1);
		menus[1].setItem(1, 1, DeviceInput.getString(45), null, -1);
		menus[1].applyStyle(1);
		menus[1].setInstanceBitmapFonts(textStyles[0], textStyles[1], textStyles[1]);
		menus[1].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
	}

	/**
	 * Drops every loaded frame set (state 2) and the map objects that use them; requested slots
	 * (state 1) are kept.
	 */
	private static final void unloadAssets() {
		for (int idx = 0; idx < 145; idx++) {
			if (assetState[idx] != 0 && assetState[idx] != 1) {
				assetState[idx] = 0;
				frameSets[idx] = null;
			}
		}
		mapSprites = null;
		avatar = null;
		GameWorld.coinSprite = null;
	}

	/**
	 * Stops sound and resets every slot to 0. It marks the slots the target screen needs, then
	 * starts loading screen 1000, or switches at once when nothing is needed. A slot listed twice
	 * counts once, since the total is counted from the array.
	 */
	public static void loadScreenAssets(int screen) {
		SoundPlayer.stop(false);
		unloadAssets();
		for (int idx = 0; idx < 145; idx++) {
			if (assetState[idx] != 2) {
				assetState[idx] = 0;
			}
		}
		switch (screen) {
		case 3:
			assetState[116] = 1;
			assetState[117] = 1;
			assetState[118] = 1;
			assetState[119] = 1;
			assetState[120] = 1;
			break;
		case 8:
			assetState[143] = 1;
			break;
		case 13:
		case 20:
		case 22:
			transitionTimer = 0;
			assetState[72] = 1;
			assetState[73] = 1;
			assetState[50] = 1;
			assetState[78] = 1;
			assetState[33] = 1;
			assetState[144] = 1;
			assetState[27] = 1;
			assetState[78] = 1;
			assetState[33] = 1;
			assetState[81] = 1;
			assetState[82] = 1;
			assetState[84] = 1;
			assetState[85] = 1;
			assetState[89] = 1;
			assetState[83] = 1;
			assetState[86] = 1;
			assetState[90] = 1;
			assetState[12] = 1;
			assetState[87] = 1;
			assetState[88] = 1;
			assetState[132] = 1;
			assetState[133] = 1;
			assetState[134] = 1;
			assetState[135] = 1;
			assetState[91] = 1;
			assetState[92] = 1;
			assetState[93] = 1;
			assetState[94] = 1;
			assetState[53] = 1;
			assetState[52] = 1;
			assetState[51] = 1;
			assetState[55] = 1;
			assetState[54] = 1;
			assetState[95] = 1;
			break;
		case 1001:
			assetState[19] = 1;
			assetState[78] = 1;
			assetState[33] = 1;
			assetState[23] = 1;
			assetState[22] = 1;
			assetState[81] = 1;
			assetState[82] = 1;
			assetState[73] = 1;
			assetState[56] = 1;
			assetState[57] = 1;
			assetState[61] = 1;
			assetState[45] = 1;
			assetState[69] = 1;
			assetState[75] = 1;
			assetState[76] = 1;
			assetState[59] = 1;
			assetState[61] = 1;
			assetState[62] = 1;
			assetState[58] = 1;
			assetState[50] = 1;
			assetState[79] = 1;
			assetState[80] = 1;
			assetState[70] = 1;
			assetState[71] = 1;
			assetState[72] = 1;
			assetState[113] = 1;
			assetState[115] = 1;
			assetState[114] = 1;
			assetState[37] = 1;
			assetState[68] = 1;
			assetState[63] = 1;
			assetState[67] = 1;
			assetState[48] = 1;
			assetState[31] = 1;
			assetState[20] = 1;
			assetState[34] = 1;
			assetState[1] = 1;
			assetState[30] = 1;
			assetState[29] = 1;
			assetState[28] = 1;
			assetState[24] = 1;
			assetState[74] = 1;
			assetState[126] = 1;
			assetState[127] = 1;
			assetState[144] = 1;
			assetState[32] = 1;
			assetState[53] = 1;
			assetState[52] = 1;
			assetState[51] = 1;
			assetState[55] = 1;
			assetState[54] = 1;
			break;
		case 1002: {
			assetState[4] = 1;
			assetState[3] = 1;
			assetState[7] = 1;
			assetState[6] = 1;
			assetState[10] = 1;
			assetState[9] = 1;
			assetState[38] = 1;
			assetState[142] = 1;
			assetState[39] = 1;
			assetState[40] = 1;
			assetState[41] = 1;
			assetState[42] = 1;
			assetState[43] = 1;
			assetState[44] = 1;
			assetState[2] = 1;
			assetState[45] = 1;
			assetState[77] = 1;
			assetState[46] = 1;
			assetState[47] = 1;
			assetState[35] = 1;
			assetState[36] = 1;
			assetState[49] = 1;
			assetState[67] = 1;
			assetState[60] = 1;
			assetState[78] = 1;
			assetState[144] = 1;
			assetState[26] = 1;
			assetState[19] = 1;
			assetState[32] = 1;
			assetState[79] = 1;
			assetState[80] = 1;
			assetState[65] = 1;
			assetState[34] = 1;
			assetState[64] = 1;
			assetState[66] = 1;
			assetState[13] = 1;
			assetState[14] = 1;
			assetState[15] = 1;
			assetState[16] = 1;
			assetState[17] = 1;
			assetState[48] = 1;
			assetState[63] = 1;
			assetState[22] = 1;
			assetState[30] = 1;
			assetState[29] = 1;
			assetState[28] = 1;
			assetState[68] = 1;
			assetState[25] = 1;
			assetState[21] = 1;
			int musicTrack = 0;
			// The theme frames follow the territory's column 5, mapped as in loadSpriteSets.
			switch (GameWorld.territories[currentLevel][5]) {
			case 0:
			case 3:
				musicTrack = 2;
				break;
			case 1:
			case 4:
				musicTrack = 1;
				break;
			default:
				break;
			}
			if (musicTrack == 0) {
				assetState[122] = 1;
				assetState[121] = 1;
			} else if (musicTrack == 1) {
				assetState[124] = 1;
				assetState[123] = 1;
			} else {
				assetState[125] = 1;
			}
			assetState[18] = 1;
			assetState[5] = 1;
			assetState[8] = 1;
			assetState[11] = 1;
			break;
		}
		case 1004:
			assetState[95] = 1;
			assetState[109] = 1;
			assetState[111] = 1;
			assetState[110] = 1;
			assetState[112] = 1;
			assetState[136] = 1;
			assetState[137] = 1;
			assetState[139] = 1;
			assetState[138] = 1;
			assetState[141] = 1;
			assetState[140] = 1;
			assetState[123] = 1;
			assetState[124] = 1;
			assetState[101] = 1;
			assetState[102] = 1;
			assetState[103] = 1;
			assetState[104] = 1;
			assetState[105] = 1;
			assetState[106] = 1;
			assetState[107] = 1;
			assetState[108] = 1;
			assetState[97] = 1;
			assetState[98] = 1;
			assetState[99] = 1;
			assetState[100] = 1;
			assetState[96] = 1;
			assetState[78] = 1;
			assetState[33] = 1;
			assetState[27] = 1;
			break;
		default:
			break;
		}
		assetsTotal = 0;
		for (int idx = 0; idx < 145; idx++) {
			if (assetState[idx] == 1) {
				assetsTotal++;
			}
		}
		loadStep = 0;
		assetsLoaded = 0;
		assetLoadIndex = 0;
		progressBarShown = false;
		loadMode = screen;
		// Nothing to load means no loading screen and no setup steps run.
		if (assetsTotal == 0) {
			pendingScreen = loadMode;
			return;
		}
		pendingScreen = 1000;
	}

	/**
	 * Score threshold for the level being loaded: column 2 for races, column 3 for 1002; territory
	 * 1 when the level is 0 or lower; -1 for other modes.
	 */
	public static int getLevelScore() {
		switch (loadMode) {
		case 1001:
			if (currentLevel > 0) {
				return GameWorld.territories[currentLevel][2];
			}
			return GameWorld.territories[1][2];
		case 1002:
			if (currentLevel > 0) {
				return GameWorld.territories[currentLevel][3];
			}
			return GameWorld.territories[1][3];
		default:
			return -1;
		}
	}

	/**
	 * A one-item dialog (the first argument is not used) placed 5 px in from the left, a quarter
	 * of the way down, and half the screen tall.
	 */
	public static MenuList createDialog(String unusedTitle, String text) {
		MenuList dialog;
		(dialog = new MenuList()).initialize(1, 2, 0);
		dialog.setItem(1, 1, text, null, -1);
		dialog.applyStyle(2);
		dialog.setSoftKeyAction(1, 0);
		dialog.setInstanceBitmapFonts(textStyles[0], textStyles[1], textStyles[1]);
		layoutMenu(dialog, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);
		return dialog;
	}

	/**
	 * Puts text in the bottom strip; the bounds are reapplied each time so size changes are picked
	 * up.
	 */
	public static void showMessage(String text) {
		messageBox.setHeader(text, null);
		messageBox.setBounds(0, screenHeight - messageHeight, screenWidth, screenHeight);
		messageBox.resetPadding();
	}

	public static final void startSlideIn() {
		slideProgress = 0;
		slideState = 1;
	}

	/**
	 * Sliding out starts only from sliding in or shown; a hidden strip stays hidden.
	 */
	public static final void startSlideOut() {
		if (slideState == 1 || slideState == 2) {
			slideState = 3;
		}
	}

	/**
	 * Draws the strip with a white fill and tiled top and bottom borders; the text appears only
	 * when fully shown. Sliding in moves from the right and sliding out to the left. For example,
	 * width 240 at slideProgress 256 gives slideX 128 and offset 120.
	 */
	public static final void paintSlide(Graphics graphics) {
		if (slideState == 0) {
			return;
		}
		int slideX = slideState != 2 ? slideProgress >> 1 : 255;
		if (slideX != 0) {
			int itemW = messageBox.getWidth();
			int baseH = messageHeight;
			int itemX = messageBox.getOriginX();
			int barY = messageBox.getOriginY() - 10;
			GameWorld.borderSprite.setSequence(0, 0, false);
			GameWorld.borderSprite.setFrame(0);
			ScrollInfo edge = GameWorld.borderSprite.getCurrentFrame();
			int tileW = edge.width;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int offX = 0;
			if (slideX != 255) {
				switch (slideState) {
				case 1:
					offX = screenWidth - (screenWidth * slideX >> 8);
					break;
				case 3:
					offX = -screenWidth + (screenWidth * slideX >> 8);
					break;
				default:
					break;
				}
			}
			if (slideState == 2 && slideProgress != 0) {
				// While shown, a nonzero slideProgress pulses the height: half height at 128, full
				// at 0 and 256. The text is hidden during the pulse.
				baseH = (baseH >> 1) + (Math.abs(slideProgress - 128) * baseH >> 8);
				slideX = 254;
			}
			graphics.setColor(16777215);
			graphics.fillRect(offX + itemX, barY + 1, itemW, baseH - 1);
			int endX = itemX + itemW;
			for (; itemX < endX; itemX += tileW) {
				// The last border tile is pulled back so it ends exactly at the strip's edge.
				if (itemX + tileW > endX) {
					itemX = endX - tileW;
				}
				GameWorld.borderSprite.setFrame(0);
				GameWorld.borderSprite.paint(graphics, offX + itemX, barY);
				GameWorld.borderSprite.setFrame(4);
				GameWorld.borderSprite.paint(graphics, offX + itemX, barY + baseH);
			}
			if (slideX == 255) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				messageBox.paint(graphics);
			}
		}
	}

	/**
	 * Advances the strip. Sliding in takes 512 ms, and slideX is half the progress. A shown
	 * strip's pulse runs from a nonzero start until it passes 256. Sliding out counts the progress
	 * back down, so a strip left from state 2 (progress 0) hides on the next tick.
	 */
	public static final void updateSlide(int delta) {
		switch (slideState) {
		case 0:
			return;
		case 1:
			if ((slideProgress += delta) > 512) {
				slideProgress = 0;
				slideState = 2;
			}
			break;
		case 2:
			if (slideProgress != 0 && (slideProgress += delta) > 256) {
				slideProgress = 0;
			}
			break;
		case 3:
			if ((slideProgress -= delta) < 0) {
				slideProgress = 0;
				slideState = 0;
			}
			break;
		default:
			break;
		}
		messageBox.update(delta);
	}

	/**
	 * Enters a shop phase, sliding in the current item's description and restarting the phase
	 * timer.
	 */
	private static final void startUpgradeMode(int mode) {
		startSlideIn();
		showMessage(DeviceInput.getString(getUpgradeTextId(upgradeMenu.getSelectedIndex())));
		if (mode == 3) {
			((MenuList) null).resetState();
		} else if (mode == 1) {
			upgradeMenu.resetState();
		}
		modeTimer = 0;
		upgradeMode = (byte) mode;
	}

	/**
	 * Sets bit 1 << upgrade and always counts a purchase, even for an index outside 0 to 8. Gold
	 * is not reduced: with 20 gold the first (7) and second (15) are affordable, but the third
	 * needs 30.
	 */
	private static void applyUpgrade(int upgrade) {
		switch (upgrade) {
		case 0:
			upgradeFlags |= 1;
			break;
		case 1:
			upgradeFlags |= 2;
			break;
		case 2:
			upgradeFlags |= 4;
			break;
		case 3:
			upgradeFlags |= 8;
			break;
		case 4:
			upgradeFlags |= 16;
			break;
		case 5:
			upgradeFlags |= 32;
			break;
		case 6:
			advancedUnlocked = true;
			upgradeFlags |= 64;
			break;
		case 7:
			upgradeFlags |= 128;
			break;
		case 8:
			upgradeFlags |= 256;
			break;
		default:
			break;
		}
		upgradeCount++;
	}

	/**
	 * Description string for each upgrade number; 0 for anything else.
	 */
	private static final int getUpgradeTextId(int upgrade) {
		switch (upgrade) {
		case 0:
			return 63;
		case 1:
			return 65;
		case 2:
			return 67;
		case 3:
			return 71;
		case 4:
			return 69;
		case 5:
			return 73;
		case 6:
			return 75;
		case 7:
			return 79;
		case 8:
			return 77;
		default:
			return 0;
		}
	}

	/**
	 * Gold against the next price; while blinking it is hidden for 1000 ms out of every 2000.
	 */
	private static void paintGold(Graphics graphics) {
		int cost = upgradeCost();
		if (blinkTimer == -1 || blinkTimer % 2000 > 1000) {
			GameWorld.drawCounter(graphics, gold, cost, false, GameWorld.coinSprite);
		}
	}

	/**
	 * Records a finished level: result 0 for races, 1 for 1002 levels, 2 for the premium and
	 * finale path. Gold grows only by stars gained over the old best; for example, a level at 2
	 * stars now at 3 adds 1 gold and stores 4. A better score puts the total of all best scores
	 * into table 0. Then the shop or the map follows.
	 */
	public static void finishLevel(int result) {
		int stars;
		if ((stars = levelStars[currentLevel] - 2 + 1) < 0) {
			stars = 0;
		}
		byte earnedStars = 0;
		if (result == 0) {
			if ((earnedStars = GameWorld.rateStars(GameWorld.getTargetsHit(), GameWorld.levelTarget, GameWorld.getTargetCount())) > stars) {
				gold = gold - stars + earnedStars;
				levelStars[currentLevel] = (byte) (earnedStars + 2 - 1);
			}
			earned += earnedStars;
			int score;
			// Race score is 5 per target hit.
			if ((score = 0 + GameWorld.getTargetsHit() * 5) > bestScores[currentLevel]) {
				bestScores[currentLevel] = score;
				int total = 0;
				for (int idx = 0; idx < bestScores.length; idx++) {
					total += bestScores[idx];
				}
				if (!cheatEnabled) {
					highScores.addRecord(0, new int[] { total }, "");
				}
			}
		} else if (result == 1) {
			if ((earnedStars = GameWorld.rateStars(GameWorld.sumOddStats(), GameWorld.levelTarget, GameWorld.sumEvenStats())) > stars) {
				gold = gold - stars + earnedStars;
				levelStars[currentLevel] = (byte) (earnedStars + 2 - 1);
			}
			saveGame();
			earned += earnedStars;
			int score;
			if ((score = 0 + GameWorld.baseScore + GameWorld.sumOddStats() * 5 + GameWorld.tierOneHits * 10
					+ GameWorld.tierTwoHits * 15 + GameWorld.tierThreeHits * 20 + GameState.count * 10) > bestScores[currentLevel]) {
				bestScores[currentLevel] = score;
				int total = 0;
				for (int idx = 0; idx < bestScores.length; idx++) {
					total += bestScores[idx];
				}
				if (!cheatEnabled) {
					highScores.addRecord(0, new int[] { total }, "");
				}
			}
		} else if (result == 2) {
			// Result 2 marks the level as 5 whenever any star is earned, with no change to gold.
			if ((earnedStars = GameWorld.rateStars(GameWorld.sumOddStats(), GameWorld.levelTarget, GameWorld.sumEvenStats())) > 0) {
				levelStars[currentLevel] = 5;
			}
			int score;
			if ((score = 0 + GameWorld.baseScore + GameWorld.sumOddStats() * 5 + GameWorld.tierOneHits * 10
					+ GameWorld.tierTwoHits * 15 + GameWorld.tierThreeHits * 20 + GameState.count * 10) > bestScores[currentLevel]) {
				bestScores[currentLevel] = score;
				int total = 0;
				for (int idx = 0; idx < bestScores.length; idx++) {
					total += bestScores[idx];
				}
				if (!cheatEnabled) {
					highScores.addRecord(0, new int[] { total }, "");
				}
			}
		}
		blinkTimer = -1;
		slideProgress = 0;
		slideState = 0;
		// The shop follows whenever the next upgrade is affordable; otherwise a hint is picked and
		// the map loads.
		if (hasMoreUpgrades() && upgradeCost() <= gold) {
			loadScreenAssets(20);
		} else {
			showHint(earnedStars);
			loadScreenAssets(13);
		}
		if (avatar != null) {
			avatar.setSequence(2, -1, false);
		}
		moveDirection = -1;
	}

	/**
	 * One hint at most, in this order. First, the one-time hint when the territory above is type 2
	 * (not 61) and stars were earned. Next, the first-level hint. Last, the one-time hint with 1
	 * to 4 gold, which shows how much is missing and blinks the counter.
	 */
	private static final void showHint(int value) {
		if (!seenHints[27] && value != 0 && GameWorld.territories[currentLevel][6] != 0
				&& GameWorld.territories[GameWorld.territories[currentLevel][6]][4] == 2
				&& GameWorld.territories[currentLevel][6] != 61) {
			showMessage(DeviceInput.getString(108));
			startSlideIn();
			seenHints[27] = true;
			return;
		}
		if (levelStars[1] < 2) {
			if (currentLevel != 61) {
				showMessage(DeviceInput.getString(98));
			} else {
				showMessage(DeviceInput.getString(97));
			}
			startSlideIn();
			hintShown = true;
			return;
		}
		if (!seenHints[12] && gold >= 1 && gold < 5) {
			showMessage(DeviceInput.format(DeviceInput.getString(99), new String[] { Integer.toString(upgradeCost() - gold) }));
			startSlideIn();
			seenHints[12] = true;
			blinkTimer = 1;
		}
	}

	/**
	 * Four-sequence animation for menu icons, using the same frames three times plus a fourth;
	 * three ids use another resource for the fourth. -1 gives null.
	 */
	private static Animation pickSprite(int id) {
		if (id != -1) {
			int alt = id;
			if (id == 131106) {
				alt = 131092;
			} else if (id == 131147) {
				alt = 131148;
			} else if (id == 131134) {
				alt = 131097;
			}
			return new Animation(Animation.loadSequences(new int[] { id, id, id, alt }), false);
		}
		return null;
	}

	/**
	 * Covers the screen in 5 px rows whose right edge waves by the sine of a seed, or for style 3
	 * in 4 px columns falling from the top. progress runs from 0 to 256, and at 256 the cover is
	 * about gone.
	 */
	public static final void paintWipe(Graphics graphics, int progress, int style) {
		int shape = 0;
		int seed = 0;
		int stepA = 20;
		int stepB = 3;
		if (style == 1) {
			stepB = 2;
			stepA = 40;
			seed = 256;
		} else if (style == 2) {
			stepB = 10;
			stepA = 10;
			seed = 24;
		} else if (style == 3) {
			seed = 43;
			shape = 1;
		} else if (style == 4) {
			stepB = 2;
			stepA = 14;
			seed = 18;
		}
		graphics.setColor(5226992);
		switch (shape) {
		case 1:
			for (int x = 0; x < screenWidth; x += 4) {
				seed++;
				int top = progress * (screenHeight + (GameWorld.sin(seed) * 60 >> 10)) >> 8;
				graphics.fillRect(x, top, 4, screenHeight - top);
			}
			break;
		default:
			for (int y = 0; y < screenHeight; y += 5) {
				seed += stepB;
				graphics.fillRect(0, y, screenWidth - (progress * (screenWidth + (GameWorld.sin(seed) * stepA >> 10)) >> 8), 5);
			}
			break;
		}
	}

	/**
	 * Map soft keys: 14 on the tier intro; otherwise 9, plus 205 while idle on an enterable
	 * territory other than 61.
	 */
	private static final void resetCursor() {
		DeviceInput.clearSoftKeys();
		if (currentScreen == 22) {
			DeviceInput.setSoftKey(14, 0);
			return;
		}
		DeviceInput.setSoftKey(9, 0);
		if (moveDirection == -1 && currentLevel != 61 && GameWorld.territories[currentLevel][4] > 0) {
			DeviceInput.setSoftKey(205, 0);
		}
	}

	/**
	 * Direction 0 is left (column 9), 1 right (7), 2 up (6), 3 down (8), and 4 enters. A walk
	 * needs an idle avatar and a neighbour, and either end must have stars, so unfinished
	 * territories cannot be passed. The camera and avatar then glide over 1024 ms.
	 */
	private static final void moveToNeighbor(int direction) {
		switch (direction) {
		case 0:
			if (moveDirection == -1 && GameWorld.territories[currentLevel][9] > 0
					&& (levelStars[currentLevel] >= 2 || levelStars[currentLevel] < 2
							&& levelStars[GameWorld.territories[currentLevel][9]] >= 2)) {
				cursorX = GameWorld.territories[currentLevel][0] << 16;
				cursorY = GameWorld.territories[currentLevel][1] << 16;
				currentLevel = GameWorld.territories[currentLevel][9];
				avatar.setSequence(1, -1, false);
				moveDirection = 3;
				resetCursor();
				aimCamera(1024);
				return;
			}
			break;
		case 1:
			if (moveDirection == -1 && GameWorld.territories[currentLevel][7] > 0
					&& (levelStars[currentLevel] >= 2
							|| levelStars[currentLevel] < 2 && levelStars[GameWorld.territories[currentLevel][7]] >= 2)) {
				cursorX = GameWorld.territories[currentLevel][0] << 16;
				cursorY = GameWorld.territories[currentLevel][1] << 16;
				currentLevel = GameWorld.territories[currentLevel][7];
				avatar.setSequence(0, -1, false);
				moveDirection = 1;
				resetCursor();
				aimCamera(1024);
				return;
			}
			break;
		case 2:
			if (moveDirection == -1 && GameWorld.territories[currentLevel][6] > 0
					&& (levelStars[currentLevel] >= 2
							|| levelStars[currentLevel] < 2 && levelStars[GameWorld.territories[currentLevel][6]] >= 2)) {
				cursorX = GameWorld.territories[currentLevel][0] << 16;
				cursorY = GameWorld.territories[currentLevel][1] << 16;
				currentLevel = GameWorld.territories[currentLevel][6];
				avatar.setSequence(0, -1, false);
				moveDirection = 0;
				resetCursor();
				aimCamera(1024);
				// While the first-level hint shows, moving up or down changes its text to fit the
				// new spot.
				if (slideState != 0 && hintShown) {
					showMessage(DeviceInput.getString(97));
					return;
				}
			}
			break;
		case 3:
			if (moveDirection == -1 && GameWorld.territories[currentLevel][8] > 0
					&& (levelStars[currentLevel] >= 2
							|| levelStars[currentLevel] < 2 && levelStars[GameWorld.territories[currentLevel][8]] >= 2)) {
				cursorX = GameWorld.territories[currentLevel][0] << 16;
				cursorY = GameWorld.territories[currentLevel][1] << 16;
				currentLevel = GameWorld.territories[currentLevel][8];
				avatar.setSequence(1, -1, false);
				moveDirection = 2;
				resetCursor();
				aimCamera(1024);
				if (slideState != 0 && hintShown) {
					showMessage(DeviceInput.getString(98));
					return;
				}
			}
			break;
		case 4:
			if (moveDirection == -1 && currentLevel != 61 && GameWorld.territories[currentLevel][4] > 0) {
				slideState = 0;
				slideProgress = 0;
				hintShown = false;
				// A finished territory asks about a replay first; an unfinished one loads the
				// race.
				if (levelStars[currentLevel] >= 2) {
					pendingScreen = 21;
					return;
				}
				loadScreenAssets(1001);
			}
			break;
		default:
			break;
		}
	}

	public static void layoutMenu(MenuList menu, int y, int width, int height) {
		menu.setBounds(5, y, width, height);
	}

}
