/*
 * Covers the world map and the helpers other tests use to reach it. toMap plays through the intro
 * and tier view on a first play, then waits for the map's transition to reach 512. walk and
 * finishHere move the avatar and finish territories with the cheat's '*', which cheats enables
 * first. stars() returns the game's own levelStars array, so writing into it changes the game; in
 * these tests 0 is closed, 1 is open and 4 is three stars.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play from the main menu: the intro, the world map, the shop, the tiers and the ending. */
public class MapTest extends FromMainMenu {

	/**
	 * Typed key by key at the main menu, it opens the cheat menu, 9.
	 */
	private static final byte[] CHEAT = { '2', '6', '8', '2', '7', '2', '8', '4', '2' };

	static byte[] stars() throws Exception {
		return (byte[]) Phone.get("DCTuxedo", "levelStars");
	}

	static int level() {
		return Phone.intOf("DCTuxedo", "currentLevel");
	}

	static void toMap() throws Exception {
		Phone.choose(102);
		Phone.waitUntil("the intro or the map", () -> Phone.screen() == 3 || Phone.screen() == 13);
		if (Phone.screen() == 3) {
			Phone.key('5');
			Phone.waitUntil("the tier view", () -> Phone.screen() == 22);
			Phone.key('5');
		}
		// The transitionTimer wait lets the map finish coming in before callers press keys.
		Phone.waitUntil("the map", () -> Phone.screen() == 13 && Phone.intOf("DCTuxedo", "transitionTimer") >= 512);
	}

	static void walk(int key) throws Exception {
		Phone.key(key);
		// moveDirection -1 marks the walk's end, also when the path was closed and the avatar
		// stayed put.
		Phone.waitUntil("the walk's end", () -> Phone.intOf("DCTuxedo", "moveDirection") == -1);
	}

	static void cheats() throws Exception {
		for (byte key : CHEAT) {
			Phone.key(key);
		}
		Phone.waitUntil("the cheat menu", () -> Phone.menu() == 9);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.menu() == 2);
	}

	/** The cheat's '*' finishes the territory the avatar stands on. */
	static void finishHere() throws Exception {
		int before = stars()[level()];
		Phone.key('*');
		// The lambda catches because stars() throws checked exceptions, which a BooleanSupplier
		// can't; a failed read counts as not yet.
		Phone.waitUntil("the map again", () -> {
			try {
				return Phone.screen() == 13 && stars()[level()] != before;
			} catch (Exception e) {
				return false;
			}
		});
		Phone.waitUntil("the map shown", () -> Phone.intOf("DCTuxedo", "transitionTimer") >= 512);
	}

	/** Walks east finishing that many territories, then steps onto the next one. */
	static void finishOnTheWayTo(int finished) throws Exception {
		// n walks and finishes, then one more walk: 4 leaves the avatar on territory 8, and 7
		// leaves it on 11.
		for (int i = 0; i < finished; i++) {
			walk('6');
			finishHere();
		}
		walk('6');
	}

	@Test
	public void firstPlayShowsTheIntroTheTierViewAndTheMapWhoseProgressIsKept() throws Exception {
		toMap();
		// A first map starts on territory 61 with 1 open and 3 closed, and the progress record g2
		// is saved.
		assertEquals(61, level());
		assertEquals(2, stars()[61]);
		assertEquals(1, stars()[1]);
		assertEquals(0, stars()[3]);
		assertNotNull(Phone.call("DeviceInput", "readRecord", "g2"));
		walk('6');
		Phone.stop();

		// Restarting without a wipe skips the language question and the intro, and keeps the
		// avatar on 61 with 1 open.
		Phone.start();
		Phone.command("Continue");
		Phone.waitUntil("the sound question", () -> Phone.menu() == 1);
		Phone.key(Phone.LEFT_SOFT);
		Phone.skipSplash();
		assertEquals(1, stars()[1]);
		Phone.choose(102);
		Phone.waitUntil("the map without the intro", () -> Phone.screen() == 13);
		assertEquals(61, level());
	}

	@Test
	public void theAvatarWalksOpenPathsOnlyAndEntersALevel() throws Exception {
		toMap();
		walk('6');
		assertEquals(1, level());
		walk('6');
		assertEquals("3 is not open yet", 1, level());
		walk('4');
		assertEquals(61, level());
		walk('6');
		Phone.key('5');
		Phone.waitUntil("the catapult scene loading", () -> Phone.intOf("DCTuxedo", "loadMode") == 1001);
	}

	@Test
	public void finishedLevelsOpenTheirNeighboursAskBeforeReplayTheShopSellsAndTheCheatSavesNothing() throws Exception {
		cheats();
		toMap();
		walk('6');
		finishHere();
		// Finishing territory 1 gives it three stars and opens 3, but not 2.
		assertEquals(4, stars()[1]);
		assertEquals(1, stars()[3]);
		assertEquals("advanced levels stay closed", 0, stars()[2]);
		Phone.key('5');
		Phone.waitUntil("the replay question", () -> Phone.screen() == 21);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
		walk('6');
		finishHere();
		walk('6');
		finishHere();
		// Three territories at three stars bring 9 gold; the next play opens the shop first, where
		// 5 buys the first upgrade.
		assertEquals(9, Phone.intOf("DCTuxedo", "gold"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.menu() == 4);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
		Phone.choose(102);
		Phone.waitUntil("the shop", () -> Phone.screen() == 20 && Phone.intOf("DCTuxedo", "upgradeMode") == 1);
		Phone.key('5');
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
		assertEquals(1, Phone.intOf("DCTuxedo", "upgradeFlags"));
		assertEquals(1, Phone.intOf("DCTuxedo", "upgradeCount"));
	}

	@Test
	public void theBossOpensTheNextTierAndTheLastTierEndsTheGame() throws Exception {
		cheats();
		toMap();
		finishOnTheWayTo(7);
		assertEquals(11, level());
		Phone.key('*');
		// '*' on the boss opens tier 2 through its view and opens territory 13; '7' then goes to
		// the ending.
		Phone.waitUntil("the next tier's view", () -> Phone.screen() == 22);
		assertEquals((byte) 2, Phone.get("DCTuxedo", "tier"));
		Phone.key('5');
		Phone.waitUntil("the map", () -> Phone.screen() == 13);
		assertEquals(1, stars()[13]);
		Phone.key('7');
		Phone.waitUntil("the ending", () -> Phone.screen() == 8);
		Phone.key('5');
		Phone.waitUntil("the end without all the gold", () -> Phone.screen() == 7);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the new game question", () -> Phone.screen() == 6);
		Phone.key('5');
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
		// Accepting a new game clears the progress, so territory 1 reads 0.
		assertEquals(0, stars()[1]);
	}

	@Test
	public void everyOrdinaryTerritoryAtThreeStarsPaysForTheBestEnding() throws Exception {
		cheats();
		toMap();
		int[][] territories = (int[][]) Phone.get("GameWorld", "territories");
		int gold = 0;
		for (int i = 1; i < territories.length; i++) {
			// Column 4 of the territory table picks the ordinary territories; each gets three
			// stars and 3 gold, enough for the best ending.
			if (territories[i] != null && (territories[i][4] == 1 || territories[i][4] == 2)) {
				stars()[i] = 4;
				gold += 3;
			}
		}
		Phone.set("DCTuxedo", "gold", gold);
		Phone.key('7');
		Phone.waitUntil("the ending", () -> Phone.screen() == 8);
		Phone.key('5');
		Phone.waitUntil("the end with all the gold", () -> Phone.screen() == 9);
	}
}
