/*
 * Holds one sprite's level data: a list of ScrollInfo regions and a list of draw records, read
 * from a stream in either compact form (bytes) or full form (shorts). draw replays the records
 * through the shared Renderer under a temporary origin and restores the previous origin
 * afterwards. Image records reserve their image through ImageCache while loading and look it up
 * again by index when drawn. getBuffer lazily creates an offscreen image the size of the owner
 * sprite, and clearBuffer drops it so the next call rebuilds it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelData
{

    private ScrollInfo[] entries;
    private int[][] records;
    private OffscreenImage buffer;
    private AnimatedSprite owner;
    /**
     * Shared zero-length arrays, so empty lists need no allocation and loops over them do nothing.
     */
    private static final ScrollInfo[] EMPTY_ENTRIES = new ScrollInfo[0];
    private static final int[][] EMPTY_RECORDS = new int[0][];
    /**
     * A two-slot output array shared by all instances. allocateSlot fills it, and the values are
     * copied out straight away.
     */
    private static int[] scratch = new int[2];

    /**
     * With empty true the lists start as zero-length arrays. Otherwise they stay null until load
     * runs, so draw and the getters need load first.
     */
    public LevelData(boolean empty, AnimatedSprite s)
    {
        if(empty)
        {
            entries = EMPTY_ENTRIES;
            records = EMPTY_RECORDS;
        }
        owner = s;
    }

    public final void load( DataInputStream   sr
                          , boolean           is_compact
                          , boolean           is_default_map)
       throws IOException
    {
        // Two leading header values are read and discarded; compact form uses bytes, full form
        // uses shorts.
        if(is_compact)
        {
            sr.read();
            sr.read();
        } else
        {
            sr.readShort();
            sr.readShort();
        }

        // The entry count is one unsigned byte, so there are at most 255 regions.
        int entry_count = sr.read();
        if(entry_count == 0)
            entries = EMPTY_ENTRIES;
        else
            entries = new ScrollInfo[entry_count];

        for(int i = 0; i < entry_count; i++)
        {
            int     type = sr.read();
            short   region_x;
            short   region_y;
            int     region_w;
            int     region_h;
            if(is_compact)
            {
                // Compact form: x and y are signed bytes (−128..127) and width and height are
                // unsigned bytes (0..255). Full form uses signed shorts for all four.
                region_x = sr.readByte();
                region_y = sr.readByte();
                region_w = sr.read();
                region_h = sr.read();
            } else
            {
                region_x = sr.readShort();
                region_y = sr.readShort();
                region_w = sr.readShort();
                region_h = sr.readShort();
            }

            entries[i] = new ScrollInfo(region_x, region_y, region_w, region_h, type);
        }

        short   map_count = sr.readShort();
        if(map_count == 0)
            records = EMPTY_RECORDS;
        else
            records = new int[map_count][];

        for(int i = 0; i < map_count; i++)
        {
            int[]   ai;
            int     type;
            // Record layout: [0] is the type. For type 1 (image), [1] and [2] are the position and
            // [3] and [4] come from allocateSlot. For other types, [1] is the colour and [2] to
            // [5] are shape values.
            if((type = sr.read()) == 1)
            {
                ai = new int[5];
                if(is_compact)
                {
                    ai[1] = sr.readByte();
                    ai[2] = sr.readByte();
                } else
                {
                    ai[1] = sr.readShort();
                    ai[2] = sr.readShort();
                }
                // one byte holds the format (high nibble) and the flip flags (low nibble)
                int     packed     = sr.read();
                // For example, a packed byte of 0x23 gives format 3 and flip flags 3.
                int     format     = (packed >> 4) + 1;
                int     flipFlags  = packed & 0xf;
                int     tile       = sr.readInt();
                ImageCache.allocateSlot(
                    tile,
                    0,
                    flipFlags,
                    format,
                    true,
                    scratch
                );
                ai[3] = scratch[0];
                ai[4] = scratch[1];
            } else
            {
                // foreground colour
                int fg = 0xff000000 |
                        (sr.read() << 16) |
                        (sr.read() << 8) |
                         sr.read();

                if(is_compact)
                {
                    ai = new int[6];
                    ai[2] = sr.readByte();
                    ai[3] = sr.readByte();

                    // Type 4 is drawn as a line, so [4] and [5] are the second endpoint and are
                    // read signed. Other types read them as unsigned sizes.
                    if(type == 4)
                    {
                        ai[4] = sr.readByte();
                        ai[5] = sr.readByte();
                    } else
                    {
                        ai[4] = sr.read();
                        ai[5] = sr.read();
                    }
                } else
                {
                    ai = new int[6];
                    for(int j = 0; j < 4; j++)
                       ai[j+2] = sr.readShort();
                }

                ai[1] = fg;
            }

            ai[0] = type;
            records[i] = ai;
        }

    }

    public final void draw(int x, int y)
    {
        Renderer g = RenderManager.getRenderer();

        // The caller's origin is saved here and restored at the end, so record coordinates stay
        // relative to (x, y) without leaking the shift.
        int old_x = g.getOriginX();
        int old_y = g.getOriginY();

        g.setOrigin(x, y);

        int count = records.length;
        for(int i = 0; i < count; i++)
        {
            int[] rd = records[i];
            int type;
            if((type = rd[0]) == 1)
            {
                int ox = rd[1];
                int oy = rd[2];
                int data = rd[3];
                // rd[3] is the cache index from load. Bits 1 and 2 of rd[4] pass through as flags
                // 1 and 2, so a value of 3 gives flags 3.
                OffscreenImage buf = ImageCache.getEntry(data);
                int trans = rd[4];
                int flags = 0;
                if((trans & 1) != 0)
                    flags = 1;
                if((trans & 2) != 0)
                    flags |= 2;
                g.drawImage(buf, ox, oy, flags, Graphics.TOP | Graphics.LEFT);
            } else
            {
                g.setColor(rd[1]);
                // Type 4 is a line, 3 a filled rectangle, 2 a rectangle outline and 5 a filled
                // oval. Any other type sets the colour but draws nothing.
                if(type == 4)
                    g.drawLine(rd[2], rd[3], rd[4], rd[5]);
                else if(type == 3)
                    g.fillRect(rd[2], rd[3], rd[4], rd[5]);
                else if(type == 2)
                    g.drawRect(rd[2], rd[3], rd[4], rd[5]);
                else if(type == 5)
                    g.fillOval(rd[2], rd[3], rd[4], rd[5]);
            }
        }

        g.setOrigin(old_x, old_y);
    }

    public final ScrollInfo[] getEntries()
    {
        return entries;
    }

    public final ScrollInfo findSpawnEntry(int type)
    {
        int count = entries.length;
        // Searches from the last entry back to the first, so when types repeat the last match
        // wins. Returns null when none match.
        while(--count >= 0)
            if(entries[count].type == type)
                return entries[count];

        return null;
    }

    public final int[][] getRecords()
    {
        return records;
    }

    public final OffscreenImage getBuffer()
    {
        // The buffer is sized from the owner on first use. Later size changes only take effect
        // after clearBuffer.
        if(buffer == null)
        {
            int w = owner.getWidth();
            int h = owner.getHeight();

            buffer = new OffscreenImage(w, h);
        }
        return buffer;
    }


    public final void clearBuffer()
    {
        if(buffer != null)
            buffer = null;
    }

}
