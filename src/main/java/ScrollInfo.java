// A region of a sprite frame: its bounds and the type of the entry.
public final class ScrollInfo {

	public int x;
	public int y;
	public int width;
	public int height;
	public int type;

	/**
	 * The fields are public and mutable, and values are stored exactly as given.
	 */
	public ScrollInfo(int x, int y, int width, int height, int type) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.type = type;
	}
}
