/*
 * Checks DeviceInput's key mapping, soft keys, string formatting and record storage against one
 * MIDlet session shared by the whole class and started at its main menu. Each test reaches
 * DeviceInput's members by class and member name through Phone, so a rename there breaks these
 * tests only when they run. The soft-key test ends back at the main menu, where the shared session
 * began.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on, in the platform layer of the running MIDlet. */
public class PlatformTest {

	@BeforeClass
	public static void start() throws Exception {
		// Wiping first gives every run the same stored state before the phone is taken to its main
		// menu.
		Phone.wipe();
		Phone.startToMainMenu();
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void arrowsAndFireActAsTheirDigits() throws Exception {
		Canvas canvas = (Canvas) Phone.current();
		// Each pair holds a game action and its digit: getKeyCode turns the action into the
		// device's key code, and mapKey must return the digit's character code, so UP gives '2',
		// which is 50.
		for (int[] pair : new int[][] { { Canvas.UP, '2' }, { Canvas.LEFT, '4' }, { Canvas.FIRE, '5' }, { Canvas.RIGHT, '6' },
				{ Canvas.DOWN, '8' } }) {
			assertEquals(pair[1], Phone.call("DeviceInput", "mapKey", canvas.getKeyCode(pair[0])));
		}
		// A digit with no game action is returned unchanged.
		assertEquals((int) '7', Phone.call("DeviceInput", "mapKey", (int) '7'));
	}

	@Test
	public void softKeysShowTheirLabelsOnTheirSideAndATapSendsThem() throws Exception {
		assertArrayEquals(new int[] { 0, 6 }, (int[]) Phone.get("DeviceInput", "softKeys"));
		Canvas canvas = (Canvas) Phone.current();
		// The tap lands 5 pixels inside the bottom-right corner, on the right soft key. The first
		// tap opens the exit question (menu 3) and changes the soft keys to {2, 7}, and the second
		// returns to the main menu (2).
		Phone.tap(canvas.getWidth() - 5, canvas.getHeight() - 5);
		Phone.waitUntil("the exit question", () -> Phone.menu() == 3);
		assertArrayEquals(new int[] { 2, 7 }, (int[]) Phone.get("DeviceInput", "softKeys"));
		Phone.tap(canvas.getWidth() - 5, canvas.getHeight() - 5);
		Phone.waitUntil("the main menu", () -> Phone.menu() == 2);
	}

	@Test
	public void formatFillsEveryNumberedField() throws Exception {
		// {0} appears twice, so this shows every occurrence is filled, not only the first.
		assertEquals("3 of 4, 3 left", Phone.call("DeviceInput", "format", "{0} of {1}, {0} left", new String[] { "3", "4" }));
	}

	@Test
	public void recordsRoundTripAndAreHeldWhileCommitIsOff() throws Exception {
		Phone.call("DeviceInput", "writeRecord", "t1", new byte[] { 7, 8 });
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) Phone.call("DeviceInput", "readRecord", "t1"));
		// With commit off, deleting t1 by writing null hides it at once but leaves one held entry.
		// Turning commit back on and flushing empties that table, and t1 stays gone.
		Phone.call("DeviceInput", "setRecordCommit", false);
		Phone.call("DeviceInput", "writeRecord", "t1", null);
		assertNull(Phone.call("DeviceInput", "readRecord", "t1"));
		java.util.Hashtable<?, ?> held = (java.util.Hashtable<?, ?>) Phone.get("DeviceInput", "pendingRecords");
		assertEquals(1, held.size());
		Phone.call("DeviceInput", "setRecordCommit", true);
		Phone.call("DeviceInput", "flush");
		assertEquals(0, held.size());
		assertNull(Phone.call("DeviceInput", "readRecord", "t1"));
	}
}
