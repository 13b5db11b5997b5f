/*
 * Keeps a top-five score table for each level, with one int per score, saved as the record "hs".
 * The constructor sizes the table from the row count of the text table and loads any saved data.
 * addRecord inserts a score in descending order and saves the table; formatRecord builds one
 * display line. The static array meta holds shared values: [0] is the level count, [1] is the ints
 * per score, [2] is the level formatRecord reads, and [4] is the last insert position. The tables
 * are static, so all instances share them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores {

    boolean ready;
    int[] menuCodes;
    MenuList[] menus;
    MenuList menu;
    /**
     * Indexed as [level][rank][field], with rank 0 the highest. Row 5 is a spill slot that takes
     * the score pushed out of the top five, and it is never saved.
     */
    static int[][][] records;
    static int[] meta;
    static String[][] labels;

    /**
     * Only a score above rank 4 enters the table. The loop walks upward, shifting each lower row
     * down one place, and rec counts down from 6 to give the 1-based position. For scores
     * {90,70,50,30,10}, adding 60 shifts ranks 4, 3 and 2, stops at 70 and places the new score at
     * index 2, returning 3. Otherwise the method returns -1.
     */
    public final int addRecord(int level, int[] record, String name) {
        // Resets the level that formatRecord shows to the first level.
        meta[2] = 0;

        int[] entry = new int[1];

        for (int i1 = 0; i1 < record.length; i1++) {
            entry[i1] = record[i1];
        }
        int pos = -1;
        if (entry[0] > records[level][4][0]) {
            int rec = 6;
            for (int i2 = 4; i2 >= 0; i2--) {
                if (entry[0] > records[level][i2][0]) {
                    // Rows are moved by reference, so each level's rank arrays are re-seated
                    // rather than copied.
                    records[level][i2 + 1] = records[level][i2];
                    rec--;
                    if (i2 == 0) {
                        records[level][i2] = entry;
                        break;
                    }
                }
                if (entry[0] > records[level][i2][0]) {
                    continue;
                }
                records[level][i2 + 1] = entry;
                break;
            }
            pos = rec;
            saveRecords();
        }
        meta[4] = pos;
        return meta[4];
    }

    /**
     * idx is a 1-based rank. The level is taken from meta[2], not from the level argument. The
     * stored value is passed to getText, so a line reads "idx. text ".
     */
    static String formatRecord(int level, int idx) {
        String result = "" + idx + ". ";
        for (int i = 0; i < 1; i++) {
            result += GameMidlet.instance.getText(records[meta[2]][idx - 1][0]);
            if (idx != 0) {
                result += " ";
            }
        }
        return result;
    }

    /**
     * Reads meta[0] × 5 × meta[1] ints in the same order saveRecords writes them. If there is no
     * record, the zeros stay. Any exception is swallowed, which can leave the data partly filled.
     */
    private static void loadRecords() {
        try {
            byte[] input;
            if ((input = DeviceInput.readRecord("hs")) != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < meta[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < meta[1]; k++) {
                            records[i][j][k] = dataInputStream.readInt();
                        }
                    }
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (Exception e) {
        }
    }

    public HighScores() {
        menu = null;
        ready = false;
        meta = new int[5];
        String[][] scoreTable = GameMidlet.instance.getTextTable();
        meta[0] = scoreTable.length;
        meta[1] = 1;
        // Six rows per level so addRecord has room for the spill slot.
        records = new int[meta[0]][6][meta[1]];
        loadRecords();
    }

    public final void initMenus() {
        labels = GameMidlet.instance.getTextTable();
        menus = new MenuList[2];
        menuCodes = new int[2];
        // The level-choice menu is built only when there is more than one level. menus[1] is
        // always built.
        if (meta[0] != 1) {
            menus[0] = GameMidlet.instance.createView();
            menuCodes[0] = -7;
            menus[0].initialize(0, meta[0], 0);
            menus[0].setHeader(DeviceInput.getString(33), null);
            for (int i = 0; i < meta[0]; i++) {
                menus[0].setItem(i, 0, labels[i][0], null, i);
            }
            menus[0].setSoftKeyAction(0, 0);
            menus[0].setSoftKeyAction(5, 1);
            menus[0].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
        }
        menus[1] = GameMidlet.instance.createView();
        menus[1].initialize(1, 1, 0);
        menus[1].setSoftKeyAction(5, 1);
    }

    /**
     * Writes only ranks 0 to 4 for each level. Write errors are ignored.
     */
    static void saveRecords() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < meta[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < meta[1]; k++) {
                        dataOutputStream.writeInt(records[i][j][k]);
                    }
                }
            }
            DeviceInput.writeRecord("hs", byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
        }
    }
}
