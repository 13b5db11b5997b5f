/*
 * Drives the board game through the Phone helper, which reads fields of GameWorld, calls its
 * methods, presses keys, taps the screen and waits for states. The tests play two rounds with a
 * winning and a losing order of moves and check the results, the round number on the top line and
 * the return to the main menu. A third test checks which claims the board refuses, that a cursor
 * key towards your own territory takes no turn, and that the quit question can be backed out of.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The board game (screen 1004), from the main menu to its end. */
public class BoardTest extends FromMainMenu {

	static int board(String field) {
		return Phone.intOf("GameWorld", field);
	}

	static int[] owners() throws Exception {
		return (int[]) Phone.get("GameWorld", "owners");
	}

	/** The round and the score on the board's top line, as the board draws it. */
	static String topLine() throws Exception {
		// A Graphics that only records each string it is asked to draw, so the text paintBoard
		// draws can be read back; the pattern keeps a line such as "1: 3 - 0".
		List<String> drawn = new ArrayList<>();
		Graphics keeper = new Graphics() {
			@Override
			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text);
			}
		};
		Phone.onLoop(() -> Phone.call("GameWorld", "paintBoard", keeper));
		return drawn.stream().filter(text -> text.matches("\\d+: \\d+ - \\d+")).findFirst().orElse("none");
	}

	static void toBoard() throws Exception {
		Phone.choose(112);
		// State 13 is the board's menu; the left soft key starts the first round, state 0.
		Phone.waitUntil("the board's menu", () -> Phone.screen() == 1004 && board("boardState") == 13);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the first round", () -> board("boardState") == 0);
	}

	/** Taps the territory, then, if asked, the neighbour to move to. */
	static void tapMove(int from, int to) throws Exception {
		int[][] t = (int[][]) Phone.get("GameWorld", "territories");
		// Waits until turnPhase is not 2 and the board is in play before tapping.
		Phone.waitUntil("your turn", () -> board("turnPhase") != 2 && board("boardState") == 0);
		// When the territory is already selected, only the target is tapped.
		if (board("selectedIndex") != from) {
			// The tap lands 16 pixels in from the territory's stored point, less the view scroll:
			// a territory at (100, 40) with viewX 20 and viewY 0 is tapped at (96, 56).
			Phone.tap(t[from][0] + 16 - board("viewX"), t[from][1] + 16 - board("viewY"));
		}
		Phone.tap(t[to][0] + 16 - board("viewX"), t[to][1] + 16 - board("viewY"));
	}

	static void playRound(int[][] moves) throws Exception {
		for (int[] move : moves) {
			tapMove(move[0], move[1]);
		}
	}

	/**
	 * Both lists hold the same five moves; only the place of {1, 2} differs, and that order alone
	 * turns result 3 into 0.
	 */
	static final int[][] WINNING = { { 61, 1 }, { 1, 3 }, { 1, 2 }, { 3, 6 }, { 6, 7 } };
	static final int[][] LOSING = { { 61, 1 }, { 1, 3 }, { 3, 6 }, { 6, 7 }, { 1, 2 } };

	@Test
	public void twoWonRoundsWinTheGame() throws Exception {
		toBoard();
		playRound(WINNING);
		Phone.waitUntil("the round's end", () -> board("boardState") == 3);
		assertEquals(3, board("boardResult"));
		assertTrue(topLine(), topLine().startsWith("1: "));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the next round", () -> board("boardState") == 0);
		playRound(WINNING);
		Phone.waitUntil("the game's end", () -> board("boardState") == 8);
		assertEquals(3, board("boardResult"));
		assertEquals(2, board("roundNumber"));
		// After the second round the game ends (state 8) and the top line shows round 2.
		assertTrue("the round just played: " + topLine(), topLine().startsWith("2: "));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
	}

	@Test
	public void tiedRoundsGoToThePhoneAndLoseTheGame() throws Exception {
		toBoard();
		playRound(LOSING);
		Phone.waitUntil("the round's end", () -> board("boardState") == 3);
		assertEquals(0, board("boardResult"));
		// Here '5' goes on to the next round, where the first test uses the left soft key.
		Phone.key('5');
		Phone.waitUntil("the next round", () -> board("boardState") == 0);
		playRound(LOSING);
		Phone.waitUntil("the game's end", () -> board("boardState") == 8);
		assertEquals(0, board("boardResult"));
	}

	@Test
	public void onlyMovesFromYourTerritoryAlongAPathToAnotherCount() throws Exception {
		toBoard();
		// Both claims for player 1 are refused and territory 3 stays unowned.
		assertFalse("home has no path to 3", (Boolean) Phone.onLoop(() -> Phone.call("GameWorld", "claim", 61, 3, 1)));
		assertFalse("the phone's boss is not yours", (Boolean) Phone.onLoop(() -> Phone.call("GameWorld", "claim", 11, 10, 1)));
		assertEquals(0, owners()[3]);
		assertEquals(2, board("arrowMask"));
		// '6' makes a move; once the phone has answered, territory 1 is the player's and 56 the
		// phone's.
		Phone.key('6');
		Phone.waitUntil("the phone's answer", () -> board("turnPhase") != 2);
		assertEquals(1, owners()[1]);
		assertEquals(2, owners()[56]);
		Phone.key('4');
		assertEquals("towards your own territory the cursor moves, and no turn is taken", 61, board("selectedIndex"));
		// Asserts that turnPhase is not 2, so no turn was taken.
		assertEquals(0, board("turnPhase") == 2 ? 1 : 0);
		// Pause, open the quit question, back out of it, then resume; the board keeps territory 1
		// as the player's.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.screen() == 0 && Phone.menu() == 4);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the quit question", () -> Phone.menu() == 25);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the pause menu again", () -> Phone.screen() == 0 && Phone.menu() == 4);
		Phone.choose(108);
		Phone.waitUntil("the game going on", () -> Phone.screen() == 1004 && board("boardState") == 0);
		assertEquals(1, owners()[1]);
	}
}
