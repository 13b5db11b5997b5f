/*
 * Keeps the Graphics that drawing goes to, an origin added to every drawn coordinate, and an
 * offscreen image marked as the current target. Callers set a Graphics, or switch to an offscreen
 * image's Graphics with beginTarget, then move the origin and draw. saveState and restoreState
 * keep one copy of the Graphics and origin, and restoring also drops the target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Draws sprites into a Graphics with a movable origin; the tint, scale,
// rotation and zoom stay at their plain values (grey tint, 1024 = 1.0).
public final class Renderer {

	private static final int PLAIN_TINT = -8355712;

	private Graphics graphics;
	private int originX;
	private int originY;
	/**
	 * Only read and written through getState and setState, and zeroed by reset.
	 */
	private int state;
	private OffscreenImage target;
	private Graphics savedGraphics;
	private int savedX;
	private int savedY;

	/**
	 * Drops any marked target, so isTarget is false afterwards for every non-null image.
	 */
	public void setGraphics(Graphics g) {
		graphics = g;
		target = null;
	}

	public int getTint() {
		return PLAIN_TINT;
	}

	public int getScaleX() {
		return 1024;
	}

	public int getScaleY() {
		return 1024;
	}

	public int getRotation() {
		return 0;
	}

	public int getMode() {
		return 0;
	}

	public int getZoomX() {
		return 1;
	}

	public int getZoomY() {
		return 1;
	}

	public int getState() {
		return state;
	}

	public void setState(int s) {
		state = s;
	}

	/**
	 * The Graphics and target stay as they are; only the state and the origin go back to zero.
	 */
	public void reset() {
		state = 0;
		originX = 0;
		originY = 0;
	}

	/**
	 * A single copy is kept: a second call before restoreState overwrites the first.
	 */
	public void saveState() {
		savedGraphics = graphics;
		savedX = originX;
		savedY = originY;
	}

	public void restoreState() {
		graphics = savedGraphics;
		originX = savedX;
		originY = savedY;
		target = null;
	}

	public boolean isTarget(OffscreenImage image) {
		return target == image;
	}

	/**
	 * Only marks the image and passes its size to resetClip; drawing still goes to the current
	 * Graphics until beginTarget.
	 */
	public void setTarget(OffscreenImage image, int width, int height) {
		target = image;
		image.resetClip(0, width, height);
	}

	/**
	 * Drawing then goes into the image, cleared first to black over its full size; the origin is
	 * left unchanged.
	 */
	public void beginTarget(OffscreenImage image) {
		graphics = image.graphics;
		graphics.setColor(0);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/**
	 * MIDP Graphics ignores the high byte of the colour, so any alpha here has no effect.
	 */
	public void setColor(int argb) {
		graphics.setColor(argb);
	}

	/**
	 * Flags 1, 2 and 3 pick a mirror, a mirror turned 180 degrees and a plain 180 degree turn; any
	 * other value draws unchanged. The whole image is drawn at the origin plus (x, y).
	 */
	public void drawImage(OffscreenImage image, int x, int y, int flags, int anchor) {
		int transform = Sprite.TRANS_NONE;
		if (flags == 1) {
			transform = Sprite.TRANS_MIRROR;
		} else if (flags == 2) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (flags == 3) {
			transform = Sprite.TRANS_ROT180;
		}
		graphics.drawRegion(image.image, 0, 0, image.getWidth(), image.getHeight(), transform, originX + x, originY + y, anchor);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
	}

	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(originX + x, originY + y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(originX + x, originY + y, w, h);
	}

	/**
	 * A full 0 to 360 degree arc fills the ellipse inside the w by h box.
	 */
	public void fillOval(int x, int y, int w, int h) {
		graphics.fillArc(originX + x, originY + y, w, h, 0, 360);
	}
}
