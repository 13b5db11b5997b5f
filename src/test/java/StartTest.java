/*
 * Runs the first start, choosing a language and a sound setting, and checks that the choices take
 * effect and are still in force after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	private static void firstStartChoosingGerman() throws Exception {
		Phone.wipe();
		Phone.start();
		Phone.command("Continue");
		Phone.waitUntil("the language chooser", () -> Phone.menu() == 0);
		// By the mapping PlatformTest checks, '8' acts as DOWN and '5' as FIRE, which picks the
		// language at index 1.
		Phone.key('8');
		Phone.key('5');
		Phone.waitUntil("the sound question", () -> Phone.menu() == 1);
	}

	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
		firstStartChoosingGerman();
		assertEquals("Ton einschalten?", Phone.call("DeviceInput", "getString", 45));
		// The left soft key answers yes and gives sound level 3. The right soft key, in the next
		// test, gives level 0.
		Phone.key(Phone.LEFT_SOFT);
		Phone.skipSplash();
		assertEquals(3, Phone.call("DeviceInput", "getSoundLevel"));
		assertTrue((Integer) Phone.get("DCTuxedo", "particleCount") > 0);
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		firstStartChoosingGerman();
		Phone.key(Phone.RIGHT_SOFT);
		Phone.skipSplash();
		Phone.stop();

		// On the restart the test waits only for the sound question, and the values read there
		// come from storage.
		Phone.start();
		Phone.command("Continue");
		Phone.waitUntil("the sound question", () -> Phone.menu() == 1);
		assertEquals(1, Phone.call("DeviceInput", "getLanguage"));
		assertEquals(0, Phone.call("DeviceInput", "getSoundLevel"));
		assertEquals("Spielen", Phone.call("DeviceInput", "getString", 5));
	}
}
