/*
 * Builds one MenuList page for each non-null label, each with a header text and icon and a body
 * holding an optional image and a subtext, plus two fixed single-item pages, helpMenu and
 * backMenu. When there are several pages, left and right arrow images are loaded and their width
 * is taken off the layout width. All state is static, so a later initMenus call replaces what an
 * earlier one built. run opens linkUrl and sets result to -1 if that fails.
 */
import javax.microedition.lcdui.Image;

public final class OptionsMenu
        implements Runnable {

    static MenuList helpMenu;
    static int counter;
    static String linkUrl;
    public static int selectedIndex;
    static int itemCount;
    static int selected;
    static MenuList currentMenu;
    static MenuList backMenu;
    static MenuList[] menuItems;
    static int[][] cellData;
    static int result;

    static String[] labels;
    static int itemHeight;
    static Image leftArrow;
    static Image rightArrow;
    public final void run() {
        if (!GameMidlet.openUrl(linkUrl)) {
            result = -1;
        }
    }

    public OptionsMenu() {
    }

    /**
     * The four id arrays are read in parallel, with textIds setting the length. allLabels is
     * indexed against those arrays, so it must be no longer than textIds.
     */
    public static void initMenus(int[] textIds, int[] iconIds, int[] subtextIds, int[] subIconIds, String[] allLabels, int x, int y) {
        String[] texts = new String[textIds.length];
        Image[] icons = new Image[texts.length];
        String[] subtexts = new String[texts.length];
        Image[] subIcons = new Image[subtexts.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = DeviceInput.getString(textIds[i]);
            icons[i] = DeviceInput.loadImage(iconIds[i]);
            subtexts[i] = DeviceInput.getString(subtextIds[i]);
            subIcons[i] = DeviceInput.loadImage(subIconIds[i]);
        }
        OptionsMenu.labels = allLabels;
        itemCount = 0;
        // Counts the non-null labels, which sets the number of pages.
        for (int i = 0; i < allLabels.length; i++) {
            if (allLabels[i] != null) {
                itemCount++;
            }
        }
        itemHeight = 34;
        int arrowWidth = 0;
        // Arrows are only needed to page between several items. Their combined width plus 10
        // pixels of padding is reserved.
        if (itemCount > 1) {
            leftArrow = DeviceInput.loadImage(131073);
            rightArrow = DeviceInput.loadImage(131074);
            arrowWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }
        // labels is replaced by a compacted copy. For allLabels {"A",null,"B"}, labels becomes
        // {"A","B"} and source index 2 maps to page 1.
        OptionsMenu.labels = new String[itemCount];
        menuItems = new MenuList[itemCount];
        int itemIndex = 0;
        for (int i = 0; i < allLabels.length; i++) {
            if (allLabels[i] != null) {
                labels[itemIndex] = allLabels[i];
                // Passed to initialize so the page layout allows for the extra image row.
                int hasSubIcon = 0;
                Image icon = null;
                if (icons[i] != null) {
                    icon = icons[i];
                }
                String itemText = null;
                if (texts[i] != null) {
                    itemText = texts[i];
                }
                Image subIcon = null;
                if (subIcons[i] != null) {
                    subIcon = subIcons[i];
                    hasSubIcon = 1;
                }
                String subText = null;
                if (subtexts[i] != null) {
                    // The suffix is appended only when a subtext exists.
                    subText = subtexts[i] + DeviceInput.getSuffix(2);
                }
                MenuList content;
                (content = GameMidlet.instance.createView()).initialize(1, 2, hasSubIcon);
                content.setHeader(itemText, icon);
                // With an image, the image goes in row 0 and the text in row 1. Without one, the
                // text goes in row 0.
                if (subIcon != null) {
                    content.setItem(0, 1, null, new Image[]{subIcon}, 0);
                    content.setItem(1, 1, subText, null, 0);
                } else {
                    content.setItem(0, 1, subText, null, 0);
                }
                content.setSoftKeyAction(34, 0);
                content.setSoftKeyAction(5, 1);
                content.layout(DeviceInput.getScreenWidth() - arrowWidth, DeviceInput.getScreenHeight());
                menuItems[itemIndex] = content;
                itemIndex++;
            }
        }
        // helpMenu and backMenu share header text 32 and differ only in their body string.
        String header = DeviceInput.getString(32);
        helpMenu = GameMidlet.instance.createView();
        helpMenu.initialize(1, 1, 0);
        helpMenu.setHeader(header, null);
        helpMenu.setItem(0, 1, DeviceInput.getString(37), null, 0);
        helpMenu.setSoftKeyAction(1, 0);
        helpMenu.layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
        backMenu = GameMidlet.instance.createView();
        backMenu.initialize(1, 1, 0);
        backMenu.setHeader(header, null);
        backMenu.setItem(0, 1, DeviceInput.getString(151), null, 0);
        backMenu.setSoftKeyAction(1, 0);
        backMenu.layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
    }

}
