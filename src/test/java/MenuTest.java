/*
 * Plays the main menu and what it opens, using Phone's key presses and reflection on a MIDlet
 * freshly started at the main menu. Records are written and read through DeviceInput's record
 * calls. Lifecycle steps go through MicroEmulator's MIDletBridge.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** The main menu and what it leads to, played with keys from the game's start. */
public class MenuTest extends FromMainMenu {

	@Test
	public void exitAsksFirstNoReturnsYesEndsTheMidlet() throws Exception {
		// The MIDlet is kept so that the exit shows up when the bridge's current MIDlet changes.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the exit question", () -> Phone.menu() == 3);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.menu() == 2);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the exit question", () -> Phone.menu() == 3);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void helpPagesScrollAndReturn() throws Exception {
		Phone.choose(10);
		Phone.waitUntil("the help menu", () -> Phone.menu() == 10);
		// Items 11 to 15 each open the help page of that number; '8' scrolls it before going back.
		for (int page = 11; page <= 15; page++) {
			final int shown = page;
			Phone.choose(page);
			Phone.waitUntil("help page " + page, () -> Phone.menu() == shown);
			Phone.key('8');
			Phone.key(Phone.RIGHT_SOFT);
			Phone.waitUntil("the help menu", () -> Phone.menu() == 10);
		}
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.menu() == 2);
		Phone.choose(22);
		Phone.waitUntil("about", () -> Phone.menu() == 22);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.menu() == 2);
	}

	@Test
	public void soundLevelIsAppliedAndSaved() throws Exception {
		// Sound is item 106 under options, and two presses of '4' lower it from 4 to 2.
		Phone.choose(5);
		Phone.waitUntil("options", () -> Phone.menu() == 5);
		Phone.choose(106);
		assertEquals(4, Phone.call("DeviceInput", "getSoundLevel"));
		Phone.key('4');
		Phone.key('4');
		assertEquals(2, Phone.call("DeviceInput", "getSoundLevel"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
		// The settings record s2 starts with the sound level as an int.
		byte[] settings = (byte[]) Phone.call("DeviceInput", "readRecord", "s2");
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(settings)).readInt());
	}

	@Test
	public void languageSwitchReloadsTheStrings() throws Exception {
		Phone.choose(5);
		Phone.waitUntil("options", () -> Phone.menu() == 5);
		Phone.choose(6);
		Phone.waitUntil("the language menu", () -> Phone.menu() == 6);
		// '8' then '5' picks the second language, index 1, whose locale is de; the menus are
		// rebuilt, so the main menu's labels are in German.
		Phone.key('8');
		Phone.key('5');
		Phone.waitUntil("the reload, then the options again", () -> Phone.intOf("DeviceInput", "language") == 1
				&& Phone.screen() == 0 && Phone.menu() == 5);
		assertEquals("de", Phone.call("DeviceInput", "getLocale"));
		Object mainMenu = ((Object[]) Phone.get("DCTuxedo", "menus"))[2];
		String labels = java.util.Arrays.deepToString((String[][]) Phone.field(mainMenu, "itemWrappedLabels"));
		assertTrue(labels, labels.contains("Spielen"));
	}

	@Test
	public void resetProgressClearsProgressAndHighScores() throws Exception {
		// Progress and a high score are written first so that the reset has something to clear.
		Phone.call("DeviceInput", "writeRecord", "g2", new byte[] { 1, 2, 3 });
		((int[][][]) Phone.get("HighScores", "records"))[0][0][0] = 500;
		Phone.call("HighScores", "saveRecords");
		Phone.choose(5);
		Phone.waitUntil("options", () -> Phone.menu() == 5);
		Phone.choose(20);
		Phone.waitUntil("the reset question", () -> Phone.menu() == 20);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitUntil("options", () -> Phone.menu() == 5);
		assertNull(Phone.call("DeviceInput", "readRecord", "g2"));
		// After the reset the hs record holds 20 zero bytes.
		assertArrayEquals(new byte[20], (byte[]) Phone.call("DeviceInput", "readRecord", "hs"));
	}

	@Test
	public void highScoresListAndBack() throws Exception {
		((int[][][]) Phone.get("HighScores", "records"))[0][0][0] = 1234;
		// The score was set in memory only, without saveRecords, and the list still shows it.
		Phone.choose(103);
		Phone.waitUntil("the high scores", () -> Phone.screen() == 15);
		Phone.waitUntil("the list with the score", () -> {
			try {
				Object list = Phone.field(Phone.get("DCTuxedo", "highScores"), "menu");
				return java.util.Arrays.deepToString((String[][]) Phone.field(list, "itemWrappedLabels")).contains("1234");
			} catch (Exception e) {
				return false;
			}
		});
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen() == 0 && Phone.menu() == 2);
	}

	@Test
	public void pauseAndResumeThroughTheLifecycle() throws Exception {
		// After pausing and a short settling time, scrollOffset stays still for 500 ms, then
		// advances again after startApp.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(300);
		int particles = (Integer) Phone.get("DCTuxedo", "scrollOffset");
		Thread.sleep(500);
		assertEquals(particles, Phone.get("DCTuxedo", "scrollOffset"));
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitUntil("the game runs again", () -> Phone.intOf("DCTuxedo", "scrollOffset") > particles);
		// These keys check that input still works after the resume.
		Phone.key('8');
		Phone.key('5');
		Phone.waitUntil("a menu after the main menu", () -> Phone.screen() != 0 || Phone.menu() != 2);
	}

	@Test
	public void sizeChangeRelaysTheMenus() throws Exception {
		Object before = Phone.shownMenu();
		// sizeChanged rebuilds the menu objects, and the main menu, 2, is still shown.
		Phone.display().sizeChanged();
		Phone.waitUntil("new menus", () -> {
			try {
				return Phone.shownMenu() != before;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(2, Phone.menu());
	}
}
