/*
 * Measures and draws text either from a bitmap glyph atlas read from a stream or with a platform
 * Font. The platform Font can be outlined in a shadow colour. Atlas mode is chosen when an image
 * is supplied. Each character then maps through an open-addressing hash table to per-glyph
 * metrics, and each glyph is drawn by clipping the atlas to that glyph's cell. In font mode the
 * width and height reserve two extra pixels when a shadow is set.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont {
    Image glyphImage;
    Font font;
    private int offset;
    private int shadowColor;
    boolean shadowed;
    int charSpacing;
    private byte ascent;
    private byte descent;
    private byte[] glyphXOffsets;
    private short[] glyphYOffsets;
    byte[] glyphAdvances;
    private byte[] glyphHeights;
    private byte[] glyphTops;
    private int[] glyphTable;

    public ImageFont(Image image, DataInputStream stream, Font font, int mode, int shadowColor)
            throws IOException {
        if (image != null) {
            this.glyphImage = image;
            int count = stream.readShort();
            charSpacing = stream.readByte();
            ascent = stream.readByte();
            descent = stream.readByte();
            // Table size is the smallest power of two not below count*4/3, so slots can be masked
            // with length-1. For example, 100 glyphs need 133, which gives 256.
            int capacity = 1;
            while (capacity < (count << 2) / 3) {
                capacity <<= 1;
            }
            glyphTable = new int[capacity];
            glyphXOffsets = new byte[count];
            glyphYOffsets = new short[count];
            glyphAdvances = new byte[count];
            glyphHeights = new byte[count];
            glyphTops = new byte[count];
            // Glyphs come in runs of consecutive characters starting at firstChar. Metric arrays
            // are filled from the last index downward.
            while (count > 0) {
                int runLength = stream.read();
                char firstChar = stream.readChar();
                while (runLength-- > 0) {
                    count--;
                    glyphXOffsets[count] = stream.readByte();
                    glyphYOffsets[count] = stream.readShort();
                    glyphAdvances[count] = stream.readByte();
                    glyphHeights[count] = stream.readByte();
                    glyphTops[count] = stream.readByte();
                    insertGlyph(firstChar, (short) count);
                    firstChar++;
                }
            }
        } else {
            this.font = font;
            offset = 0;
            this.shadowColor = shadowColor;
            // A shadow colour of -1 disables the outline.
            shadowed = shadowColor != -1;
        }
    }

    /**
     * Unknown characters fall back to the space glyph's metrics.
     */
    final int charIndex(char c) {
        int index;
        if ((index = findGlyph(c)) == -1) {
            index = findGlyph(' ');
        }
        return index;
    }

    public final int stringWidth(String s) {
        if (glyphImage != null) {
            int width = 0;
            for (int n = 0; n < s.length(); n++) {
                int glyph = charIndex(s.charAt(n));
                width += glyphAdvances[glyph] + charSpacing;
            }
            // With negative spacing, the last character's spacing is taken back out. For advances
            // 5 and 6 with spacing -1, the sum is 9, which becomes 10.
            if (charSpacing < 0) {
                width -= charSpacing;
            }
            return width;
        }
        return font.stringWidth(s) + (shadowed ? 2 : 0);
    }

    public final int getHeight() {
        if (glyphImage != null) {
            return ascent + descent;
        }
        return font.getHeight() + (shadowed ? 2 : 0);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if (glyphImage != null) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= stringWidth(text) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= stringWidth(text);
            }
            // TOP moves the baseline down by the ascent and BOTTOM moves it up by the descent.
            // With VCENTER nothing is drawn.
            if ((anchor & Graphics.TOP) != 0) {
                y += ascent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= descent;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                return;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            for (int ci = 0; ci < text.length(); ci++) {
                char ch = text.charAt(ci);
                int glyph = charIndex(ch);
                byte advance = glyphAdvances[glyph];
                if (ch != ' ') {
                    byte top = glyphTops[glyph];
                    byte glyphHeight = glyphHeights[glyph];
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    // Intersects the current clip with the glyph cell, which is advance wide and
                    // glyphHeight tall starting top pixels above the baseline. The max calls keep
                    // width and height non-negative when they do not overlap.
                    int x0 = Math.max(clipX, x);
                    int y0 = Math.max(clipY, y - top);
                    int x1 = Math.max(x0, Math.min(clipRight, x + advance));
                    int y1 = Math.max(y0, Math.min(clipBottom, y - top + glyphHeight));
                    graphics.setClip(x0, y0, x1 - x0, y1 - y0);
                    // The atlas is offset so the glyph's region lands in the cell. The x offset is
                    // read as an unsigned byte.
                    graphics.drawImage(glyphImage, x - (glyphXOffsets[glyph] & 255),
                            y - glyphYOffsets[glyph] - top, Graphics.TOP | Graphics.LEFT);
                }
                x += advance + charSpacing;
            }
            // Restores the caller's clip, which the per-glyph clipping changed.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.setFont(font);
        int color = graphics.getColor();
        if (shadowed) {
            // Moves the text one pixel inward from its anchor so the one-pixel outline fits inside
            // the two extra pixels reported by stringWidth and getHeight.
            if ((anchor & Graphics.LEFT) != 0) {
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x--;
            }
            if ((anchor & Graphics.TOP) != 0) {
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y--;
            }
            // Draws the shadow copy at the four neighbouring pixels, then draws the text in black
            // on top and restores the caller's colour.
            graphics.setColor(shadowColor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(0);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }

    // Open-addressing table: high 16 bits hold the char, low 16 bits the glyph index.
    private void insertGlyph(char c, short s) {
        // Linear probing from the hashed slot. Zero marks an empty slot, and the entry is dropped
        // if no empty slot is found in one sweep.
        int slot = hash(c);
        for (int probe = 0; probe < glyphTable.length; probe++) {
            if (glyphTable[slot & glyphTable.length - 1] == 0) {
                glyphTable[slot & glyphTable.length - 1] = c << 16 | s & 65535;
                return;
            }
            slot++;
        }
    }

    /**
     * Probes until the character matches, an empty slot is hit or the whole table has been
     * scanned. It returns -1 when the character is absent.
     */
    private int findGlyph(char c) {
        int slot = hash(c);
        int probe = 0;
        int entry;
        while (probe < glyphTable.length && (entry = glyphTable[slot & glyphTable.length - 1]) != 0) {
            if (entry >>> 16 == c) {
                return entry & 65535;
            }
            slot++;
            probe++;
        }
        return -1;
    }

    private static int hash(char c) {
        return (c + 4660) * (c + 17185);
    }
}
