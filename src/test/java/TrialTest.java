/*
 * Runs the trial that the DCHOC attributes switch on, once with a launch limit (DCHOC-12) and once
 * with a play-time limit (DCHOC-11), and follows the trial state kept in DCTuxedo's saveData.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** The trial that the DCHOC-10/11/12 attributes switch on. */
public class TrialTest {

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	/**
	 * Returns -1 when saveData or its state cannot be read, so waitUntil conditions can poll
	 * without throwing.
	 */
	private static int trialState() {
		try {
			return (Integer) Phone.field(Phone.get("DCTuxedo", "saveData"), "state");
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void launchesAreCountedAndTheLastOneEndsInTheTrialOverScreen() throws Exception {
		Phone.wipe();
		Phone.start("DCHOC-10: nolink", "DCHOC-12: 1");
		Phone.command("Continue");
		Phone.waitUntil("the language chooser", () -> Phone.menu() == 0);
		Phone.key('5');
		Phone.waitUntil("the trial screen", () -> Phone.screen() == 18);
		assertEquals(0, trialState());
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the sound question", () -> Phone.screen() == 0 && Phone.menu() == 1);
		Phone.key(Phone.LEFT_SOFT);
		Phone.skipSplash();
		// Choosing 111 from the main menu opens screen 18 with state 2. The right soft key leaves
		// it for the main menu.
		Phone.choose(111);
		Phone.waitUntil("the buy screen", () -> Phone.screen() == 18);
		assertEquals(2, trialState());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
		Phone.stop();

		// The second launch goes past the limit of one, so Continue leads straight to state 1. The
		// left soft key follows the link, and the MIDlet ends.
		Phone.start("DCHOC-10: http://localhost/buy", "DCHOC-12: 1");
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Phone.command("Continue");
		Phone.waitUntil("the trial-over screen", () -> Phone.screen() == 18);
		assertEquals(1, trialState());
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the end after the buy link", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void thePlayTimeRunsOutInTheGameAndExitEndsTheMidlet() throws Exception {
		Phone.wipe();
		Phone.start("DCHOC-10: nolink", "DCHOC-11: 2");
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Phone.command("Continue");
		Phone.waitUntil("the language chooser", () -> Phone.menu() == 0);
		Phone.key('5');
		Phone.waitUntil("the trial screen", () -> Phone.screen() == 18);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the sound question", () -> Phone.screen() == 0 && Phone.menu() == 1);
		Phone.key(Phone.LEFT_SOFT);
		Phone.skipSplash();
		// Waiting in the menus leaves state at 0. The limit of 2 runs out only after MapTest.toMap
		// starts play.
		Thread.sleep(2500);
		assertEquals("menus do not count as play", 0, trialState());
		MapTest.toMap();
		Phone.waitUntil("the trial-over screen", () -> Phone.screen() == 18 && trialState() == 1);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
