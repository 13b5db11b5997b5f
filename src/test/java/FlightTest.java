/*
 * Plays the flight level that follows the catapult scene, reaching it through CatapultTest's
 * helpers with a chosen number of penguins. enterWith ends the catapult scene with that many out
 * and waits for mode 1; launch takes one penguin off the ramp into flight; acceptResults leaves
 * the results (mode 3) through the stats (mode 4). Other tests skip play by setting upgradeFlags,
 * the cheat flag or GameWorld fields, or by calling collide and resetRound on the game thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The flight level (screen 1002) that follows a catapult scene with penguins to spend. */
public class FlightTest extends FromMainMenu {

	static int world(String field) {
		return Phone.intOf("GameWorld", field);
	}

	static int mode() {
		return Phone.intOf("GameState", "mode");
	}

	/**
	 * Gives pixels from the 16.16 originX, or -1 when the player can't be read, so the launch wait
	 * keeps polling.
	 */
	static int playerX() {
		try {
			return (Integer) Phone.field(Phone.get("GameWorld", "player"), "originX") >> 16;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Continue on the results to the stats, then OK there. */
	static void acceptResults() throws Exception {
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the stats", () -> mode() == 4);
		Phone.key(Phone.LEFT_SOFT);
	}

	/** From the map through territory 1's catapult scene, with that many penguins out. */
	static void enterWith(int penguins) throws Exception {
		CatapultTest.enterFirstLevel();
		CatapultTest.endScene(penguins);
		Phone.waitUntil("the flight level", () -> Phone.screen() == 1002 && mode() == 1);
	}

	/** 5 sets the penguin off down the ramp, 5 again at its edge flies. */
	static void launch() throws Exception {
		Phone.key('5');
		// Past x 104 counts as the ramp's edge, where the second 5 lifts off into playerState 1.
		Phone.waitUntil("the ramp's edge", () -> playerX() > 104);
		Phone.key('5');
		Phone.waitUntil("the flight", () -> world("playerState") == 1);
	}

	@Test
	public void aPenguinSlidesFliesHitsTargetsLandsAndTheNextOneComes() throws Exception {
		enterWith(2);
		assertEquals(1, Phone.intOf("GameState", "count"));
		assertEquals("half a tile left of the start", 8, playerX());
		launch();
		Phone.waitUntil("a target hit", () -> Phone.intOf("GameWorld", "comboCount") > 0);
		Phone.waitUntil("the landing", () -> world("playerState") == 2);
		Phone.waitUntil("the crash, then the next penguin", () -> Phone.intOf("GameState", "count") == 0);
		assertEquals(0, world("playerState"));
	}

	@Test
	public void everyTargetHitEndsTheLevelWithItsScoreStarsAndGold() throws Exception {
		Phone.set("DCTuxedo", "cheatEnabled", true);
		enterWith(2);
		Phone.key('*');
		Phone.waitUntil("the results", () -> mode() == 3);
		acceptResults();
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
		assertEquals(4, MapTest.stars()[1]);
		assertEquals(3, Phone.intOf("DCTuxedo", "gold"));
		assertEquals("50 base + 3 targets x 5 + 1 penguin left x 10", 75, ((int[]) Phone.get("DCTuxedo", "bestScores"))[1]);
	}

	@Test
	public void doubleScoreCountsEachTargetOnceAndRaisesOnlyTheScore() throws Exception {
		// upgradeFlags 256 gives double score; the two stat sums are checked before the targets
		// are hit and after.
		Phone.set("DCTuxedo", "upgradeFlags", 256);
		enterWith(2);
		assertEquals(3, Phone.call("GameWorld", "sumEvenStats"));
		launch();
		// Done in one step on the game thread so no frame moves the penguin while updateWorld(0)
		// processes it at each target.
		Phone.onLoop(() -> {
			// the flying penguin is taken through each target, then put back on its way
			Object penguin = Phone.get("GameWorld", "player");
			java.lang.reflect.Field x = penguin.getClass().getField("originX");
			java.lang.reflect.Field y = penguin.getClass().getField("originY");
			Object wasX = x.get(penguin);
			Object wasY = y.get(penguin);
			for (int[] target : (int[][]) Phone.get("GameWorld", "targets")) {
				x.set(penguin, target[0] << 16);
				y.set(penguin, target[1] << 16);
				Phone.call("GameWorld", "updateWorld", 0);
			}
			x.set(penguin, wasX);
			y.set(penguin, wasY);
			return null;
		});
		// Three targets give 3, so each counts once even with the score doubled.
		assertEquals(3, Phone.call("GameWorld", "sumOddStats"));
		Phone.waitUntil("the results after the penguin's landing", () -> mode() == 3);
		acceptResults();
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
		assertEquals("three stars", 4, MapTest.stars()[1]);
		assertEquals("50 base + 3 targets x 5 + the combo of 3 hits counted double, x 20 (single: x 15)", 85,
				((int[]) Phone.get("DCTuxedo", "bestScores"))[1]);
	}

	@Test
	public void aPenguinThatHitTheCakeFliesWithAShieldAndTheNextOneWithout() throws Exception {
		// Flag 16 with a fling held on the cake gives the first penguin a shield; the second fling
		// is ordinary, so the next penguin flies without one.
		Phone.set("DCTuxedo", "upgradeFlags", 16);
		CatapultTest.enterFirstLevel();
		CatapultTest.flingOne(true);
		CatapultTest.flingOne(false);
		CatapultTest.endScene(2);
		Phone.waitUntil("the flight level", () -> Phone.screen() == 1002 && mode() == 1);
		assertEquals(Boolean.TRUE, Phone.get("GameWorld", "shieldActive"));
		launch();
		Phone.waitUntil("the next penguin", () -> Phone.intOf("GameState", "count") == 0);
		assertEquals(Boolean.FALSE, Phone.get("GameWorld", "shieldActive"));
	}

	@Test
	public void theBouncySuitMakesALandingOnTheIceBounce() throws Exception {
		Phone.set("DCTuxedo", "upgradeFlags", 8);
		enterWith(2);
		launch();
		Phone.waitUntil("a bounce on landing", () -> world("bounceCount") > 0);
	}

	@Test
	public void outOfPenguinsShowsTheResultsWithoutTheLevel() throws Exception {
		enterWith(1);
		// With one penguin and no second 5, it slides off the ramp's end and the territory stays
		// at 1, unfinished.
		Phone.key('5');
		Phone.waitUntil("the penguin slid off the ramp's end", () -> mode() == 3);
		acceptResults();
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
		assertEquals(1, MapTest.stars()[1]);
	}

	/** Moves a 12x12 box over the ground on the game's loop: the result, the normal, the move along it, slide and bounce. */
	static int[] collide(int x, int y, int dx, int dy) throws Exception {
		return Phone.onLoop(() -> new int[] { (Integer) Phone.call("GameWorld", "collide", x, y, 12, 12, dx, dy, 1),
				world("normalX"), world("normalY"), world("moveX"), world("slideFactor"), world("bounceFactor") });
	}

	@Test
	public void groundSlopesAndWallsGiveTheirNormalsAndCombosCount() throws Exception {
		enterWith(2);
		// Pixels here, not 16.16; in ground - 14 << 16 the subtraction binds first, giving (240 -
		// 14) << 16.
		int ground = 15 * 16;
		// The 12-pixel box at y 226 has its bottom at 238, which a move of 4 takes to 242, past
		// 240: a hit with normal (0, -256), sliding at 240 or more and bouncing at 35 or less.
		int[] ice = collide(100 << 16, ground - 14 << 16, 0, 4 << 16);
		assertArrayEquals(new int[] { 1, 0, -256 }, Arrays.copyOf(ice, 3));
		assertTrue("ice slides", ice[4] >= 240 && ice[5] <= 35);
		// Resting on the ground at y 228 and moving (3, 2) pixels, the box keeps its 3-pixel run
		// in moveX.
		int[] run = collide(100 << 16, ground - 12 << 16, 3 << 16, 2 << 16);
		assertEquals("the move along the ground keeps its run", 3 << 16, run[3]);
		// Box at x 322 with its bottom moving from 230 to 234 onto the slope in column 20: normal
		// (-160, -200), about 256 long like the flat normals.
		assertArrayEquals(new int[] { 1, -160, -200 }, Arrays.copyOf(collide(20 * 16 + 2 << 16, ground - 16 - 6 << 16, 0, 4 << 16), 3));
		// Right edge at 754 + 12 = 766, moved 4 into column 48 from 768: normalX -256 and a bounce
		// over 35.
		int[] wall = collide(48 * 16 - 14 << 16, 170 << 16, 4 << 16, 0);
		assertArrayEquals(new int[] { 1, -256 }, Arrays.copyOf(wall, 2));
		assertTrue("the wall springs back", wall[5] > 35);
		assertEquals(0, collide(300 << 16, 100 << 16, 4 << 16, 4 << 16)[0]);
		// Each round sets comboCount and lets resetRound(false) tally it in one step; hits is a
		// final copy for the lambda. Combos 2 to 5 land as one, one and two in the three tiers.
		for (int combo = 2; combo <= 5; combo++) {
			final int hits = combo;
			Phone.onLoop(() -> {
				Phone.set("GameWorld", "comboCount", hits);
				return Phone.call("GameState", "resetRound", false);
			});
		}
		assertEquals(1, world("tierOneHits"));
		assertEquals(1, world("tierTwoHits"));
		assertEquals(2, world("tierThreeHits"));
	}

	@Test
	public void thePauseMenuComesFromTheSoftKeyAndGoesBack() throws Exception {
		enterWith(2);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.screen() == 0 && Phone.menu() == 4);
		Phone.choose(108);
		Phone.waitUntil("the flight level again", () -> Phone.screen() == 1002);
	}

	@Test
	public void aBossLevelEndsInTheFinaleAndOpensTheNextTier() throws Exception {
		MapTest.cheats();
		MapTest.toMap();
		MapTest.finishOnTheWayTo(7);
		assertEquals(11, MapTest.level());
		Phone.key('5');
		Phone.waitUntil("the catapult scene", () -> Phone.screen() == 1001 && CatapultTest.race("state") == 1);
		CatapultTest.endScene(1);
		Phone.waitUntil("the boss's flight level", () -> Phone.screen() == 1002 && mode() == 1);
		assertEquals(Boolean.TRUE, Phone.get("DCTuxedo", "premium"));
		// '*' on the boss's level runs the finale, mode 5, until finaleShown is 1, then shows the
		// results.
		Phone.key('*');
		Phone.waitUntil("the finale", () -> mode() == 5);
		Phone.waitUntil("the explosion", () -> world("finaleShown") == 1);
		Phone.waitUntil("the results", () -> mode() == 3);
		acceptResults();
		Phone.waitUntil("the shop, for the gold covers an upgrade", () -> Phone.screen() == 20);
		assertEquals(5, MapTest.stars()[11]);
		assertEquals(2, Phone.intOf("DCTuxedo", "tier"));
	}
}
