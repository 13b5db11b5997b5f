/*
 * Tracks image slots through parallel arrays indexed by slot number: slots holds OffscreenImage
 * entries, keys holds the resource index (-1 when free), and flags, formatMasks and refCounts hold
 * the rest. Sprites raise and lower the counts through adjustRefCounts, and releaseUnused frees
 * slots whose count is zero. allocateSlot reuses a matching slot, then a free one, and otherwise
 * appends a slot, doubling the arrays when they are full. The class also loads AnimatedSprite sets
 * and single images, and stores the images in a Hashtable under a composite string key.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static Vector slots;
    private static short[] refCounts;
    private static Hashtable imageMap;
    private static int[] keys;
    private static byte[] flags;
    private static short[] formatMasks;

    /**
     * A set whose constructor throws IOException comes back as null in the result array.
     */
    private static AnimatedSprite loadSet(int resId, boolean isUI) {
        AnimatedSprite set = null;
        try {
            set = new AnimatedSprite(resId, false);
        } catch (IOException e) {
        }
        return set;
    }

    public static AnimatedSprite[] loadSets(int[] ids) {
        AnimatedSprite[] sets = new AnimatedSprite[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sets[i] = loadSet(ids[i], false);
        }
        return sets;
    }

    public static Image getImage(int index, int unused1, int unused2) {
        // Ignores its last two arguments. It returns the image of the entry built from the image
        // id stored in the resource.
        return loadImageEntry(index, 0, 2048).image;
    }

    /**
     * The resource holds a skipped byte, an int image id and another byte. Index -1 or a read
     * failure gives null, and nothing is stored. With scale 0, flags 2048 and index 7, the key is
     * "0.2048.2048.7".
     */
    private static OffscreenImage loadImageEntry(int index, int scale, int flags) {
        OffscreenImage entry = null;
        if (index != -1) {
            DataInputStream stream = DeviceInput.openResource(index);
            try {
                stream.read();
                int imageId = stream.readInt();
                stream.read();
                stream.close();
                entry = createEntry(imageId);
            } catch (IOException e) {
            }
            if (imageMap == null) {
                imageMap = new Hashtable();
            }
            String key = "" + scale + "." + flags + "." + flags + "." + index;
            if (entry != null) {
                imageMap.put(key, entry);
            }
        }
        return entry;
    }

    /**
     * result[0] receives the slot. result[1] is 0 for a newly filled slot and flipFlags when a
     * matching slot is reused. The mask is (format-1)<<8, so format 3 gives 512.
     */
    public static void allocateSlot(int index, int width, int flipFlags, int format, boolean force, int[] result) {
        result[1] = 0;
        int mask = (format - 1) << 8;
        int slot;
        if ((slot = findSlot(index, 0, mask)) == -1) {
            int newSlot;
            // Looks for a freed slot, meaning one whose key is -1.
            if ((newSlot = findSlot(-1, 0, 0)) == -1) {
                newSlot = slots.size();
                // Every slot is in use and the arrays are full, so all four arrays double in size
                // and keep their old contents.
                if (newSlot == keys.length) {
                    int[] newKeys = new int[newSlot << 1];
                    byte[] newFlags = new byte[newSlot << 1];
                    short[] newRefCounts = new short[newSlot << 1];
                    short[] newFormatMasks = new short[newSlot << 1];
                    System.arraycopy(keys, 0, newKeys, 0, newSlot);
                    System.arraycopy(flags, 0, newFlags, 0, newSlot);
                    System.arraycopy(refCounts, 0, newRefCounts, 0, newSlot);
                    System.arraycopy(formatMasks, 0, newFormatMasks, 0, newSlot);
                    keys = newKeys;
                    flags = newFlags;
                    refCounts = newRefCounts;
                    formatMasks = newFormatMasks;
                }
                // Only an appended slot has its count zeroed. A reused free slot keeps the count
                // it had when it was released.
                refCounts[newSlot] = 0;
            }
            keys[newSlot] = index;
            flags[newSlot] = 0;
            formatMasks[newSlot] = (short) mask;
            // An appended slot is past the end of the Vector, so a placeholder is added before
            // setElementAt.
            if (newSlot == slots.size()) {
                slots.addElement(null);
            }
            OffscreenImage entry = createEntry(index);
            slots.setElementAt(entry, newSlot);
            result[0] = newSlot;
            return;
        }
        result[0] = slot;
        result[1] = flipFlags;
    }

    private static OffscreenImage createEntry(int resourceId) {
        return new OffscreenImage(resourceId);
    }

    /**
     * Only frame records whose field 0 is 1 are counted, and field 3 is taken as the slot index.
     * Counts are clamped at zero and stored as shorts. Linked frames are skipped so shared data is
     * counted once.
     */
    public static void adjustRefCounts(AnimatedSprite set, int direction) {
        if (set != null) {
            for (int f = set.getFrameCount(); --f >= 0; ) {
                if (!set.isLinked(f)) {
                    LevelData level;
                    int[][] records = (level = set.getFrame(f)).getRecords();
                    for (int i = records.length; --i >= 0; ) {
                        int[] rec = records[i];
                        if (rec[0] != 1) {
                            continue;
                        }
                        int idx = rec[3];
                        int value = refCounts[idx] + direction;
                        if (value < 0) {
                            value = 0;
                        }
                        refCounts[idx] = (short) value;
                    }
                }
            }
        }
    }

    /**
     * Searches from the highest slot downward. Index -1 matches any free slot. A real index also
     * needs flags of 0 and the same format mask.
     */
    private static int findSlot(int index, int width, int mask) {
        for (int i = slots.size(); --i >= 0; ) {
            if (keys[i] != index)
                continue;
            if (index == -1) {
                return i;
            }
            if (0 == flags[i] && mask == formatMasks[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A slot is freed only when its count is zero and it still holds an entry. Freeing drops the
     * entry and sets the key to -1, so findSlot can hand the slot out again.
     */
    public static void releaseUnused() {
        for (int i = slots.size(); --i >= 0; ) {
            if (refCounts[i] == 0 && getEntry(i) != null) {
                slots.setElementAt(null, i);
                keys[i] = -1;
            }
        }
    }

    public static OffscreenImage getEntry(int index) {
        return (OffscreenImage)slots.elementAt(index);
    }

    static {
        // Every parallel array starts with the same capacity as the Vector. allocateSlot relies on
        // this when it compares slots.size() with keys.length.
        slots = new Vector(0x1cc, 0x1cc);
        refCounts = new short[0x1cc];
        keys = new int[0x1cc];
        flags = new byte[0x1cc];
        formatMasks = new short[0x1cc];
    }
}
