import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The flight level (screen 1002) that follows a catapult scene with penguins to spend. */
public class FlightTest extends FromMainMenu {

	static int world(String field) {
		return Phone.intOf("GameWorld", field);
	}

	static int mode() {
		return Phone.intOf("GameState", "mode");
	}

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

	@Test
	public void aPenguinSlidesFliesHitsTargetsLandsAndTheNextOneComes() throws Exception {
		enterWith(2);
		assertEquals(1, Phone.intOf("GameState", "count"));
		Phone.key('5');
		Phone.waitUntil("the ramp's edge", () -> playerX() > 104);
		Phone.key('5');
		Phone.waitUntil("the flight", () -> world("playerState") == 1);
		Phone.waitUntil("a target hit", () -> Phone.intOf("GameWorld", "comboCount") > 0);
		Phone.waitUntil("the landing", () -> world("playerState") == 2);
		Phone.waitUntil("the crash, then the next penguin", () -> Phone.intOf("GameState", "count") == 0);
		assertEquals(0, world("playerState"));
	}

	@Test
	public void everyTargetHitEndsTheLevelWithItsScoreStarsAndGold() throws Exception {
		Phone.type("DCTuxedo").getDeclaredField("cheatEnabled").set(null, true);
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
	public void outOfPenguinsShowsTheResultsWithoutTheLevel() throws Exception {
		enterWith(1);
		Phone.key('5');
		Phone.waitUntil("the penguin slid off the ramp's end", () -> mode() == 3);
		acceptResults();
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
		assertEquals(1, MapTest.stars()[1]);
	}

	@Test
	public void groundSlopesAndWallsGiveTheirNormalsAndCombosCount() throws Exception {
		enterWith(2);
		int ground = 15 * 16;
		assertEquals(1, Phone.call("GameWorld", "collide", 100 << 16, ground - 14 << 16, 12, 12, 0, 4 << 16, 1));
		assertEquals(0, world("normalX"));
		assertEquals(-256, world("normalY"));
		assertTrue("ice slides", world("slideFactor") >= 240 && world("bounceFactor") <= 35);
		assertEquals(1, Phone.call("GameWorld", "collide", 100 << 16, ground - 12 << 16, 12, 12, 3 << 16, 2 << 16, 1));
		assertEquals("the move along the ground keeps its run", 3 << 16, world("moveX"));
		assertEquals(1, Phone.call("GameWorld", "collide", 20 * 16 + 2 << 16, ground - 16 - 6 << 16, 12, 12, 0, 4 << 16, 1));
		assertEquals(-160, world("normalX"));
		assertEquals(-200, world("normalY"));
		assertEquals(1, Phone.call("GameWorld", "collide", 48 * 16 - 14 << 16, 170 << 16, 12, 12, 4 << 16, 0, 1));
		assertEquals(-256, world("normalX"));
		assertTrue("the wall springs back", world("bounceFactor") > 35);
		assertEquals(0, Phone.call("GameWorld", "collide", 300 << 16, 100 << 16, 12, 12, 4 << 16, 4 << 16, 1));
		for (int combo = 2; combo <= 5; combo++) {
			Phone.type("GameWorld").getDeclaredField("comboCount").set(null, combo);
			Phone.call("GameState", "resetRound", false);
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
		MapTest.finishOnTheWayTo(6);
		assertEquals(11, MapTest.level());
		Phone.key('5');
		Phone.waitUntil("the catapult scene", () -> Phone.screen() == 1001 && CatapultTest.race("state") == 1);
		CatapultTest.endScene(1);
		Phone.waitUntil("the boss's flight level", () -> Phone.screen() == 1002 && mode() == 1);
		assertEquals(Boolean.TRUE, Phone.get("DCTuxedo", "premium"));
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
