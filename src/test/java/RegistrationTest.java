/*
 * Starts the MIDlet in the emulator under different conditions and checks the registration step it
 * shows first. The cases are the demo start counter, a fifth start, a changed MIDlet-1 attribute,
 * and a refusal from LicenceServer run as a separate process. Each test wipes storage first, and
 * the @After stops both the phone and any server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** The registration check that RegStarter runs in the MIDlet's constructor. */
public class RegistrationTest {

	/**
	 * Only the licence test sets this, so in the other tests it stays null and stop skips destroy.
	 */
	private Process server;

	@After
	public void stop() throws Exception {
		Phone.stop();
		if (server != null) {
			server.destroy();
		}
	}

	/**
	 * Waits for a Form and returns the text of its first item, which must be a StringItem or the
	 * cast fails.
	 */
	private static String formText() throws Exception {
		Phone.waitUntil("the registration form", () -> Phone.current() instanceof Form);
		return ((StringItem) ((Form) Phone.current()).get(0)).getText();
	}

	@Test
	public void eachStartCountsAndTheFifthEndsAnUnregisteredGame() throws Exception {
		Phone.wipe();
		// Starts one to four each show their number of the four allowed, and Continue leads to
		// screen 0.
		for (int start = 1; start <= 4; start++) {
			Phone.start();
			assertEquals("Demo start " + start + " of 4.", formText());
			Phone.command("Continue");
			Phone.waitUntil("the game's canvas", () -> Phone.screen() == 0);
			Phone.stop();
		}
		Phone.start();
		// Kept so the test can tell that Exit ended this MIDlet, because the current MIDlet
		// changes.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(formText().startsWith("The demo is over"));
		assertFalse("no Continue once the demo is over", Phone.commands(Phone.current()).stream()
				.anyMatch(c -> ((Command) c).getLabel().equals("Continue")));
		Phone.command("Exit");
		Phone.waitUntil("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void aRenamedBuildEndsTheMidlet() throws Exception {
		String renamed = "Crazy Penguin3, /i1.png, DCTuxedo";
		// Copies every entry of the built jar into renamed.jar under a manifest whose MIDlet-1
		// value is changed. transferTo writes the bytes of the entry that getNextJarEntry just
		// opened.
		try (JarInputStream in = new JarInputStream(new FileInputStream("target/CrazyPenguin2.jar"))) {
			Manifest manifest = in.getManifest();
			manifest.getMainAttributes().putValue("MIDlet-1", renamed);
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream("target/renamed.jar"), manifest)) {
				for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
					out.putNextEntry(new JarEntry(entry.getName()));
					in.transferTo(out);
				}
			}
		}
		Phone.wipe();
		// The JAD repeats the changed MIDlet-1 and points at the rewritten jar, so JAD and
		// manifest agree.
		Phone.startJad(new File("target/renamed.jad"), "MIDlet-1: " + renamed, "MIDlet-Jar-URL: renamed.jar");
		// The test passes once the running MIDlet is anything but DCTuxedo.
		Phone.waitUntil("the emulator's launcher instead of the game",
				() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DCTuxedo"));
	}

	@Test
	public void theLicenceServerRefusesAndTheGameGoesOn() throws Exception {
		int port;
		// Port 0 asks the system for a free port. The socket is closed before the server process
		// binds to that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("java", "stubs/LicenceServer.java", "" + port).redirectErrorStream(true).start();
		// Reading the server's first output line waits until it is listening, so Register is not
		// sent too early.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		Phone.wipe();
		// Reg-Server points the registration request at the local server.
		Phone.start("Reg-Server: http://127.0.0.1:" + port + "/register");
		formText();
		Phone.command("Register");
		Phone.waitUntil("the answer", () -> Phone.current() instanceof Alert);
		assertEquals("Registration refused: REFUSED: no licence for this phone", ((Alert) Phone.current()).getString());
		// The alert is dismissed by sending DISMISS_COMMAND straight to the display's listener.
		Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
		Phone.waitUntil("the game's canvas", () -> Phone.screen() == 0 && Phone.current() instanceof Canvas);
		Phone.stop();
		Phone.start();
		// The second start shows 2 of 4: the first start was counted, but the refusal stored no
		// registration.
		assertEquals("a refusal registers nothing", "Demo start 2 of 4.", formText());
	}
}
