/*
 * Loads a multi-frame sprite from a numbered resource and draws whichever frame matches a given
 * time. The constructor reads the stream in a fixed order: header flags, frame count, bounds, one
 * link byte per frame, one duration per frame, then the frame data. A frame whose link byte names
 * another frame reuses that frame's LevelData instead of loading its own. Frame start times are
 * running sums of the earlier durations, and drawFrameAt searches them to pick a frame. Resource
 * id -1 gives a single frame that lasts forever and is shared by every sprite built that way.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimatedSprite {
    private int width;
    private int height;
    private int totalLength;
    private boolean enabled;
    private int[] starts;
    private int[] lengths;
    private int[] links;
    private boolean animated;
    private int x;
    private LevelData[] frames;
    private int y;
    /**
     * Shared one-element tables for the id -1 case; starts and links both point at this array, so
     * a write through either would show in both.
     */
    private static final int[] singleZero = new int[1];
    private static final int[] infiniteLength = new int[]{Integer.MAX_VALUE};
    /**
     * Created lazily by the first sprite built with id -1 and then reused by every later one.
     */
    private static LevelData sharedFrame;

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getRawX() {
        return x;
    }

    public final int getRawY() {
        return y;
    }

    public final int getRawWidth() {
        return width;
    }

    public final int getRawHeight() {
        return height;
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final boolean isAnimated() {
        return animated;
    }

    public final int getTotalLength() {
        return totalLength;
    }

    public final int getStart(int i) {
        return starts[i];
    }

    public final int getLength(int i) {
        return lengths[i];
    }
    /**
     * Picks the frame by scanning backwards from the last frame and stopping at the first one
     * whose start is not after time. With starts {0,5,12}, time 7 stops at index 1 and time 40
     * stops at index 2, so playback does not wrap.
     */
    public final void drawFrameAt(int ox, int oy, int time) {
        int index;
        for (index = lengths.length; --index >= 0 && time < starts[index]; ) {
        }
        frames[index].draw(ox, oy);
    }

    public final LevelData getFrame(int i) {
        return frames[i];
    }

    public final boolean isLinked(int i) {
        // A link byte of 255 means the frame owns its data. The length test comes first because
        // links is only allocated when there are several frames.
        return frames.length > 1 && links[i] != '\u00ff';
    }

    /**
     * Linked frames hold the same LevelData as their target, so clearBuffer can reach one object
     * more than once. The ref-count drop then undoes the counts this sprite's frame records added
     * in ImageCache.
     */
    public final void releaseFrames() {
        for (int i = frames.length; --i >= 0; ) {
            frames[i].clearBuffer();
        }
        ImageCache.adjustRefCounts(this, -1);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public AnimatedSprite(int resourceId, boolean isMultiPart) throws IOException {
        totalLength = Integer.MAX_VALUE;
        enabled = true;
        // The shortcut skips all resource reading and leaves the bounds at zero.
        if (resourceId == -1) {
            if (sharedFrame == null) {
                sharedFrame = new LevelData(true, this);
            }
            frames = new LevelData[1];
            frames[0] = sharedFrame;
            lengths = infiniteLength;
            links = singleZero;
            starts = singleZero;
            return;
        }
        DataInputStream stream;
        int header;
        // bit 0 clear: bounds are stored as bytes
        boolean compact = ((header = (stream = DeviceInput.openResource(resourceId)).read()) & 1) == 0;
        // bit 1 clear: frame lengths are stored as bytes
        boolean byteLengths = (header & 2) == 0;
        // Read as an unsigned byte, so the count is between 0 and 255.
        int frameCount = stream.read();
        lengths = new int[frameCount];
        starts = new int[frameCount];
        if (frameCount > 1) {
            links = new int[frameCount];
        }
        frames = new LevelData[frameCount];
        animated = stream.read() == 1;
        // One byte is read here and its value is not used.
        stream.read();
        if (compact) {
            // In compact form, x and y are signed bytes and width and height are unsigned bytes.
            x = stream.readByte();
            y = stream.readByte();
            width = stream.read();
            height = stream.read();
        } else {
            x = stream.readShort();
            y = stream.readShort();
            width = stream.readShort();
            height = stream.readShort();
        }

        // One separator byte is skipped before the link table.
        stream.read();
        for (int i = 0; i < frameCount; i++) {
            int link = stream.read();
            if (frameCount > 1) {
                links[i] = link;
            }
            if (!isLinked(i)) {
                // Linked frames stay null here and are only filled in after loading, at the end of
                // the constructor.
                frames[i] = new LevelData(false, this);
            }
        }

        boolean hasInfinite = false;
        int start = 0;
        for (int i = 0; i < frameCount; i++) {
            int length;
            if (byteLengths) {
                length = stream.read();
            } else {
                // The mask makes the short unsigned, so lengths run up to 65535.
                length = stream.readShort() & 0xffff;
            }
            // a length of 0 means the frame lasts forever
            if (length == 0) {
                length = Integer.MAX_VALUE;
                hasInfinite = true;
            }
            lengths[i] = length;
            starts[i] = start;
            start += length;
        }

        // totalLength stays at Integer.MAX_VALUE when any frame is endless. For lengths {3,4},
        // starts become {0,3} and totalLength is 3+4=7.
        if (!hasInfinite) {
            totalLength = starts[frameCount - 1] + lengths[frameCount - 1];
        }

        // One more byte is skipped before the frame data starts.
        stream.read();
        for (int i = 0; i < frameCount; i++) {
            if (!isLinked(i)) {
                frames[i].load(stream, compact, true);
            }
        }

        stream.close();
        // linked frames share the data of the frame they point to
        if (frameCount > 1) {
            for (int i = 0; i < frameCount; i++) {
                int link = links[i];
                if (isLinked(i)) {
                    frames[i] = frames[link];
                }
            }
        }
    }
}
