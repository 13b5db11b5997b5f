/*
 * A full-screen MIDP canvas that hands painting and input to GameMidlet and serves the rest of the
 * game through static calls. attach must run first, because every other member uses the midlet and
 * canvas it sets. startup then picks a language from the device locale, and start shows the
 * canvas. Key and pointer events reach the midlet only while state is 2, and soft-key labels are
 * drawn over each rendered frame. Resources come from /res/<id> and strings from /lang/<code>.txt;
 * records go through RecordStore, and writes are held in pendingRecords while commit is off.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The platform layer: the full-screen canvas, keys and pointer, the soft-key bar,
// resources by id, strings and languages, records and the sound level.
public final class DeviceInput extends Canvas {

	// {name, code} of each language shipped in /lang/<code>.txt
	private static final String[][] languages = { { "English", "en" }, { "Deutsch", "de" } };
	/**
	 * A pointer press this many pixels or fewer above the bottom edge is first tested as a
	 * soft-key tap.
	 */
	private static final int BAR_HEIGHT = 14;
	/**
	 * 40 ms per frame caps the rate at 25 frames a second.
	 */
	private static final int FRAME_MILLIS = 40;

	private static DeviceInput canvas;
	private static GameMidlet midlet;
	private static int state;
	private static long lastFrame;
	private static boolean active = true;
	private static String[] strings;
	private static int language;
	/**
	 * The single stream handed out by openResource; the next openResource or cleanUp closes it.
	 */
	private static InputStream openStream;
	/**
	 * Maps a soft key id (Integer) to {string id, side 0 or 1}.
	 */
	private static Hashtable softKeyDefs = new Hashtable();
	/**
	 * The id shown on the left (0) and right (1) soft key, -1 when that side is empty.
	 */
	private static int[] softKeys = { -1, -1 };
	private static ImageFont labelFont;
	private static int soundLevel;
	private static boolean commit = true;
	/**
	 * Record name to its bytes, or Boolean.FALSE for a pending delete.
	 */
	private static Hashtable pendingRecords = new Hashtable();
	private static TrialController trial;

	public static void attach(GameMidlet m) {
		midlet = m;
		canvas = new DeviceInput();
		canvas.setFullScreenMode(true);
	}

	public static void startup() {
		String locale = System.getProperty("microedition.locale");
		int found = 0;
		// The loop keeps the last prefix match: locale "de-DE" gives 1, while a null or unmatched
		// locale leaves 0, English.
		for (int i = 0; locale != null && i < languages.length; i++) {
			if (locale.startsWith(languages[i][1])) {
				found = i;
			}
		}
		setLanguage(found);
	}

	public static void start(boolean show) {
		if (show) {
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	// 0 paused, 1 resuming, 2 running: input reaches the game only while running
	public static void tick(int newState) {
		state = newState;
	}

	// paints the frame, then holds it so that frames come at most every FRAME_MILLIS
	public static void flushDisplay() {
		canvas.repaint();
		canvas.serviceRepaints();
		// Example: lastFrame 1000 and now 1025 gives a 15 ms sleep; a frame that took longer than
		// 40 ms is not held at all.
		long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		// Taken after the sleep, so the next frame's 40 ms counts from the end of this one.
		lastFrame = System.currentTimeMillis();
	}

	public static void suspend() {
		state = 0;
	}

	public static void stopAll() {
		SoundPlayer.stop(true);
	}

	public static void shutdown() {
		flush();
	}

	public static void setActive(boolean on) {
		active = on;
	}

	public static void resume() {
		active = true;
	}

	static boolean isActive() {
		// Sound level 0 makes this false even while active is on.
		return active && soundLevel > 0;
	}

	public static TrialController getTrial() {
		if (trial == null) {
			trial = new TrialController();
		}
		return trial;
	}

	public static TrialController createTrialController() {
		return getTrial();
	}

	public static HighScores createHighScores() {
		return new HighScores();
	}

	// screen

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	protected void sizeChanged(int w, int h) {
		if (labelFont != null) {
			// Only reacts once setDefaultFont has set a font; earlier resizes are ignored.
			midlet.setScreen(4);
		}
	}

	protected void paint(Graphics g) {
		midlet.render(g);
		// The clip is reset so the labels can reach the bottom corners whatever clip the midlet's
		// render left behind.
		g.setClip(0, 0, getWidth(), getHeight());
		for (int side = 0; side < 2; side++) {
			int[] def = (int[]) softKeyDefs.get(new Integer(softKeys[side]));
			if (def != null) {
				String label = getString(def[0]);
				// Labels sit 2 px in from their side with their baseline box ending on the last
				// row.
				int x = side == 0 ? 2 : getWidth() - 2;
				int anchor = (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM;
				if (labelFont != null) {
					labelFont.drawString(g, label, x, getHeight() - 1, anchor);
				} else {
					g.setColor(0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
					g.drawString(label, x, getHeight() - 1, anchor);
				}
			}
		}
	}

	// keys and pointer

	public static int mapKey(int key) {
		// Digits, * and # pass through; arrows and fire become the keypad digits 2, 4, 5, 6 and 8
		// so both inputs act alike; other keys come back unchanged.
		if ((key >= '0' && key <= '9') || key == '*' || key == '#') {
			return key;
		}
		switch (canvas.getGameAction(key)) {
		case UP:
			return '2';
		case LEFT:
			return '4';
		case FIRE:
			return '5';
		case RIGHT:
			return '6';
		case DOWN:
			return '8';
		default:
			return key;
		}
	}

	private static int softKeySide(int key) {
		// -6/-21 count as the left soft key and -7/-22 as the right one.
		if (key == -6 || key == -21) {
			return 0;
		}
		if (key == -7 || key == -22) {
			return 1;
		}
		return -1;
	}

	private void keyEvent(int key, int type) {
		if (state != 2) {
			return;
		}
		int side = softKeySide(key);
		if (side == -1) {
			midlet.onPointer(key, type);
		} else if (type == 0 && softKeys[side] != -1) {
			midlet.onPointer(softKeys[side], 3);
		}
	}

	protected void keyPressed(int key) {
		keyEvent(key, 0);
	}

	protected void keyReleased(int key) {
		keyEvent(key, 1);
	}

	protected void pointerPressed(int x, int y) {
		if (state != 2) {
			return;
		}
		if (y >= getHeight() - BAR_HEIGHT) {
			// Example: width 240 gives left for x < 80 and right for x > 160; the middle third, or
			// an empty side, falls through to a gesture.
			int side = x < getWidth() / 3 ? 0 : x > getWidth() * 2 / 3 ? 1 : -1;
			if (side != -1 && softKeys[side] != -1) {
				midlet.onPointer(softKeys[side], 3);
				return;
			}
		}
		midlet.onGestureEvent(x, y, 0);
	}

	protected void pointerReleased(int x, int y) {
		if (state == 2) {
			midlet.onGestureEvent(x, y, 1);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (state == 2) {
			midlet.onGestureEvent(x, y, 2);
		}
	}

	// soft keys: side 0 is the left key, any other side the right one

	public static void defineSoftKey(int id, int stringId, int side) {
		// Any side other than 0 is stored as 1, so it always indexes softKeys.
		softKeyDefs.put(new Integer(id), new int[] { stringId, side == 0 ? 0 : 1 });
	}

	public static void setSoftKey(int id, int unused) {
		int[] def = (int[]) softKeyDefs.get(new Integer(id));
		if (def != null) {
			// Replaces whatever id held that side; an undefined id changes nothing.
			softKeys[def[1]] = id;
		}
	}

	public static void clearSoftKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	public static void setDefaultFont(ImageFont font) {
		labelFont = font;
	}

	// resources

	public static DataInputStream openResource(int id) {
		// The previous stream is closed first, so a caller must finish with one resource before
		// opening the next.
		cleanUp();
		openStream = DeviceInput.class.getResourceAsStream("/res/" + id);
		return openStream == null ? null : new DataInputStream(openStream);
	}

	public static void cleanUp() {
		if (openStream != null) {
			try {
				openStream.close();
			} catch (IOException e) {
			}
			openStream = null;
		}
	}

	public static byte[] loadBytes(int id) {
		InputStream in = DeviceInput.class.getResourceAsStream("/res/" + id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static Image loadImage(int id) {
		byte[] data = loadBytes(id);
		// Null when the resource is missing or could not be read.
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	// strings and languages

	public static String getString(int id) {
		// Ids outside the loaded table give "", so strings must be loaded (by startup) before any
		// lookup.
		return id < 0 || id >= strings.length ? "" : strings[id];
	}

	public static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String field = "{" + i + "}";
			int at;
			// Every occurrence is replaced: format("{0} of {1}", {"3", "5"}) gives "3 of 5".
			while ((at = text.indexOf(field)) != -1) {
				text = text.substring(0, at) + args[i] + text.substring(at + field.length());
			}
		}
		return text;
	}

	public static String[][] getLanguages() {
		return languages;
	}

	public static int getLanguage() {
		return language;
	}

	public static void setLanguage(int index) {
		if (index >= 0 && index < languages.length) {
			language = index;
			loadLanguage(languages[index][1]);
		}
	}

	public static String getLocale() {
		return languages[language][1];
	}

	public static void loadLanguage(String code) {
		Vector lines = new Vector();
		try {
			InputStreamReader in = new InputStreamReader(DeviceInput.class.getResourceAsStream("/lang/" + code + ".txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				// One string per line, with its 0-based line number as its id; \r is dropped and a
				// last line without \n is kept.
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
			in.close();
		} catch (IOException e) {
		}
		// After an IOException the lines read so far still become the table.
		String[] table = new String[lines.size()];
		lines.copyInto(table);
		strings = table;
		// The index is looked up by code, so a direct call keeps getLanguage in step; an unknown
		// code leaves it as it was.
		for (int i = 0; i < languages.length; i++) {
			if (languages[i][1].equals(code)) {
				language = i;
			}
		}
	}

	public static String getSuffix(int config) {
		String value = getConfig(config);
		// Example: a DCHOC-n value "x" gives " x"; an absent attribute gives "".
		return value == null ? "" : " " + value;
	}

	// configuration: the JAD or manifest attribute DCHOC-<n>

	public static String getConfig(int n) {
		return getAppProperty("DCHOC-" + n);
	}

	public static String getAppProperty(String name) {
		return midlet.getAppProperty(name);
	}

	// records; while commit is off they are kept here until flush

	public static byte[] readRecord(String name) {
		// A pending entry wins over the store; a pending delete (Boolean.FALSE) reads as null.
		if (pendingRecords.containsKey(name)) {
			Object data = pendingRecords.get(name);
			return data instanceof byte[] ? (byte[]) data : null;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Each store keeps its data in record 1 alone.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data) {
		if (!commit) {
			// A null cannot go into a Hashtable, so a delete is marked with Boolean.FALSE.
			pendingRecords.put(name, data == null ? (Object) Boolean.FALSE : data);
			return;
		}
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// The first write adds the record, which gets id 1 in an empty store; later writes
				// overwrite record 1.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void setRecordCommit(boolean on) {
		commit = on;
	}

	public static void flush() {
		// While commit is off nothing is written, so setRecordCommit(true) must come before flush.
		if (!commit) {
			return;
		}
		for (java.util.Enumeration e = pendingRecords.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Object data = pendingRecords.get(name);
			// Commit is on here, so each call writes straight to the store rather than back into
			// pendingRecords.
			writeRecord(name, data instanceof byte[] ? (byte[]) data : null);
		}
		// Cleared after the loop instead of removing entries while they are being enumerated.
		pendingRecords.clear();
	}

	public static void storeScore(int score, int rank) {
		createHighScores().addRecord(rank, new int[] { score }, null);
	}

	// sound level 0..4

	public static int getSoundLevel() {
		return soundLevel;
	}

	public static void setSoundLevel(int level) {
		soundLevel = level;
	}

	public static void applyVolume(int level) {
		// Levels 0..4 map to 0..100, e.g. 3 gives 75.
		SoundPlayer.setVolume(level * 25);
	}

	public static void mute() {
		SoundPlayer.setVolume(0);
	}

	public static void unmute() {
		// Restores the level last stored by setSoundLevel.
		applyVolume(soundLevel);
	}

	public static void finishLoading() {
		ImageCache.releaseUnused();
	}
}
