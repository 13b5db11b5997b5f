import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet in MicroEmulator's headless host: keys and commands in, the game's state out. */
final class Phone {

	/**
	 * Negative key codes for the two soft keys.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	private static final File HOME = new File("target/phone-home").getAbsoluteFile();

	static {
		// the emulator keeps its record stores under the user's home
		System.setProperty("user.home", HOME.getPath());
	}

	/** Forgets every record store: the next start is a first start. */
	static void wipe() throws IOException {
		if (HOME.exists()) {
			// Reverse order puts deeper paths before their parents, so files go before their
			// directories.
			Files.walk(HOME.toPath()).sorted((a, b) -> b.compareTo(a)).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	/** Starts the MIDlet from the built JAD, with extra "Name: value" attributes. */
	static void start(String... attributes) throws Exception {
		startJad(new File("target/test.jad"), attributes);
	}

	static void startJad(File jad, String... attributes) throws Exception {
		// The built CrazyPenguin2.jad is always the template; jad is only the copy written.
		String text = new String(Files.readAllBytes(new File("target/CrazyPenguin2.jad").toPath()), "UTF-8");
		for (String attribute : attributes) {
			// Each attribute must contain ':'; the name keeps the ':' so only lines with exactly
			// that name are replaced.
			String name = attribute.substring(0, attribute.indexOf(':') + 1);
			text = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(name) + ".*\n", "") + attribute + "\n";
		}
		try (FileWriter out = new FileWriter(jad)) {
			out.write(text);
		}
		// "--rms file" keeps the record stores as files under user.home.
		Headless.main(new String[] { "--rms", "file", jad.getPath() });
		waitUntil("the MIDlet runs", () -> MIDletBridge.getCurrentMIDlet() != null);
	}

	/** Starts and answers the first screens: the demo form, the language (English) and the sound question (yes). */
	static void startToMainMenu(String... attributes) throws Exception {
		start(attributes);
		command("Continue");
		waitUntil("the language or sound menu", () -> menu() == 0 || menu() == 1);
		// The language menu appears only on a first start; 5 takes its first entry, English.
		if (menu() == 0) {
			key('5');
		}
		waitUntil("the sound question", () -> menu() == 1);
		key(LEFT_SOFT);
		skipSplash();
	}

	static void skipSplash() throws Exception {
		waitUntil("the splash", () -> screen() == 2);
		key('5');
		key('5');
		waitUntil("the main menu", () -> screen() == 0 && menu() == 2);
	}

	static void stop() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess();  // once: the emulator may be switching to its launcher
		if (access != null) {
			access.destroyApp(true);
		}
		// 300 ms for the MIDlet to wind down before the next start.
		Thread.sleep(300);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** The commands of a screen. */
	static Vector<?> commands(Displayable shown) throws Exception {
		// getCommands is not public, hence reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector<?>) commands.invoke(shown);
	}

	/** Invokes the command of that label on the screen that shows it, waiting for it. */
	static void command(String label) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Displayable shown = current();
			if (shown != null) {
				for (Object c : commands(shown)) {
					if (((Command) c).getLabel().equals(label)) {
						display().commandAction((Command) c, shown);
						// 200 ms for the command to take effect.
						Thread.sleep(200);
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Presses and releases a key; the release goes to the same display, even when the key ended the MIDlet. */
	static void key(int code) throws Exception {
		DisplayAccess shown = display();
		shown.keyPressed(code);
		// 80 ms held, then 250 ms for the game loop to react.
		Thread.sleep(80);
		shown.keyReleased(code);
		Thread.sleep(250);
	}

	static void tap(int x, int y) throws Exception {
		DisplayAccess shown = display();
		shown.pointerPressed(x, y);
		Thread.sleep(80);
		shown.pointerReleased(x, y);
		Thread.sleep(250);
	}

	/** Runs a step on the game loop's own thread, between two of its frames, and gives its result. */
	static <T> T onLoop(Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<>(step);
		// callSerially runs the task on the event thread between frames; a failure of the step
		// comes back wrapped in ExecutionException, and a step over 10 s times out.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	static Class<?> type(String name) throws ClassNotFoundException {
		// The game's classes come from the MIDlet's loader, not the test class path.
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
	}

	static Object get(String cls, String field) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		// Static fields only: the owner is null.
		return f.get(null);
	}

	static void set(String cls, String field, Object value) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String cls, String method, Object... args) throws Exception {
		// The first method with that name and argument count wins; arguments are boxed and must
		// fit the parameter types.
		for (Method m : type(cls).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(cls + "." + method);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The menu on screen. */
	static Object shownMenu() throws Exception {
		return ((Object[]) get("DCTuxedo", "menus"))[menu()];
	}

	/** Moves down the menu on screen to the item with that action and presses 5 on it. */
	static void choose(int action) throws Exception {
		// At most 20 moves down before giving up.
		for (int i = 0; i < 20; i++) {
			Object shown = shownMenu();
			int[] actions = (int[]) field(shown, "itemActionIds");
			if (actions[(Integer) field(shown, "selectedIndex")] == action) {
				key('5');
				return;
			}
			key('8');
		}
		throw new AssertionError("no item " + action + " in menu " + menu());
	}

	static int screen() {
		return intOf("DCTuxedo", "currentScreen");
	}

	static int menu() {
		return intOf("DCTuxedo", "currentMenu");
	}

	static int intOf(String cls, String field) {
		try {
			return ((Number) get(cls, field)).intValue();
		} catch (Exception e) {
			// Any failure gives -100, so conditions stay false and waits keep polling.
			return -100;
		}
	}

	static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		// Polls every 50 ms for up to 20 s; a time-out reports the screen and menu shown.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", menu " + menu() + ")");
			}
			Thread.sleep(50);
		}
	}
}
