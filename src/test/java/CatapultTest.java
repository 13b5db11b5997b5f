/*
 * Drives the catapult scene through Phone, which reads and writes the game's static fields by
 * reflection and sends key presses. enterFirstLevel walks to territory 1 and waits for play state
 * 1. From there, flingOne and endScene move the scene on, and the penalty count given to endScene
 * chooses between the flight level and the restart dialog. sweep runs the tile collision on the
 * game thread, so its result and the normal it leaves in GameWorld are read together. FlightTest
 * reuses these helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The catapult scene (screen 1001), entered from the world map. */
public class CatapultTest extends FromMainMenu {

	/**
	 * Phone.intOf gives -100 for a field it can't read, so waits on scene values keep polling
	 * while the scene loads.
	 */
	static int race(String field) {
		return Phone.intOf("RaceScene", field);
	}

	/** From the map to territory 1's catapult scene, ready to release the arm. */
	static void enterFirstLevel() throws Exception {
		MapTest.toMap();
		MapTest.walk('6');
		Phone.key('5');
		Phone.waitUntil("the catapult scene", () -> Phone.screen() == 1001 && race("state") == 1);
	}

	/** Releases the arm until the penguin flies out of the level; to the cake, it is held still on the cake as it flies. */
	static void flingOne(boolean toTheCake) throws Exception {
		// The count is read before the release so that the last wait ends on this penguin's exit.
		int before = Phone.intOf("GameWorld", "penalties");
		// At rest means ballSpeedZ equals holeDepth in 16.16 fixed point and overTimer is
		// negative.
		Phone.waitUntil("the arm at rest", () -> race("ballSpeedZ") == race("holeDepth") << 16 && race("overTimer") < 0);
		Phone.key('5');
		if (toTheCake) {
			Phone.waitUntil("the penguin in the air", () -> Phone.intOf("RaceScene", "ballDx") != 0);
			// Runs once between two frames: the penguin's origin goes to the aim target in 16.16
			// and its velocity goes to zero, with no frame in between.
			Phone.onLoop(() -> {
				Object penguin = Phone.get("GameWorld", "ballAnim");
				penguin.getClass().getField("originX").set(penguin, race("aimTargetX") << 16);
				penguin.getClass().getField("originY").set(penguin, race("aimTargetY") << 16);
				Phone.set("RaceScene", "ballDx", 0);
				Phone.set("RaceScene", "ballDy", 0);
				return null;
			});
		}
		Phone.waitUntil("the penguin out of the level", () -> Phone.intOf("GameWorld", "penalties") > before);
	}

	/** Ends the scene, on the game's loop, with no penguin left on the catapult and that many out. */
	static void endScene(int penalties) throws Exception {
		// Zero strokes empties the catapult, then restartHole(true) ends the scene from the
		// penalty count, all in one step so no frame runs between the writes.
		Phone.onLoop(() -> {
			Phone.set("RaceScene", "strokes", 0);
			Phone.set("GameWorld", "penalties", penalties);
			return Phone.call("RaceScene", "restartHole", true);
		});
	}

	/** Sweeps a 4x4 box through the tiles on the game's loop: the result, then the normal it met. */
	static int[] sweep(int x, int y, int dx, int dy) throws Exception {
		return Phone.onLoop(() -> new int[] { (Integer) Phone.call("GameWorld", "sweepBall", x, y, 4, 4, dx, dy, 2),
				Phone.intOf("GameWorld", "hitDirX"), Phone.intOf("GameWorld", "hitDirY") });
	}

	@Test
	public void theArmFlingsPenguinsOutOfTheLevelAndTheyGoOnToTheFlightLevel() throws Exception {
		enterFirstLevel();
		// strokes sits one below the penguins on hand: 6 here, and 11 for twelve penguins with the
		// upgrades.
		Phone.waitUntil("the first penguin on the catapult", () -> race("strokes") == 6);
		assertEquals(16, Phone.intOf("GameWorld", "tileWidth"));
		flingOne(false);
		Phone.waitUntil("the next penguin", () -> race("strokes") == 5);
		flingOne(false);
		assertEquals(2, Phone.intOf("GameWorld", "penalties"));
		endScene(2);
		assertEquals(3, race("state"));
		assertEquals(2, Phone.intOf("GameState", "count"));
		Phone.waitUntil("the flight level loading", () -> Phone.intOf("DCTuxedo", "loadMode") == 1002);
	}

	@Test
	public void withNoPenguinOutTheRestartDialogRetriesOrReturnsToTheMap() throws Exception {
		enterFirstLevel();
		// With no penguin out the scene gives the restart dialog, state 2: the left soft key and 5
		// retry at full strokes, and the right soft key returns to the map.
		endScene(0);
		assertEquals(2, race("state"));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the hole again", () -> race("state") == 1 && race("strokes") == 6);
		endScene(0);
		Phone.key('5');
		Phone.waitUntil("the hole again, on 5", () -> race("state") == 1 && race("strokes") == 6);
		endScene(0);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
	}

	@Test
	public void upgradesTwoAndFourBringMorePenguins() throws Exception {
		Phone.set("DCTuxedo", "upgradeFlags", 6);
		enterFirstLevel();
		Phone.waitUntil("the first of twelve penguins on the catapult", () -> race("strokes") == 11);
	}

	@Test
	public void tilesStopTheSweepWithTheirNormalAndTargetsBreak() throws Exception {
		enterFirstLevel();
		// The ground is the top of tile row 15: 15 * 16 = 240 pixels, shifted into 16.16.
		int ground = 15 * 16 << 16;
		// The box at y 230 moves 20 down, its bottom going from 234 to 254 past 240: hit 1 with
		// the upward normal (0, -256).
		assertArrayEquals(new int[] { 1, 0, -256 }, sweep(100 << 16, ground - (10 << 16), 0, 20 << 16));
		assertEquals(0, sweep(100 << 16, 20 << 16, 0, 10 << 16)[0]);
		assertEquals(1, Phone.call("GameWorld", "getTile", 15, 5));
		// At x 234 the box's right edge is at 238, and a move of 4 takes it to 242, inside column
		// 15 from 240, so tile 1 there becomes 6 and the sweep gives 3.
		assertEquals(3, sweep((15 * 16 - 6) << 16, 5 * 16 << 16, 4 << 16, 0)[0]);
		assertEquals(6, Phone.call("GameWorld", "getTile", 15, 5));
		assertEquals(1, Phone.call("GameWorld", "getTargetsHit"));
		// The byte cast makes the expected value a Byte, matching the boxed result; an int would
		// not be equal.
		assertEquals((byte) 3, Phone.call("GameWorld", "rateStars", 2, 1, 2));
		assertEquals((byte) 2, Phone.call("GameWorld", "rateStars", 1, 1, 2));
		assertEquals((byte) 1, Phone.call("GameWorld", "rateStars", 1, 2, 3));
		assertEquals((byte) 0, Phone.call("GameWorld", "rateStars", 0, 1, 2));
	}

	@Test
	public void thePauseMenuContinuesRestartsAndQuits() throws Exception {
		enterFirstLevel();
		// In the pause menu, item 108 resumes and 113 asks to restart (menu 26); its right soft
		// key asks to quit (menu 24).
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.screen() == 0 && Phone.menu() == 4);
		Phone.choose(108);
		Phone.waitUntil("the scene again", () -> Phone.screen() == 1001);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.menu() == 4);
		Phone.choose(113);
		Phone.waitUntil("the restart question", () -> Phone.menu() == 26);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the scene from its start", () -> Phone.screen() == 1001 && race("state") == 1);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.menu() == 4);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the quit question", () -> Phone.menu() == 24);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
	}

	@Test
	public void hittingEveryTargetOfALockedLevelShowsTheResultsAndRecordsTheStars() throws Exception {
		MapTest.cheats();
		MapTest.toMap();
		MapTest.finishOnTheWayTo(4);
		assertEquals(8, MapTest.level());
		Phone.key('5');
		Phone.waitUntil("the catapult scene", () -> Phone.screen() == 1001 && race("state") == 1);
		assertEquals(Boolean.TRUE, Phone.get("DCTuxedo", "locked"));
		assertEquals(3, Phone.call("GameWorld", "getTargetCount"));
		for (int[] target : new int[][] { { 12, 4 }, { 14, 6 }, { 16, 8 } }) {
			sweep((target[0] * 16 - 6) << 16, target[1] * 16 << 16, 4 << 16, 0);
		}
		// Strokes are left as they are, and with every target hit the scene goes to the results,
		// state 5.
		Phone.onLoop(() -> Phone.call("RaceScene", "restartHole", true));
		Phone.waitUntil("the results", () -> race("state") == 5);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the stats", () -> race("state") == 6);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the results again", () -> race("state") == 5);
		Phone.key('5');
		Phone.waitUntil("the shop, for the gold covers an upgrade", () -> Phone.screen() == 20);
		assertEquals(4, MapTest.stars()[8]);
		assertEquals(15, Phone.intOf("DCTuxedo", "gold"));
		assertEquals(15, ((int[]) Phone.get("DCTuxedo", "bestScores"))[8]);
	}
}
