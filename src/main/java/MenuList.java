/*
 * Implements a scrollable popup menu drawn with MIDP Graphics, with an optional title bar, icon
 * and text rows, slider and cycling-value items, and keypad, soft-key and pointer input. Callers
 * set the shared fonts and scroll arrows, then call initialize, fill slots with setItem and its
 * variants, and call layout or setBounds. Each frame they then call update, paint, handleKey and
 * handlePointer. Layout writes an x, y, width and height for each item into itemLayout, and
 * painting, hit testing and selectItem all read those rectangles, so layout must run again after
 * items change. Mode 0 is a single-line list with a highlight bar and row-snapped scrolling, and
 * mode 1 shows wrapped text scrolled smoothly by held keys or drags. Input handlers queue a single
 * event, which the next update returns and clears.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
    /**
     * Shared by every menu instance and set by setScrollArrows; the key, update, paint and pointer
     * paths call methods on these arrows, so they must be set first.
     */
    private static Animation upArrow, downArrow;
    /**
     * Vertical strip reserved for each arrow: its tallest sequence bound plus 2 pixels, added
     * around the content by the scrolling pass of layout.
     */
    private static int upArrowSpace, downArrowSpace;
    /**
     * Static and shared by every instance: 0 is idle, 1 scrolls toward the end (scrollY grows) and
     * 2 scrolls toward the start; it drives smooth scrolling in update and the arrow animation in
     * mode 1.
     */
    public static int scrollState;
    private int scrollY;
    /**
     * Holds time from dt not yet converted into whole pixels, so slow frames still scroll at a
     * steady speed.
     */
    private int scrollAccumulator;           // smooth scroll accumulator
    /**
     * Bottom edge of the last item in unscrolled content coordinates; scrolling is possible only
     * while it exceeds viewHeight.
     */
    private int contentHeightTotal;          // total content height
    /**
     * Relative to the popup origin and set only in the second, arrow-reserving pass of layout;
     * painting and pointer hit tests use these same centres.
     */
    private int arrowCenterX, upArrowCenterY, downArrowCenterY;
    /**
     * Handshake that makes a quick tap scroll at least one step: a press sets 0, update sets 1
     * once it has moved, and a release either stops at once (1) or sets 2 so the next update moves
     * once and then stops.
     */
    private int scrollPhase;
    /**
     * Mode 1 only: items are separated by a fixed 5-pixel gap instead of being rounded up to whole
     * text rows.
     */
    public boolean compactRows;
    /**
     * Fill colour of the mode 0 highlight bar; the constructor sets the default and style 10
     * replaces it.
     */
    public  int selectionColor;
    /**
     * Scratch state for scrollMarquee, which update loads from header or item fields and writes
     * back afterwards, so one routine serves both marquees.
     */
    private int marqueeOffset, marqueeDirection, marqueeTimer;
    /**
     * Chooses the ImageFont path over the system Font path everywhere in this class; nothing in
     * this class changes it.
     */
    private static boolean useBitmapFont = true;
    private static Font largeFont, mediumFont, smallFont;
    private static ImageFont largeBitmapFont, mediumBitmapFont, smallBitmapFont;
    /**
     * Three font roles: header for the title, row for wrapped mode 1 text and item for mode 0
     * labels; each height is cached beside its font for layout.
     */
    private Font headerFont;
    private ImageFont headerBitmapFont;
    private int headerFontHeight;
    private Font rowFont;
    private ImageFont rowBitmapFont;
    private int rowFontHeight;
    private Font itemFont;
    private ImageFont itemBitmapFont;
    private int itemFontHeight;
    /**
     * Static hand-off into the static wrapLines, which reads whichever one matches its flag and
     * nulls it before returning.
     */
    private static Font activeFont;
    private static ImageFont activeBitmapFont;
    private int style;
    /**
     * A bordered popup gets a 4-pixel frame on every side: layout shrinks the size by 8 and
     * paintAt shifts the origin by 4.
     */
    private boolean drawBackground, bordered;
    private boolean headerSpansWidth, headerGradient;
    /**
     * Body gradient colours; gradientTop also colours the inner ring of the border frame.
     */
    private int gradientTop, gradientBottom;
    private int headerTopColor, headerBottomColor;
    private int extraPadding;
    /**
     * Inset of the content: 1 pixel each way when bordered, otherwise 6 horizontally and 8
     * vertically (set by applyStyle).
     */
    private int paddingX, paddingY;
    private int screenWidth, screenHeight;
    private int resetMarker;
    private int layoutMode;            // 0=selectable list, 1=stacked text
    private int originX, originY;     // top-left of popup in screen space
    private int width, height;       // popup width/height (excluding border)
    private int itemCount;
    /**
     * Origin used to turn pointer coordinates into popup-relative ones; layout sets it to
     * Integer.MAX_VALUE, so pointer input before the next paint or setBounds lands far outside
     * every hit area.
     */
    private int pointerBaseX, pointerBaseY;
    /**
     * Bit value 1 centres the title block across the header width; setHeader forces it to 1.
     */
    private int alignFlags;         // header alignment bits
    private int headerScrollOffset;
    private int headerDirection, headerTimer;
    /**
     * Horizontal shift that centres the header icon and text inside the header width.
     */
    private int headerTextOffset;
    private int headerHeight;
    /**
     * Both include 8 pixels of margin, 4 on each side of the icon or text.
     */
    private int headerTextWidth, headerIconWidth;
    private int contentX, contentWidth; // content rectangle inside padding
    private int contentY, viewHeight;
    /**
     * Bit value 1 centres items horizontally and bit value 2 centres the whole content vertically
     * when it is shorter than the view.
     */
    private int textAlignFlags;

    /**
     * -1 means no selection; input handling in mode 0 indexes item arrays with it, so mode 0 needs
     * a valid selection before keys arrive.
     */
    private int selectedIndex;
    /**
     * Whole rows that fit in the view in mode 0, used by selectItem to keep the selection in view.
     */
    private int visibleRows;
    /**
     * Uniform mode 0 row height: the larger of the shared icon height and the item font height
     * plus 2.
     */
    private int rowHeight;

    // Event buffer
    private boolean eventPending;
    /**
     * The same array is returned by update each time, so callers must read it before the next
     * event overwrites it.
     */
    private final int[] pendingEvent; // {type, actionId or key}
    /**
     * -1 marks a side with no soft key assigned.
     */
    private final int[] softKeyActions; // [confirm, cancel] key codes

    // Header
    private boolean hasHeader;
    private String headerText;
    /**
     * Title as drawn; layout builds it from headerText as a single line.
     */
    private String[] headerLines;
    private Image headerIcon;

    // Items
    private int[] itemTypes;       // -1=empty, 0=action, 4=slider, 5=cycling option, 6=not laid out
    /**
     * Four ints per item at index i*4: x offset, unscrolled y, width and height, all relative to
     * the content rectangle.
     */
    private int[] itemLayout;
    private int[] rowsPerItem;        // stacked mode: text rows beside the icon
    /**
     * Per-item icon column and text column widths, each including 8 pixels of margin.
     */
    private int[] itemIconWidth, itemTextWidth;
    /**
     * Indexed by the state chosen in drawItemIcon: 0 normal, 1 selected, 2 disabled, 3 zero value;
     * mode 1 always uses entry 0.
     */
    private Image[][] itemImages;
    private Animation[] itemAnimations;
    private String[] itemLabels;
    /**
     * Layout fills this from itemLabels and nulls the label, so a second layout reuses these lines
     * instead of wrapping again.
     */
    private String[][] itemWrappedLabels;    // word-wrapped lines
    /**
     * Value 1 blocks activation, greys the text and hides the confirm soft key; any nonzero value
     * selects the disabled icon state.
     */
    private int[] itemDisabledFlags;
    private int[] itemActionIds;
    /**
     * Only the selected item scrolls, so one set of marquee fields serves all items; selectItem
     * and refreshSoftKeys reset it.
     */
    private int itemMarqueeOffset, itemMarqueeDirection;
    private int itemMarqueeTimer;
    /**
     * Allocated only when a mode 0 layout finds a type 4 or 5 item; drawItem uses them to
     * right-align the slider bar.
     */
    private int[] sliderPadding, sliderOffsetX;
    /**
     * Current value and number of values per item: type 4 clamps to 0..max-1 on left/right and
     * type 5 wraps around.
     */
    private int[] itemValues, itemMaxValues;

    // Blink pattern per item: alternating visible/hidden durations
    private int[][] itemWeights;
    /**
     * Running total of dt kept within 28 bits so the modulo in drawItem stays non-negative.
     */
    private int animationTick;

    /**
     * Pointer y from the last press, release or drag, so each drag step scrolls by the difference.
     */
    private int lastDragY ;

    /**
     * Stored only on the bitmap font path; instances copy these during initialize, so this must be
     * called before initialize.
     */
    public static void setBitmapFonts(ImageFont large, ImageFont medium, ImageFont small) {
        if (useBitmapFont) {
            largeBitmapFont = large;
            mediumBitmapFont = medium;
            smallBitmapFont = small;
        }
    }

    /**
     * Each sequence can have different bounds, so every one is selected in turn and the tallest is
     * kept; for heights of 9 and 11 the reserved space becomes 13. Each arrow is left on its last
     * sequence, which update or handleKey later replaces.
     */
    public static void setScrollArrows(Animation up, Animation down) {
        upArrow = up;
        downArrow = down;
        upArrowSpace = 0;
        for (int i = 0; i < up.getSequenceCount(); i++) {
            up.setSequence(i, -1, true);
            upArrowSpace = Math.max(upArrowSpace, up.getBoundsHeight() + 2);
        }
        downArrowSpace = 0;
        for (int i = 0; i < down.getSequenceCount(); i++) {
            down.setSequence(i, -1, true);
            downArrowSpace = Math.max(downArrowSpace, down.getBoundsHeight() + 2);
        }
    }

    /**
     * Only the fixed-size event buffers are created here; initialize must run before anything
     * else.
     */
    public MenuList() {
        selectionColor = 0xAB5019;
        lastDragY = -1;
        pendingEvent = new int[2];
        softKeyActions = new int[2];
    }

    /**
     * Resets the menu to itemCount empty slots with no header, no selection, no scroll and no
     * soft-key actions. It copies the shared fonts and applies style 3. The flags become both the
     * item and header alignment bits. It also zeroes the static scrollState shared by every
     * instance, and layout must follow before painting.
     */
    public final void initialize(int layout, int itemCount, int flags) {
        // System fonts are created once, lazily, and only on the system Font path.
        if (!useBitmapFont && largeFont == null) {
            largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        compactRows = false;
        layoutMode = layout;
        selectedIndex = -1;
        scrollY = 0;
        scrollState = 0;
        textAlignFlags = flags;
        scrollAccumulator = 0;
        alignFlags = flags;
        itemTypes = new int[itemCount];
        // -1 marks a free slot, which setItem checks before clearing it.
        for (int i = 0; i < itemCount; i++) itemTypes[i] = -1;
        itemLabels = new String[itemCount];
        itemWrappedLabels = new String[itemCount][];
        itemActionIds = new int[itemCount];
        itemDisabledFlags = new int[itemCount];
        itemImages = new Image[itemCount][];
        itemAnimations = new Animation[itemCount];
        this.itemCount = itemCount;
        headerDirection = 1;
        hasHeader = false;
        itemMarqueeDirection = 1;
        softKeyActions[0] = -1;
        softKeyActions[1] = -1;
        if (useBitmapFont) {
            setInstanceBitmapFonts(largeBitmapFont, mediumBitmapFont, smallBitmapFont);
        } else if (!useBitmapFont) {
            // Large font for the header, small for mode 1 rows and medium for mode 0 items; a null
            // font leaves that role unchanged.
            Font f1 = smallFont, f2 = largeFont, f3 = mediumFont, cur;
            if (f2 != null) {
                cur = f2;
                headerFont = cur;
                headerFontHeight = cur.getHeight();
            }
            if (f1 != null) {
                cur = f1;
                rowFont = cur;
                rowFontHeight = cur.getHeight();
            }
            if (f3 != null) {
                cur = f3;
                itemFont = cur;
                itemFontHeight = cur.getHeight();
            }
        }
        // Style 3 is the default look; callers may apply another style afterwards.
        applyStyle(3);
        screenWidth = DeviceInput.getScreenWidth();
        screenHeight = DeviceInput.getScreenHeight();
        resetMarker = 0;
    }

    /**
     * side 0 is the confirm action and side 1 the cancel action that handleKey and refreshSoftKeys
     * compare against.
     */
    public final void setSoftKeyAction(int keyId, int side){
        softKeyActions[side] = keyId;
    }

    /**
     * Each case sets only some flags, so flags it leaves out keep the values of the previous
     * style; style 2, for example, keeps the earlier gradient colours. A value with no case
     * changes no flags but still resets the padding and records the style number.
     */
    public final void applyStyle(int s){
        switch (s) {
            case 1:
                drawBackground = true;
                gradientTop = 0xFFFFFF;     // solid white
                gradientBottom = 0xFFFFFF;
                headerSpansWidth = false;
                headerGradient = false;
                extraPadding = 0;
                bordered = false;
                break;
            case 2:
                drawBackground = false;      // no background
                headerSpansWidth = true;
                extraPadding = 0;
                bordered = false;
                break;
            case 3:
                drawBackground = false;
                headerGradient = false;
                gradientTop = 0xFF882A;     // orange
                gradientBottom = 0xFFF587;  // pale yellow
                headerSpansWidth = true;
                headerTopColor    = 0xB0B0C0;
                headerBottomColor = 0x101020;
                extraPadding = 0;
                bordered = false;
                break;
            case 4:
                drawBackground = true;
                gradientTop = 0xFF882A;     // orange
                gradientBottom = 0xFFF587;  // pale yellow
                headerSpansWidth = true;
                headerGradient = true;
                headerTopColor    = 0xB0B0C0;
                headerBottomColor = 0x101020;
                extraPadding = 0;
                bordered = true;
                break;
            case 5:
                drawBackground = true;
                gradientTop = 0xFF882A;     // orange
                gradientBottom = 0xFFF587;  // pale yellow
                headerSpansWidth = false;
                headerGradient = true;
                extraPadding = 0;
                bordered = true;
                break;
            case 8:
                drawBackground = false;
                headerSpansWidth = false;
                extraPadding = 0;
                headerGradient = false;
                bordered = false;
                break;
            case 10:
                drawBackground = true;
                gradientTop = 0xFFFFFF;     // solid white
                gradientBottom = 0xFFFFFF;
                headerSpansWidth = false;
                headerGradient = false;
                extraPadding = 0;
                selectionColor = 0x93D3FC; // selection highlight
                bordered = false;
                break;
        }
        // The padding depends on the final border flag, so it is computed after the switch.
        if (bordered) {
            paddingX = 1;
            paddingY = 1;
        } else {
            paddingX = 6;
            paddingY = 8;
        }
        style = s;
    }

    /**
     * A header exists when either text or icon is given; centring is forced on, and the text only
     * becomes drawable lines at the next layout.
     */
    public final void setHeader(String text, Image icon){
        hasHeader = (text != null) || (icon != null);
        headerText = text;
        headerIcon = icon;
        alignFlags = 1;
    }

    /**
     * When an occupied slot is replaced while selected, selection moves to the next selectable
     * slot. If that search wraps to a lower index, selection moves to the previous selectable slot
     * instead. Example: with slots 0 to 4 selectable and slot 4 selected, the next search wraps to
     * 0, so selection becomes 3.
     */
    public final void setItem(int slot, int type, String label, Image[] icons, int actionId) {
        if (itemTypes[slot] != -1) {
            // clear the slot's previous contents
            if (itemTypes[slot] != -1 && (selectedIndex == slot)) {
                selectedIndex = nextSelectable(slot);
                if (selectedIndex < slot)
                    selectedIndex = previousSelectable(slot);
            }
            if (itemImages != null) itemImages[slot] = null;
            if (itemAnimations != null) itemAnimations[slot] = null;
            itemLabels[slot] = null;
            itemWrappedLabels[slot] = null;
            itemTypes[slot] = -1;
        }
        // The icons array is stored as given, not copied.
        itemTypes[slot] = type;
        itemActionIds[slot] = actionId;
        itemImages[slot] = icons;
        itemLabels[slot] = label;
    }

    /**
     * Adds an action item whose icon is the animation; drawItemIcon picks the animation sequence
     * by item state.
     */
    public final void setAnimatedItem(int slot, String label, Animation anim, int action){
        setItem(slot, 0, label, null, action);
        itemAnimations[slot] = anim;
    }

    public final void setOptionItem(int slot, String label, Animation anim, int from, int min, int max){
        setItem(3, 4, label, null, 106);
        if (itemValues == null) {
            itemValues = new int[itemCount];
            itemMaxValues = new int[itemCount];
        }
        itemValues[3] = 0;
        itemMaxValues[3] = 6;
        itemAnimations[3] = anim;
    }

    /**
     * A null argument keeps that role's current font and cached height.
     */
    public final void setInstanceBitmapFonts(ImageFont header, ImageFont row, ImageFont item){
        if (useBitmapFont) {
            if (header != null) {
                headerBitmapFont = header;
                headerFontHeight = header.getHeight();
            }
            if (row != null) {
                rowBitmapFont = row;
                rowFontHeight = row.getHeight();
            }
            if (item != null) {
                itemBitmapFont = item;
                itemFontHeight = item.getHeight();
            }
        }
    }

    /**
     * Computes the header metrics, content rectangle and view height, and the rectangle of each
     * item, in four passes. It then decides whether arrow space is needed and normalises the
     * selection. It consumes headerText and every itemLabels entry into drawable lines, so later
     * layouts reuse those lines. It must run after every change to items, fonts or style.
     */
    public final void layout(int popupWidth, int popupHeight){
        if (bordered) {
            // Removes the 4-pixel frame that paintAt draws on each side.
            popupWidth -= 8;
            popupHeight -= 8;
        }
        width = popupWidth;
        height = popupHeight;
        contentX = paddingX;
        contentWidth = popupWidth - (paddingX << 1);
        if (hasHeader) {
            int iconW = 0, iconH = 0;
            if (headerIcon != null) {
                // 8 pixels of margin around the header icon.
                iconW = headerIcon.getWidth() + 8;
                iconH = headerIcon.getHeight();
            }
            headerIconWidth = iconW;

            // row height
            headerHeight = Math.max(headerFontHeight, iconH) + 2;

            int rowW = iconW;
            // A spanning header is measured against the whole screen width, otherwise against the
            // popup width.
            int availWidth = headerSpansWidth ? screenWidth : width;

            // Header text is never wrapped; it becomes one line and scrolls as a marquee when too
            // wide.
            if (headerText != null){headerLines = new String[] {headerText};}

            if (headerLines != null) {
                int maxW = 0;
                for (int j = 0; j < headerLines.length; j++) {
                    String s = headerLines[j];
                    int fw;
                    fw = useBitmapFont ? headerBitmapFont.stringWidth(s) : headerFont.stringWidth(s);
                    maxW = Math.max(maxW, fw);
                }
                // Cleared so a later layout measures the existing headerLines instead of
                // rebuilding them.
                headerText = null;
                // Caps the text column so icon and text fit; with availWidth 176 and a 24-pixel
                // icon column, the text is at most 144 pixels wide.
                maxW = Math.min(maxW, availWidth - rowW - 8);
                headerTextWidth = maxW + 8;
                rowW += headerTextWidth;
            } else {
                headerTextWidth = 0;
            }

            headerTextOffset = 0;
            // Centres the title block: availWidth 176 and rowW 120 give an offset of 28.
            if ((alignFlags & 1) != 0){
                headerTextOffset = (availWidth - rowW) >> 1;}
        } else {
            headerHeight = 0;
        }
        // The header takes the place of the top padding.
        int baseContentY = hasHeader ? headerHeight : paddingY;
        contentY = baseContentY;
        int screenBottom = screenHeight;
        int popupBottom = originY + height;
        // Height down to the popup bottom less padding, limited by the screen bottom; with originY
        // 0, height 200, contentY 20 and paddingY 8 it is min(172, screenHeight - 20).
        int viewH = Math.min(popupBottom - contentY - paddingY, screenBottom - contentY);
        // The same height with both arrow strips removed; it is used when the second pass reserves
        // room for the arrows.
        int availH = Math.min(popupBottom - paddingY - downArrowSpace, screenBottom) - contentY - upArrowSpace;
        int commonIconW = 0;  // shared icon width (list mode)
        int commonIconH = 0;  // shared icon height (list mode)
        // pass 1: shared icon size in list mode
        boolean hasSliders = false;
        // In mode 0 every row shares the widest icon and tallest icon found, including every
        // animation sequence, so icons and text line up in columns.
        if (layoutMode == 0) {
            for (int i = 0; i < itemCount; i++) {
                Image[] imgs; int k;
                if ((imgs = itemImages[i]) != null) {
                    for (k = 0; k < imgs.length; k++) {
                        if (imgs[k] != null) {
                            commonIconW = Math.max(commonIconW, imgs[k].getWidth() + 8);
                            commonIconH = Math.max(commonIconH, imgs[k].getHeight() + 2);
                        }
                    }
                }

                Animation anim;
                if ((anim = itemAnimations[i]) != null) {
                    for (k = 0; k < anim.getSequenceCount(); k++) {
                        anim.setSequence(k, -1, true);
                        commonIconW = Math.max(commonIconW, anim.getBoundsWidth() + 8);
                        commonIconH = Math.max(commonIconH, anim.getBoundsHeight() + 2);
                    }
                }
                // Slider arrays are allocated only when at least one slider or cycling item
                // exists.
                hasSliders |= (itemTypes[i] == 4 || itemTypes[i] == 5);
            }
        }

        // pass 2: per-item layout
        itemLayout = new int[(itemCount << 2)];           // [x, y, w, h] per item
        itemIconWidth = new int[itemCount];
        itemTextWidth = new int[itemCount];
        // Only mode 1 tracks how many text rows sit beside each icon.
        if (layoutMode == 1) rowsPerItem = new int[itemCount];
        if (hasSliders) {
            sliderOffsetX = new int[itemCount];
            sliderPadding = new int[itemCount];
        }

        if (layoutMode == 0) {
            // For an 18-pixel shared icon height and a 12-pixel item font this is max(18, 14) =
            // 18.
            rowHeight = Math.max(commonIconH, itemFontHeight + 2);
        }

        for (int i = 0; i < itemCount; i++) {
            // Type 6 items keep zero width and height, so they take no vertical space in pass 4.
            if (itemTypes[i] == 6) continue;   // not laid out

            int iconW = 0, iconH = 0;

            // determine icon size
            if (layoutMode == 0) {
                iconW = commonIconW;
                iconH = commonIconH;
            } else {
                // Mode 1 sizes each icon on its own; when an item has both, the animation
                // overrides the image.
                if (itemImages[i] != null) {
                    iconW = itemImages[i][0].getWidth() + 8;
                    iconH = itemImages[i][0].getHeight();
                }
                if (itemAnimations[i] != null) {
                    iconW = itemAnimations[i].getBoundsWidth() + 8;
                    iconH = itemAnimations[i].getBoundsHeight();
                }
            }
            itemIconWidth[i] = iconW;

            int dynIconW = 0;

            // slider geometry
            if (itemTypes[i] == 5) {
                // Cycling items reserve no bar width.
                dynIconW = 0;
                sliderOffsetX[i] = 0;
                sliderPadding[i] = 0;
            }
            if (itemTypes[i] == 4) {
                // The bar has max-1 segments drawn 7 pixels apart, starting 4 pixels in: with max
                // 6 this gives 6 + 28 + 8 = 42 pixels, leaving 4 pixels right of the last 6-pixel
                // segment.
                dynIconW = 6 + 7 * (itemMaxValues[i] - 2) + 8;
                sliderOffsetX[i] = dynIconW;
                sliderPadding[i] = 0;
            }

            // stacked mode: text beside the icon is indented
            int textIndent = 0;
            int iconRows = 0;
            // Counts how many text rows the icon covers: a 30-pixel icon with a 10-pixel row font
            // (14-pixel rows) gives (29 / 14) + 1 = 3 indented rows.
            if (layoutMode == 1) {
                if (itemImages[i] != null) {
                    textIndent = itemImages[i][0].getWidth() + 8;
                    int rh = itemImages[i][0].getHeight();
                    iconRows = (rh - 1) / (rowFontHeight + 4) + 1;
                }
                if (itemAnimations[i] != null) {
                    textIndent = itemAnimations[i].getBoundsWidth() + 8;
                    int rh = itemAnimations[i].getBoundsHeight();
                    iconRows = (rh - 1) / (rowFontHeight + 4) + 1;
                }
                rowsPerItem[i] = iconRows;
            }

            // In mode 0 the icon column is reserved up front; in mode 1 the icon is handled by
            // indenting the first text rows.
            int reservedW = (layoutMode == 0) ? dynIconW + iconW : dynIconW;

            String[] lines = itemWrappedLabels[i];
            String label = itemLabels[i];
            if (label != null) {
                if (layoutMode == 0) {
                    // Mode 0 labels are single lines; overflow is shown with the marquee.
                    lines = new String[] {label};
                } else {
                    // Wrap width excludes the text margin and any slider bar.
                    int availW = this.contentWidth - 8 - reservedW;
                    if (useBitmapFont) {
                        // This branch runs only in mode 1, so the row font is the one handed to
                        // wrapLines.
                        activeBitmapFont = layoutMode == 0 ? itemBitmapFont : rowBitmapFont;
                        lines = wrapLines(label, availW, textIndent, iconRows, true);
                    } else {
                        activeFont = layoutMode == 0 ? itemFont : rowFont;
                        lines = wrapLines(label, availW, textIndent, iconRows, false);
                    }
                }
            }

            // measure label width
            if (lines != null) {
                int maxLineW = 0;
                for (int j = 0; j < lines.length; j++) {
                    String s = lines[j];
                    int fw;
                    if (layoutMode == 0){
                        fw = useBitmapFont ? itemBitmapFont.stringWidth(s) : itemFont.stringWidth(s);}
                    else{
                        fw = useBitmapFont ? rowBitmapFont.stringWidth(s) : rowFont.stringWidth(s);}
                    // Lines beside the icon count the indent, so the widest line includes the
                    // icon's space.
                    if (j < iconRows){fw += textIndent;}
                    maxLineW = Math.max(maxLineW, fw);
                }
                // With contentWidth 164 and a 42-pixel slider, the text column is capped at 114.
                maxLineW = Math.min(maxLineW, (contentWidth - reservedW) - 8);
                itemTextWidth[i] = maxLineW + 8;
                reservedW += itemTextWidth[i];

                int lh;
                if (layoutMode == 0) {
                    lh = itemFontHeight + 2;
                } else {
                    // Each wrapped line takes the row font height plus 4 pixels of spacing.
                    lh = lines.length * rowFontHeight + lines.length * 4;
                }
                iconH = Math.max(iconH, lh);
                // Label consumed; the lines below are what later layouts reuse.
                itemLabels[i] = null;
                itemWrappedLabels[i] = lines;
            } else if (itemImages[i] == null && itemAnimations[i] == null) {
                iconH = 0;
            }

            // An icon-only mode 1 item still needs the icon's width.
            if (layoutMode == 1 && lines == null) {
                reservedW += iconW;
            }
            // Slider and cycling items span the content width so drawItem can right-align the bar.
            if (itemTypes[i] == 5 || itemTypes[i] == 4){
                reservedW = contentWidth;}

            // Every visible mode 0 row is exactly rowHeight tall, which keeps the row arithmetic
            // in selectItem exact.
            if (layoutMode == 0 && iconH > 0){iconH = rowHeight;}

            itemLayout[(i << 2) + 2] = reservedW;
            itemLayout[(i << 2) + 3] = iconH;
        }

        // pass 3: horizontal centering
        for (int i = 0; i < itemCount; i++) {
            int extraX = 0;
            // x is written only when centring; otherwise it keeps the zero of the freshly
            // allocated array.
            if ((textAlignFlags & 1) != 0) {
                extraX = (contentWidth - itemLayout[(i << 2) + 2]) >> 1;
                itemLayout[i << 2] = extraX;
            }
        }

        // pass 4: vertical positions; a second pass reserves room for the scroll arrows
        boolean needsScroll = false;
        // Runs at most twice. The second pass reserves the arrow strips when content overflows. It
        // also runs when at least three rows fit even with the arrows, which sets the arrow
        // geometry.
        do {
            // Content starts below the up arrow strip, and each arrow centre sits in the middle of
            // its strip.
            if (needsScroll) {
                contentY = baseContentY + upArrowSpace;
                viewHeight = availH;
                arrowCenterX = width >> 1;
                upArrowCenterY = contentY - (upArrowSpace >> 1);
                downArrowCenterY = contentY + viewHeight + (downArrowSpace >> 1);
            } else {
                viewHeight = viewH;
            }
            // Mode 1 shrinks the view to whole text rows and centres the rest: 150 becomes 148,
            // 148 % 14 = 8 moves contentY down 4, and viewHeight becomes 140.
            if (layoutMode == 1) {
                contentY++;
                viewHeight -= 2;
                int rowH = rowFontHeight + 4;
                contentY += viewHeight % rowH >> 1;
                viewHeight = viewHeight / rowH * rowH;
            }
            int accumulatedY = 0;
            for (int i = 0; i < itemCount; i++) {
                itemLayout[(i << 2) + 1] = accumulatedY;
                accumulatedY += itemLayout[(i << 2) + 3];
                // Each mode 1 item ends on a row boundary: with 14-pixel rows an item ending at 30
                // is pushed to (29 / 14 + 1) * 14 = 42.
                if (layoutMode == 1 && accumulatedY != 0) {
                    if (compactRows) {
                        accumulatedY += 5;
                    } else {
                        accumulatedY = (accumulatedY - 1) / (rowFontHeight + 4) + 1;
                        accumulatedY *= rowFontHeight + 4;
                    }
                }
            }
            // Uses the last item's bottom; with no items the previous total is left as it was.
            if(itemCount>0){contentHeightTotal = itemLayout[(itemCount - 1 << 2) + 1] + itemLayout[(itemCount - 1 << 2) + 3];}
            if (needsScroll){
                needsScroll = false;
            }else if (contentHeightTotal > viewHeight){
                needsScroll = true;
            }else if (layoutMode == 0 && availH / rowHeight >= 3){
                needsScroll = true;
            }else if (layoutMode == 1 && availH / (rowFontHeight + 4) >= 3){
                needsScroll = true;
            }
        } while (needsScroll);
        // Whole rows that fit in the final view height.
        if (layoutMode == 0) {
            visibleRows = viewHeight / rowHeight;
        }
        // Running previous after next settles on the nearest selectable slot at or before the
        // current one. With only slots 0 and 3 selectable and 0 current, next gives 3 and previous
        // gives back 0.
        if (selectedIndex == -1) {selectedIndex = 0;}
        selectedIndex = nextSelectable(selectedIndex);
        if (selectedIndex != -1){selectedIndex = previousSelectable(selectedIndex);}
        // Scroll starts from the top, and selectItem then scrolls enough to show the selection.
        scrollY = 0;
        if (selectedIndex != -1) {selectItem(selectedIndex);}
        // Pointer input stays out of bounds until paint or setBounds records a real origin.
        pointerBaseX = Integer.MAX_VALUE;
        pointerBaseY = Integer.MAX_VALUE;
    }

    /**
     * Runs layout for the new size and records the origin that paint and pointer handling use.
     */
    public final void setBounds(int x, int y, int w, int h) {
        layout(w, h);
        originX = x;
        originY = y;
        pointerBaseX = x;
        pointerBaseY = y;
    }
    public final int getWidth() { return width; }
    public final int getHeight() { return height; }
    public final void resetPadding() {extraPadding = 0;}
    /**
     * Refreshes the soft keys, stops any held scroll and restarts the header marquee timer; the
     * blink clock is reset only while DCTuxedo.moreGamesSeen is false.
     */
    public final void resetState() {
        refreshSoftKeys();
        scrollState = 0;
        headerTimer = 0;
        if (!DCTuxedo.moreGamesSeen) {animationTick = 0;}
    }

    /**
     * Advances scrolling, marquees and animations by dt. It then returns the pending event once as
     * {type, action id or key}, or null when none is queued.
     */
    public final int[] update(int dt) {
        // The blink clock advances only while DCTuxedo.moreGamesSeen is false.
        if (!DCTuxedo.moreGamesSeen) {animationTick = (animationTick + dt) & 0x0FFFFFFF;}

        // Smooth scrolling runs only when the content overflows the view.
        if(scrollState != 0 && contentHeightTotal > viewHeight){
            scrollAccumulator += dt;
            // Speed is one text row (rowFontHeight + 4) per 300 units of dt. With 14-pixel rows
            // and dt 50, this gives 50 * 14 / 300 = 2 pixels. That removes 2 * 300 / 14 = 42
            // units, so 8 carry over to the next frame.
            int scrollStep = scrollAccumulator * (rowFontHeight + 4) / 300;
            scrollAccumulator -= scrollStep * 300 / (rowFontHeight + 4);

            if (scrollState ==  2) {
                scrollY -= scrollStep;
            } else if (scrollState == 1) {
                scrollY += scrollStep;
            }

            // Release already seen (phase 2), so this step ends the scroll; otherwise it marks
            // that at least one step has moved.
            if (scrollPhase == 2){
                scrollState = 0;
            }else{
                scrollPhase = 1;
            }

            // Keeps scrollY within 0..contentHeightTotal - viewHeight, which is positive inside
            // this branch.
            scrollY = Math.max(scrollY, 0);
            scrollY = Math.min(scrollY, contentHeightTotal - viewHeight);
        }

        // The header marquee state is swapped through the shared scratch fields around
        // scrollMarquee.
        if (hasHeader && headerLines != null) {
            marqueeTimer = headerTimer;
            marqueeOffset = headerScrollOffset;
            marqueeDirection = headerDirection;
            int lineW = useBitmapFont ? headerBitmapFont.stringWidth(headerLines[0]) : headerFont.stringWidth(headerLines[0]);
            // The visible width is the text column less its 8-pixel margin.
            scrollMarquee(dt, lineW, headerTextWidth - 8);
            headerScrollOffset = marqueeOffset;
            headerDirection = marqueeDirection;
            headerTimer = marqueeTimer;
        }

        // animations + selected item text marquee
        for (int i = 0; i < itemCount; i++) {
            if (itemAnimations[i] != null){
                if (itemAnimations[i] != null) {itemAnimations[i].advance(dt);}
            }
            // Only the selected item's first line scrolls, and its timer is kept even when the
            // label fits.
            if (i == selectedIndex && itemWrappedLabels[i] != null) {
                marqueeTimer = itemMarqueeTimer;
                String[] lines = itemWrappedLabels[i];
                if (lines != null) {
                    marqueeOffset = itemMarqueeOffset;
                    marqueeDirection = itemMarqueeDirection;
                    int lineW;
                    if (useBitmapFont) {
                        lineW = itemBitmapFont.stringWidth(lines[0]);
                    } else {
                        lineW = itemFont.stringWidth(lines[0]);
                    }
                    scrollMarquee(dt, lineW, itemTextWidth[i] - 8);
                    itemMarqueeOffset = marqueeOffset;
                    itemMarqueeDirection = marqueeDirection;
                }
                itemMarqueeTimer = marqueeTimer;
            }
        }

        // In mode 1 each arrow shows sequence 1 while scrolling its way and 0 otherwise; mode 0
        // switches arrow sequences in handleKey.
        if (layoutMode != 0) {
            int upSeq = scrollState == 2 ? 1 : 0;
            if (upSeq != upArrow.getSequenceIndex()) {
                upArrow.setSequence(upSeq, -1, true);
            }
            int dnSeq = scrollState == 1 ? 1 : 0;
            if (dnSeq != downArrow.getSequenceIndex()) {
                downArrow.setSequence(dnSeq, -1, true);
            }
            upArrow.advance(dt);
            downArrow.advance(dt);
        }

        // The event is handed out once; clearing the flag lets handleKey queue the next one.
        if (eventPending) {
            eventPending = false;
            return pendingEvent;
        }
        return null;
    }

    /** Paint the menu at an arbitrary origin. */
    public final void paintAt(Graphics g, int ox, int oy) {
        // offset for border
        if (bordered) {
            // Matches the 8-pixel reduction made by layout for the frame.
            ox += 4;
            oy += 4;
        }

        // The caller's clip is restored at the end and is also used for the arrows, which lie
        // outside the content clip.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        // compute header / body rects
        int headerX = 0, headerY = 0, headerW = 0, headerH = 0;
        // The body starts as the whole popup and shrinks below the header only when a header
        // gradient is drawn.
        int bodyX = ox, bodyY = oy, bodyW = width, bodyH = height;

        if (hasHeader) {
            // A spanning header is drawn at the screen's top-left, not at the popup origin.
            if (headerSpansWidth) {
                headerX = 0;
                headerY = 0;
                headerW = screenWidth;
            } else {
                headerX = ox;
                headerY = oy;
                headerW = width;
            }
            headerH = headerHeight;
        }

        // paint header gradient
        if (hasHeader && headerGradient) {
            // The header gradient is painted in 3-pixel bands.
            g.setClip(headerX, headerY, headerW, headerH);
            fillGradient(g, headerX, headerY, headerW, headerH,
                    headerTopColor, headerBottomColor, 3);
            bodyY += headerHeight;
            bodyH -= headerHeight;
        }

        // paint body gradient
        if (drawBackground) {
            // The body gradient is painted in 10-pixel bands.
            g.setClip(bodyX, bodyY, bodyW, bodyH);
            fillGradient(g, bodyX, bodyY, bodyW, bodyH,
                    gradientTop, gradientBottom, 10);
        }

        // paint border + inset frame
        if (bordered) {
            // for non-spanning header, extend border to include header
            if (!headerSpansWidth && headerGradient) {
                // When the header sits inside the popup, the frame is stretched up to enclose it.
                bodyY -= headerH;
                bodyH += headerH;
            }

            // The frame lies 4 pixels outside the body on every side, so the clip is widened to
            // the whole screen while it is drawn.
            int bx = bodyX - 4, by = bodyY - 4;
            int bw = bodyW + 8, bh = bodyH + 8;

            // save & reset clip
            int sx = g.getClipX(), sy = g.getClipY();
            int sw = g.getClipWidth(), sh = g.getClipHeight();
            g.setClip(0, 0, this.screenWidth, this.screenHeight);

            // black frame lines at insets 0, 1 and 3
            g.setColor(0x000000);
            // Black lines at insets 0, 1 and 3 with the accent colour at inset 2 fill the 4-pixel
            // border.
            g.drawRect(bx, by, bw - 1, bh - 1);
            g.drawRect(bx + 1, by + 1, bw - 3, bh - 3);
            g.drawRect(bx + 3, by + 3, bw - 7, bh - 7);
            // inner accent frame
            g.setColor(gradientTop);
            g.drawRect(bx + 2, by + 2, bw - 5, bh - 5);

            // restore clip
            g.setClip(sx, sy, sw, sh);
        }

        // paint header content
        int origBodyY = oy;

        if (hasHeader) {
            // Index -2 tells drawItemIcon and drawItemText to use the header icon and lines.
            headerX = headerX + headerTextOffset;
            g.setClip(headerX, headerY, headerW, headerHeight);
            int headerLabelX = headerX + headerIconWidth;
            drawItemIcon(g, -2, headerX, headerY, headerIconWidth, headerH);
            drawItemText(g, -2, headerLabelX, headerY, headerTextWidth,  headerH);
            origBodyY += headerHeight;
        }

        // paint items
        g.setClip(ox, origBodyY, width, height - headerHeight);
        // With bit value 2, short content is centred vertically: a 140-pixel view with 100 pixels
        // of content moves everything down 20. The shift also moves the arrows and the recorded
        // pointer origin.
        if ((textAlignFlags & 2) != 0) {
            if (contentHeightTotal < viewHeight) {
                oy += (viewHeight - contentHeightTotal) >> 1;
            }
        }
        // Mode 0 draws only rows that lie wholly inside the view, using y shifted by scrollY.
        if (layoutMode == 0) {
            for (int i = 0; i < itemCount; i++) {
                int itemX  = ox + contentX + itemLayout[i << 2];
                int itemY  = itemLayout[(i << 2) + 1] - scrollY;
                int itemW  = itemLayout[(i << 2) + 2];
                int itemH  = itemLayout[(i << 2) + 3];
                if (itemY >= 0 && (itemY + itemH) <= viewHeight) {
                    int adjY = itemY + (oy + contentY);
                    g.setClip(ox + contentX, oy + contentY, contentWidth, viewHeight);
                    drawItem(g, i, itemX, adjY, itemW, itemH, ox);
                }
            }
        } else if (layoutMode == 1) {
            // Mode 1 draws every item that overlaps the view, and the content clip trims partial
            // lines.
            for (int i = 0; i < itemCount; i++) {
                int itemX = contentX + itemLayout[i << 2];
                int itemY = contentY + itemLayout[(i << 2) + 1] - scrollY;
                int itemW = itemLayout[(i << 2) + 2];
                int itemH = itemLayout[(i << 2) + 3];
                if (itemY + itemH >= contentY && itemY < contentY + viewHeight) {
                    g.setClip(ox + contentX, oy + contentY, contentWidth, viewHeight);
                    drawItem(g, i, ox + itemX, oy + itemY, itemW, itemH, ox);
                }
            }
        }

        // Each arrow appears only when there is content beyond that edge.
        boolean showUp = scrollY > 0;
        boolean showDown = (scrollY + viewHeight) < contentHeightTotal;

        if (showUp) {
            int dx = ox + arrowCenterX;
            int dy = oy + upArrowCenterY;
            // The arrow is centred on its centre point, and the Animation's bounds offset is added
            // to the top-left before painting.
            int ax = dx - (upArrow.getBoundsWidth() >> 1);
            int ay = dy - (upArrow.getBoundsHeight() >> 1);
            // The caller's clip is restored so the arrow can draw outside the content rectangle.
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            upArrow.paint(g, ax + upArrow.getBoundsX(), ay + upArrow.getBoundsY());
        }
        if (showDown) {
            int dx = ox + arrowCenterX;
            int dy = oy + downArrowCenterY;
            int ax = dx - (downArrow.getBoundsWidth() >> 1);
            int ay = dy - (downArrow.getBoundsHeight() >> 1);
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            downArrow.paint(g, ax + downArrow.getBoundsX(), ay + downArrow.getBoundsY());
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        // Records the origin actually used, including the border and centring shifts, so pointer
        // hits match what was drawn.
        pointerBaseX = ox;
        pointerBaseY = oy;
    }

    public final void paint(Graphics g){
        paintAt(g, originX, originY);
    }

    /**
     * type 0 is a press, 1 a release and 3 a soft key. Event type 1 carries the selected item's
     * action id, and event type 0 carries a key code.
     */
    public final void handleKey(int key, int type) {
        int eventCode = -1;
        // Input is ignored until update has handed out the pending event.
        if (eventPending) return;
        switch(type) {
            default: break;

            case 1: // release
                int keyCode = DeviceInput.mapKey(key);
                // Releasing up or down in mode 0 returns both arrows to sequence 0, ending the
                // pressed look set on press.
                if (layoutMode == 0 && (keyCode == 56 || keyCode == 50)) {
                    upArrow.setSequence(0, -1, true);
                    downArrow.setSequence(0, -1, true);
                }
                // Completes the scroll handshake described at scrollPhase.
                if (scrollPhase == 1) {
                    scrollState = 0;
                } else {
                    scrollPhase = 2;
                }
                break;

            case 0: // press
                keyCode = DeviceInput.mapKey(key);
                // Left (52) and right (54) change a slider or cycling value. Type 4 clamps to
                // 0..max-1, and type 5 wraps: max 6 at 0 going left gives (-1 + 6) % 6 = 5. An
                // event is queued only when the value actually changed.
                if (layoutMode == 0 && (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5) &&
                        itemDisabledFlags[selectedIndex] != 1) {
                    int old = itemValues[selectedIndex];
                    if (keyCode == 52) {
                        itemValues[selectedIndex]--;
                    } else if (keyCode == 54) {
                        itemValues[selectedIndex]++;
                    }
                    if (itemTypes[selectedIndex] == 4) {
                        itemValues[selectedIndex] =
                                Math.max(Math.min(itemValues[selectedIndex], itemMaxValues[selectedIndex] - 1), 0);
                    } else {
                        itemValues[selectedIndex] =
                                (itemValues[selectedIndex] + itemMaxValues[selectedIndex])
                                        % itemMaxValues[selectedIndex];
                    }
                    if (itemValues[selectedIndex] != old) {
                        eventCode = 1;
                    }
                }
                // Code 53 activates an action item, or advances a slider or cycling value with
                // wraparound (type 4 included). In mode 1 it is reported as the confirm soft-key
                // code.
                if (keyCode == 53) {
                    if (layoutMode == 0) {
                        if (itemDisabledFlags[selectedIndex] != 1) {
                            if (itemTypes[selectedIndex] == 0) {
                                eventCode = 1;
                            } else if (itemTypes[selectedIndex] == 5
                                    || itemTypes[selectedIndex] == 4) {
                                itemValues[selectedIndex] = (itemValues[selectedIndex] + 1)
                                        % itemMaxValues[selectedIndex];
                                eventCode = 1;
                            }
                        }
                    } else {
                        eventCode = 0;
                        key = softKeyActions[0];
                    }
                } else if (keyCode == 50) {
                    if (layoutMode == 0) {
                        // previousSelectable wraps, so pressing up on the first selectable row
                        // moves to the last one.
                        int prev = previousSelectable(selectedIndex);
                        if (prev != -1) {
                            upArrow.setSequence(1, -1, true);
                            selectItem(prev);
                            refreshSoftKeys();
                        }
                    } else if (layoutMode == 1) {
                        // Mode 1 scrolls while the key is held, until release stops it.
                        scrollState = 2;
                        scrollPhase = 0;
                    }
                } else if (keyCode == 56) {
                    if (layoutMode == 0) {
                        int next = nextSelectable(selectedIndex);
                        if (next != -1) {
                            downArrow.setSequence(1, -1, true);
                            selectItem(next);
                            refreshSoftKeys();
                        }
                    } else if (layoutMode == 1) {
                        scrollState = 1;
                        scrollPhase = 0;
                    }
                }
                break;

            case 3: // soft-key input
                // In mode 0 the cancel key reports type 0, and the confirm key on an enabled item
                // reports type 1; if both codes match, the confirm result wins.
                if (layoutMode == 0) {
                    if (key == softKeyActions[1]) {eventCode = 0;}
                    if (itemDisabledFlags[selectedIndex] != 1
                            && key == softKeyActions[0]) {
                        if (itemTypes[selectedIndex] == 4
                                || itemTypes[selectedIndex] == 5) {
                            itemValues[selectedIndex] = (itemValues[selectedIndex] + 1)
                                    % itemMaxValues[selectedIndex];
                        }
                        eventCode = 1;
                    }
                } else {
                    // In mode 1 every soft key is reported as type 0 with its key code.
                    eventCode = 0;
                }
                break;
        }

        // Activations send the selected item's action id; other events send the key code.
        if (eventCode != -1) {
            eventPending = true;
            pendingEvent[0] = eventCode;
            if (eventCode == 1) {
                pendingEvent[1] = itemActionIds[selectedIndex];
            } else {
                pendingEvent[1] = key;
            }
        }
    }

    /**
     * type 0 is press, 1 release and 2 drag; coordinates are made relative to the origin recorded
     * by the last paint or setBounds.
     */
    public final void handlePointer(int px, int py, int type) {
        int relX = px - pointerBaseX;
        int relY = py - pointerBaseY;
        if (type == 0) {
            lastDragY = relY;
            // The arrow hit boxes are 20 pixels wider and taller than the arrow, but reach only a
            // quarter of that above the centre and a half below. An 11 by 9 arrow accepts x within
            // 15 pixels of centre and y from 7 above to 14 below.
            if (contentHeightTotal > viewHeight) {
                // scroll up arrow region
                if (relX >= arrowCenterX - ((upArrow.getBoundsWidth() + 20) >> 1)
                        && relX < arrowCenterX + ((upArrow.getBoundsWidth() + 20) >> 1)
                        && relY >= upArrowCenterY - ((upArrow.getBoundsHeight() + 20) >> 2)
                        && relY < upArrowCenterY + ((upArrow.getBoundsHeight() + 20) >> 1)) {
                    // In mode 0 the up arrow moves the selection only while content is scrolled
                    // away from the top; in mode 1 it scrolls until the release.
                    int prevSel = previousSelectable(selectedIndex);
                    if (layoutMode == 0) {
                        boolean canScrollUp = scrollY > 0;
                        if (prevSel != -1 && canScrollUp) selectItem(prevSel);
                        refreshSoftKeys();
                    } else {
                        scrollState = 2;
                    }
                }
                // scroll down arrow region
                if (relX >= arrowCenterX - ((downArrow.getBoundsWidth() + 20) >> 1)
                        && relX < arrowCenterX + ((downArrow.getBoundsWidth() + 20) >> 1)
                        && relY >= downArrowCenterY - ((downArrow.getBoundsHeight() + 20) >> 2)
                        && relY < downArrowCenterY + ((downArrow.getBoundsHeight() + 20) >> 1)) {
                    // In mode 0 the down arrow moves the selection only while more content lies
                    // below; in mode 1 it scrolls until the release.
                    int nextSel = nextSelectable(selectedIndex);
                    if (layoutMode == 0) {
                        boolean canScrollDown = (scrollY + viewHeight) < contentHeightTotal;
                        if (nextSel != -1 && canScrollDown) selectItem(nextSel);
                        refreshSoftKeys();
                    } else {
                        scrollState = 1;
                    }
                }
            }
            // item tap (list mode)
            if (layoutMode == 0) {
                int localX = relX - contentX;
                int localY = relY - contentY;
                // Taps count only inside the content rectangle.
                if (localX >= 0 && localX < contentWidth && localY >= 0 && localY < viewHeight) {
                    // Adds the scroll so the tap can be compared with the unscrolled item
                    // rectangles.
                    int scrolledY = localY + scrollY;
                    for (int i = 0; i < itemCount; i++) {
                        int itemY = itemLayout[(i << 2) + 1];
                        int itemH = itemLayout[(i << 2) + 3];
                        if (scrolledY >= itemY && scrolledY < itemY + itemH) {
                            // A first tap selects an item and a second tap on the same item
                            // activates it: an action item, or a slider or cycling item after
                            // advancing its value.
                            if (selectedIndex == i) {
                                // re-tap on the selected item activates it
                                boolean arrowActive = false;
                                if (itemTypes[selectedIndex] == 0) {
                                    arrowActive = true;
                                } else if (itemTypes[selectedIndex] == 5
                                        || itemTypes[selectedIndex] == 4) {
                                    itemValues[selectedIndex] = (itemValues[selectedIndex] + 1)
                                            % itemMaxValues[selectedIndex];
                                    arrowActive = true;
                                }
                                if (arrowActive) {
                                    eventPending = true;
                                    pendingEvent[0] = 1;
                                    pendingEvent[1] = itemActionIds[selectedIndex];
                                    // When DCTuxedo.currentScreen is 20 the activation is also
                                    // passed to GameMidlet.instance.onPointer as code 53, and when
                                    // it is 1004 to GameWorld.handleKey as a code 53 press.
                                    if (DCTuxedo.currentScreen == 20) {
                                        GameMidlet.instance.onPointer(53, 0);
                                    }
                                    if (DCTuxedo.currentScreen == 1004) {
                                        GameWorld.handleKey(53, 0);
                                    }
                                }
                            } else {
                                selectItem(i);
                                refreshSoftKeys();
                            }
                        }
                    }
                }
            }
        } else if (type == 1) {
            // Lifting the pointer stops any held arrow scroll.
            scrollState = 0;
            lastDragY = relY;
        }
        // Dragging scrolls mode 1 content with the finger: moving up 10 pixels raises scrollY by
        // 10, clamped to the scroll range.
        if (type == 2 && layoutMode != 0 && contentHeightTotal > viewHeight) {
            scrollY += lastDragY - relY;
            lastDragY = relY;
            if (scrollY <= 0) scrollY = 0;
            if (scrollY >= contentHeightTotal - viewHeight) {
                scrollY = contentHeightTotal - viewHeight;
            }
        }
    }

    public final void selectItem(int index){
        // Starting the search at index - 1 selects index itself when it is selectable, otherwise
        // the next selectable slot.
        selectedIndex = nextSelectable(index - 1);
        if (selectedIndex == -1) return;
        itemMarqueeTimer = 0;
        itemMarqueeOffset = 0;
        itemMarqueeDirection = 0;
        // Mode 0 scrolls in whole rows to keep the target near the middle. With rowHeight 20, 5
        // visible rows, 10 rows of content, scrollY 0 and target row 7, the top row becomes
        // min(max(0, 5), 5) = 5, so scrollY is 100 and rows 5 to 9 are shown.
        if (layoutMode == 0 && contentHeightTotal > viewHeight) {
            int curRow = scrollY / rowHeight;
            int maxRow = contentHeightTotal / rowHeight;
            int targetRow = itemLayout[(index << 2) + 1] / rowHeight;
            int upper = Math.min(Math.max(curRow, targetRow - (visibleRows >> 1)),
                    targetRow - ((visibleRows - 1) >> 1));
            scrollY = Math.min(Math.max(upper, 0), maxRow - visibleRows) * rowHeight;
        } else {
            // Content that fits, and mode 1, is reset to the top.
            scrollY = 0;
        }
        itemMarqueeDirection = 0;
        itemMarqueeOffset = 0;
    }

    public final int getSelectedIndex(){return selectedIndex;}
    public final void setValue(int v){itemValues[3] = v;}
    public final int getValue(){return itemValues[3];}
    public final int getOriginX(){return originX;}
    public final int getOriginY(){return originY;}

    public final void setItemWeights(int[] weights) {
        if (!DCTuxedo.moreGamesSeen) {
            if (itemWeights == null) {itemWeights = new int[itemCount][];}
            itemWeights[1] = weights;
        }
    }

    /**
     * Interpolates each RGB channel linearly from top to bottom in horizontal bands of stepSize
     * rows, each band coloured by its first row. With h 100 and red going 255 to 0, row 50 gets
     * 255 + 50 * -255 / 99 = 127. Equal colours take a single fill.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorTop, int colorBot, int stepSize) {
        if (colorTop != colorBot) {
            int rTop = (colorTop >> 16) & 0xFF;
            int gTop = (colorTop >> 8)  & 0xFF;
            int bTop = (colorTop)       & 0xFF;
            int dr = ((colorBot >> 16) & 0xFF) - rTop;
            int dg = ((colorBot >> 8)  & 0xFF) - gTop;
            int db = ((colorBot)       & 0xFF) - bTop;
            for (int row = 0; row < h; row += stepSize) {
                // The last band is shortened to end at h: with h 25 and step 10, bands start at 0,
                // 10 and 20, and the last is 5 rows tall.
                if ((row + stepSize) > h) stepSize = h - row;
                int r = rTop + (row * dr / (h - 1));
                int gr = gTop + (row * dg / (h - 1));
                int b = bTop + (row * db / (h - 1));
                g.setColor(r, gr, b);
                g.fillRect(x, y + row, w, stepSize);
            }
        } else {
            g.setColor(colorTop);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Wraps with a bitmap font, no icon indent and the full width on every line.
     */
    public static String[] wrapText(String text, ImageFont font, int maxWidthPx) {
        activeBitmapFont = font;
        return wrapLines(text, maxWidthPx, 0, 0, true);
    }

    // private methods

    private void scrollMarquee(int dt, int lineWidth, int maxWidth) {
        // Ping-pong marquee: the offset runs from -25 up to overflow + 25 and back at 1 pixel per
        // 40 units of dt. drawItemText shifts only for offsets from 0 up to the overflow, so the
        // ends act as pauses. With a 30-pixel overflow the text rests while the offset is -25..0,
        // scrolls during 0..30 and rests during 30..55.
        int scrollRange = lineWidth - maxWidth;
        // Text that fits stays unshifted.
        if (scrollRange <= 0) {marqueeOffset = 0; return;}
        scrollRange += 25;
        marqueeTimer -= dt;
        // Large dt values take several 1-pixel steps in one call.
        while (marqueeTimer < 0) {
            if (marqueeDirection == 1) {marqueeOffset++;}else{marqueeOffset--;}
            if (marqueeOffset > scrollRange) {marqueeOffset = scrollRange;marqueeDirection = 0;
            } else if (marqueeOffset < -25) {marqueeOffset = -25;marqueeDirection = 1;}
            marqueeTimer += 40;
        }
    }

    private void drawItem(Graphics g, int index,
                          int x, int y, int iconBlockW, int iconBlockH,
                          int popupOriginX) {
        // In mode 1 wrapped lines handle the icon indent themselves, so text starts at the item's
        // left edge.
        int textW = itemTextWidth[index];
        int textOffsetX = itemIconWidth[index];
        if (layoutMode == 1 && textW > 0) textOffsetX = 0;

        // highlight
        if (index == selectedIndex && layoutMode == 0) {
            // The highlight spans the full content width, not just the item's own width.
            g.setColor(selectionColor);
            g.fillRect(popupOriginX + contentX, y, contentWidth, iconBlockH);
        }

        // Blink pattern: the clock modulo the sum of the weights picks a segment, and odd segments
        // hide the item. With {500, 250}, ticks 0 to 499 draw it and 500 to 749 skip it.
        if (!DCTuxedo.moreGamesSeen) {
            boolean skipPaint = false;
            if (!DCTuxedo.moreGamesSeen && itemWeights != null) {
                int[] w = itemWeights[index];
                if (w != null) {
                    int total = 0;
                    for (int i = 0; i < w.length; i++) total += w[i];
                    int tick = animationTick % total;
                    int cumul = 0;
                    for (int i = 0; i < w.length; i++) {
                        cumul += w[i];
                        if (tick < cumul) {
                            skipPaint = (i & 1) == 1;
                            break;
                        }
                    }
                }
            }
            if (skipPaint) return;
        }

        // draw icon + text
        drawItemIcon(g, index, x, y, itemIconWidth[index], iconBlockH);
        // Text starts after the icon column in mode 0.
        drawItemText(g, index, x + textOffsetX, y, textW, iconBlockH);

        // slider bar for type 4
        if (itemTypes[index] == 4) {
            // The bar is right-aligned inside the full-width slider row: a 164-pixel row with a
            // 42-pixel bar starts it 122 pixels in.
            int leftEdge = x + iconBlockW - sliderPadding[index] - sliderOffsetX[index];
            int segTotal = itemMaxValues[index] - 1;
            int activeLeft = itemValues[index];
            for (int seg = 1; seg <= segTotal; seg++) {
                int bx = leftEdge + (seg - 1) * 7 + 4;
                // Bars stand on the text's bottom edge and grow by segment: a 12-pixel font with 5
                // segments gives heights 2, 4, 6, 8 and 10, and segments up to the current value
                // get the bright colour.
                int by = y + ((iconBlockH + itemFontHeight) >> 1);
                int lh = itemFontHeight / segTotal * seg;
                if (activeLeft >= seg) {
                    g.setColor(0xFF6126);
                } else {
                    g.setColor(0x4D3300);
                }
                g.fillRect(bx, by - lh, 6, lh);
            }
        }
    }

    private void drawItemIcon(Graphics g, int index, int x, int y, int maxW, int maxH) {
        boolean isHeader = index == -2;
        // Header icons, and every item in mode 1, use state 0; mode 0 uses 1 for selected, 2 for
        // disabled and 3 for a slider or cycling value of 0, with 3 taking precedence.
        int state = 0;
        if (!isHeader && layoutMode != 1) {
            if (itemDisabledFlags[index] == 0) {
                state = (selectedIndex == index) ? 1 : 0;
            } else {
                state = 2;
            }
            if ((itemTypes[index] == 5 || itemTypes[index] == 4) && itemValues[index] == 0) {
                state = 3;
            }
        }

        Image icon = null;
        if (isHeader) {
            icon = headerIcon;
        } else if (itemImages[index] != null) {
            // The image array must have an entry for every state that can be chosen, for example
            // at least 4 for a slider.
            icon = itemImages[index][state];
        }

        if (icon != null) {
            // Centred horizontally in the icon column.
            int cx = x + ((maxW - icon.getWidth()) >> 1);
            int cy = y;
            // In mode 1, when the text runs past the indented rows, the icon is centred on those
            // rows; otherwise it stays at the item's top. With 3 rows of 14 pixels the block is 38
            // pixels, so a 30-pixel icon moves down 4.
            if (!isHeader && layoutMode != 0) {
                if (itemWrappedLabels[index] != null
                        && itemWrappedLabels[index].length > rowsPerItem[index]) {
                    int textBlockH = rowsPerItem[index] * (rowFontHeight + 4) - 4;
                    if (icon.getHeight() > textBlockH) textBlockH += 4;
                    cy += (textBlockH - icon.getHeight()) >> 1;
                }
            } else {
                // Header and mode 0 icons are centred vertically in the row.
                cy += (maxH - icon.getHeight()) >> 1;
            }
            g.drawImage(icon, cx, cy, Graphics.TOP | Graphics.LEFT);
        }

        Animation anim = isHeader ? null : itemAnimations[index];
        if (anim != null) {
            // The sequence changes only when the state does, so a running animation is not
            // restarted every frame.
            if (state != anim.getSequenceIndex()) {
                anim.setSequence(state, -1, true);
            }
            int cx = x + ((maxW - anim.getBoundsWidth()) >> 1);
            int cy = y;
            if (!isHeader && layoutMode != 0) {
                if (itemWrappedLabels[index] != null
                        && itemWrappedLabels[index].length > rowsPerItem[index]) {
                    int textBlockH = rowsPerItem[index] * (rowFontHeight + 4) - 4;
                    if (anim.getBoundsHeight() > textBlockH) textBlockH += 4;
                    cy += (textBlockH - anim.getBoundsHeight()) >> 1;
                }
            } else {
                cy += (maxH - anim.getBoundsHeight()) >> 1;
            }
            anim.paint(g, cx + anim.getBoundsX(), cy + anim.getBoundsY());
        }
    }

    private void drawItemText(Graphics g, int index, int x, int y, int maxW, int maxH) {
        // Index -2 draws the header lines; a null label draws nothing.
        String[] lines = (index == -2) ? headerLines : itemWrappedLabels[index];
        if (lines == null) return;
        int textX = x + 4;

        // Picks the font for the header, mode 0 items or mode 1 rows; only the system Font path
        // needs g.setFont.
        ImageFont fontUsed = itemBitmapFont;
        Font plainFont = headerFont;
        int fontH;

        if (index == -2) {
            fontH = headerFontHeight;
            if (!useBitmapFont) {
                plainFont = headerFont;
                g.setFont(plainFont);
            } else {
                fontUsed = headerBitmapFont;
            }
        } else if (layoutMode == 0) {
            fontH = itemFontHeight;
            if (useBitmapFont) {
                fontUsed = itemBitmapFont;
            } else {
                plainFont = itemFont;
                g.setFont(plainFont);
            }
        } else {
            fontH = rowFontHeight;
            if (useBitmapFont) {
                fontUsed = rowBitmapFont;
            } else {
                plainFont = rowFont;
                g.setFont(plainFont);
            }
        }

        // text color
        if (index == selectedIndex) {
            g.setColor(0x000000);
        } else if (index == -2) {
            g.setColor(style == 8 ? 0x000000 : 0x000000);
        } else if (itemDisabledFlags[index] == 0) {
            g.setColor(0x000000);
        } else if (itemDisabledFlags[index] == 1) {
            // Only disabled flag 1 turns the text grey.
            g.setColor(0x7F7F7F);
        }

        // Header and mode 0 text is one line, shifted by its marquee when too wide.
        if (index == -2 || layoutMode != 1) {
            // header or list mode — marquee scroll single line
            int textY = y + ((maxH - fontH) >> 1);
            int lineW;
            if (useBitmapFont) {
                lineW = fontUsed.stringWidth(lines[0]);
            } else {
                lineW = plainFont.stringWidth(lines[0]);
            }
            // The line fits when it is no wider than the column less its 8-pixel margin.
            boolean fitsInWidth = lineW <= maxW - 8;
            int sx = g.getClipX();
            int sy = g.getClipY();
            int sw = g.getClipWidth();
            int sh = g.getClipHeight();

            // Clips to the overlap of the current clip and the text box, never negative in size,
            // so scrolled text cannot spill over the icon or the bar.
            if (!fitsInWidth) {
                int labelRight = sx + sw;
                int labelBottom = sy + sh;
                int left = Math.max(sx, textX);
                int top = Math.max(sy, y);
                labelRight = Math.min(labelRight, textX + (maxW - 8));
                labelRight = Math.max(left, labelRight);
                labelBottom = Math.min(labelBottom, y + maxH);
                labelBottom = Math.max(top, labelBottom);
                g.setClip(left, top, labelRight - left, labelBottom - top);
                // The shift is the marquee offset capped at the overflow; negative offsets leave
                // the text at its start.
                if (index == -2) {
                    if (headerScrollOffset >= 0) {
                        int overflow = lineW - (headerTextWidth - 8);
                        textX -= Math.min(overflow, headerScrollOffset);
                    }
                } else if (index == selectedIndex && itemMarqueeOffset >= 0) {
                    int overflow = lineW - (itemTextWidth[index] - 8);
                    textX -= Math.min(overflow, itemMarqueeOffset);
                }
            }

            if (useBitmapFont) {
                fontUsed.drawString(g, lines[0], textX, textY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(lines[0], textX, textY, Graphics.TOP | Graphics.LEFT);
            }
            // Restores the caller's clip, which was changed for overflowing text.
            g.setClip(sx, sy, sw, sh);

        } else {
            // stacked mode — multi-line wrapped text
            int lineH = fontH + 4;
            // Local copy of the item's top y, which shadows the scrollY field.
            int scrollY = y;
            int savedY = g.getClipY();
            int savedH = g.getClipHeight();

            int startLine = 0;
            if (scrollY < savedY) {
                startLine = (savedY - scrollY) / lineH;
            }
            int endLine = savedH;
            endLine = savedY + endLine - (scrollY + startLine * lineH);
            if (endLine != 0) endLine = (endLine - 1) / lineH + 1;
            endLine = Math.min(startLine + endLine, itemWrappedLabels[index].length);

            int selectW = 0;
            int dynIconW = 0;
            if (layoutMode == 1) {
                selectW = itemIconWidth[index];
                dynIconW = rowsPerItem[index];
            }

            for (int line = startLine; line < endLine; line++) {
                String s = itemWrappedLabels[index][line];
                int lx = textX, ly = scrollY + lineH * line;
                // Lines beside the icon are indented by the icon column; later lines may be
                // centred instead.
                if (line < dynIconW) {
                    lx += selectW;
                } else if ((textAlignFlags & 1) != 0) {
                    // center this line
                    int fw;
                    if (useBitmapFont){
                        fw = fontUsed.stringWidth(s);}else{fw = plainFont.stringWidth(s);}
                    // Centred within the column, less the 4-pixel text margin added earlier.
                    lx += ((maxW - fw) >> 1) - 4;
                }
                if (useBitmapFont) {
                    fontUsed.drawString(g, s, lx, ly, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(s, lx, ly, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // soft-key / selection helpers

    private void refreshSoftKeys() {
        // Rebuilds the soft keys from the current selection: confirm is shown unless the selected
        // item has disabled flag 1, and cancel whenever one is set.
        DeviceInput.clearSoftKeys();
        int leftKeyEnabled = 0;
        // Guards against no selection and an index beyond the arrays.
        if (itemDisabledFlags != null && selectedIndex < itemDisabledFlags.length && selectedIndex != -1) {
            leftKeyEnabled = itemDisabledFlags[selectedIndex];
        }
        if (softKeyActions[0] != -1 && leftKeyEnabled != 1) {
            DeviceInput.setSoftKey(softKeyActions[0], 0);
        }
        if (softKeyActions[1] != -1) {
            DeviceInput.setSoftKey(softKeyActions[1], 0);
        }
        // Mode 1 returns to the top whenever the soft keys are refreshed.
        if (layoutMode == 1) {scrollY = 0;}
        itemMarqueeTimer = 0;
    }

    /**
     * Circular search starting just after start, trying itemCount slots with start itself last; it
     * returns -1 when none is selectable. With 5 items and start 4 it tries 0, 1, 2, 3 and then 4.
     */
    private int nextSelectable(int start) {
        if (itemCount == 0) return -1;
        int remaining = itemCount;
        int idx = start;
        while (true) {
            idx = (idx + 1) % itemCount;
            if (remaining-- <= 0) break;
            if (isSelectable(idx)) return idx;
        }
        return -1;
    }

    /**
     * Circular search backwards; start -1 is treated as 0, so the search begins at the last slot.
     */
    private int previousSelectable(int start) {
        if (itemCount == 0) return -1;
        if (start == -1) start = 0;
        int remaining = itemCount;
        int idx = start;
        while (true) {
            idx = (idx + itemCount - 1) % itemCount;
            if (remaining-- <= 0) break;
            if (isSelectable(idx)) return idx;
        }
        return -1;
    }

    private boolean isSelectable(int idx) {
        return itemTypes[idx] == 0 || itemTypes[idx] == 3 || itemTypes[idx] == 4
                || itemTypes[idx] == 5 || itemTypes[idx] == 7;
    }

    // static: raw text wrapping

    private static String[] wrapLines(String text, int maxWidth, int widthPerFirstN, int numFirstN, boolean useBitmap) {
        // Greedy wrapping character by character. Text is split into paragraphs at each
        // two-character backslash-n sequence. Each line breaks after the last space before it
        // overflows, else after the last '.' or '/', else mid-word. The first numFirstN lines use
        // maxWidth less the indent, and the static font hand-off is cleared on return.
        char[] delimiters = {'.', '/'};
        if (useBitmapFont && useBitmap) {
            // A shadowed bitmap font without a glyph image loses 2 pixels of width.
            maxWidth -= activeBitmapFont.glyphImage == null && activeBitmapFont.shadowed ? 2 : 0;
        }
        int lineStart = 0;
        int paraEnd = 0;
        int maxLen = text.length();
        Vector lines = new Vector();
        int linesWithIcon = 0;
        // Empty text yields a single empty line, since the paragraph loop never runs.
        if (text.length() == 0) lines.addElement(text);
        while (paraEnd < maxLen) {
            // The marker is the two characters backslash and n, not a newline character, which is
            // why 2 is skipped after it.
            paraEnd = text.indexOf("\\n", lineStart);
            if (paraEnd == -1) paraEnd = maxLen;
            while (true) {
                int nextWordStart = -1;
                int charWidth = 0;
                int pos = lineStart;
                // Lines still beside the icon, counted across paragraphs, get the narrower width.
                int ww = linesWithIcon < numFirstN ? maxWidth - widthPerFirstN : maxWidth;
                boolean consumedAll = false;
                // accumulate chars until width overflow
                while (charWidth < ww && pos < paraEnd) {
                    char chr = text.charAt(pos);
                    if (useBitmapFont && useBitmap) {
                        ImageFont font = activeBitmapFont;
                        if (font.glyphImage != null) {
                            charWidth += font.glyphAdvances[font.charIndex(chr)] + font.charSpacing;
                        } else {
                            charWidth += font.font.charWidth(chr);
                        }
                    } else {
                        charWidth += activeFont.charWidth(chr);
                    }
                    // Records the position just after the latest space as the preferred break.
                    if (chr == ' ') nextWordStart = ++pos;
                    else ++pos;
                }
                // The rest of the paragraph fits on this line.
                if (pos == paraEnd && charWidth <= ww) {consumedAll = true;
                } else if (nextWordStart != -1) {
                    // Breaks before the space, which is skipped further down.
                    pos = nextWordStart - 1;
                } else {
                    // fallback: find delimiter backwards
                    pos--;
                    // Keeps the delimiter on the current line; with no delimiter the line breaks
                    // before the overflowing character.
                    boolean foundDelim = false;
                    for (int i = pos; i > lineStart && !foundDelim; i--) {
                        char ch = text.charAt(i);
                        for (int di = delimiters.length; --di >= 0 && !foundDelim; ) {
                            if (ch == delimiters[di]) {
                                pos = i + 1;
                                foundDelim = true;
                            }
                        }
                    }
                }

                lines.addElement(text.substring(lineStart, pos));
                linesWithIcon++;

                // Ends the paragraph: it skips the two-character marker if one follows, then
                // resumes the outer loop at the next paragraph.
                if (consumedAll) {
                    if (pos < maxLen) pos += 2;
                else if (nextWordStart != -1) {pos++;}
                                                  lineStart = pos;break;}
                // Skips the breaking space and continues with the next line of the same paragraph.
                if (nextWordStart != -1) {pos++;} lineStart = pos;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {result[i] = (String) lines.elementAt(i);}
        // Clears the hand-off font so each caller must set it again before wrapping.
        if (useBitmapFont && useBitmap) {activeBitmapFont = null;
        } else {activeFont = null;}
        return result;
    }
}
