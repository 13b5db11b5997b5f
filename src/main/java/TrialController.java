/**
 * Runs a trial-limit screen flow. The constructor reads the link config, a delay in seconds
 * (stored as milliseconds) and a maximum use count; it then increments a one-byte launch counter
 * in the record "pc" and sets state 1 once that count passes the maximum. state picks which of the
 * three pages built lazily by buildMenus is shown. In tick, soft-key results 1 and 5 return 4 and
 * reset the screens, 24 opens the link, and 6 exits. Without link config, tick returns 2 and
 * handleKey ignores keys.
 */
public final class TrialController
        implements Runnable {

    int state;
    boolean finished;
    boolean keepGoing;
    boolean urlPresent;
    int delayMillis;
    MenuList menu;
    private MenuList[] menus;
    int elapsed;
    private String url;
    private boolean linkEnabled;
    private int useCount;
    private int maxUses;
    public void run() {
    }
    public TrialController() {
        state = 0;
        finished = false;
        keepGoing = false;
        url = DeviceInput.getConfig(10);
        urlPresent = url != null;
        linkEnabled = !"nolink".equals(url);
        elapsed = 0;
        String str;
        if ((str = DeviceInput.getConfig(11)) != null) {
            delayMillis = Integer.parseInt(str) * 1000;
        }
        if ((str = DeviceInput.getConfig(12)) != null) {
            maxUses = Integer.parseInt(str);
            if (maxUses != 0) {
                byte[] data;
                if ((data = DeviceInput.readRecord("pc")) != null) {
                    useCount = data[0];
                } else {
                    data = new byte[1];
                }
                useCount++;
                data[0] = (byte) useCount;
                DeviceInput.writeRecord("pc", data);
                if (useCount > maxUses) {
                    state = 1;
                }
            }
        }
    }
    public final boolean handleKey(int i) {
        if (!urlPresent) {
            return false;
        }
        if (i == 2) {
            DeviceInput.setActive(false);
            if (useCount > maxUses) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        if (i == 4) {
            keepGoing = false;
            state = 2;
            return true;
        }
        return false;
    }
    public final int tick(int i) {
        int j = 0;
        if (!urlPresent) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        if (menus == null) {
            buildMenus();
        }
        if (menu != null && menu == menus[state]) {
            int[] out;
            if ((out = menu.update(i)) != null) {
                if (out[1] == 1) {
                    keepGoing = true;
                    j = 4;
                } else if (out[1] == 24) {
                    GameMidlet.openUrl(url);
                    finished = true;
                } else if (out[1] == 5) {
                    keepGoing = true;
                    j = 4;
                } else if (out[1] == 6) {
                    finished = true;
                }
            }
        } else {
            menu = menus[state];
            menu.resetState();
        }
        if (j != 0) {
            state = 0;
            DeviceInput.resume();
            menu = null;
            menus = null; 
        }
        if (finished) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception __) {
            }
        }
        return j;
    }
    public final void buildMenus() {
        String s1 = DeviceInput.getString(34);
        String status;
        if (maxUses > 0) {
            s1 = s1 + "\\n" + DeviceInput.format(DeviceInput.getString(152), new String[] { "" + (maxUses - useCount + 1) });
            if (useCount > maxUses) {
                status = DeviceInput.getString(153);
            } else {
                status = DeviceInput.getString(-2);
            }
        } else {
            status = DeviceInput.getString(-2);
        }
        String sv1;
        String sv2;
        if (linkEnabled) {
            DeviceInput.defineSoftKey(24, 47, 0);
            sv1 = status + "\\n" + DeviceInput.getString(154);
            sv2 = DeviceInput.getString(155);
        } else {
            sv2 = DeviceInput.getString(156);
            sv1 = status + "\\n" + sv2;
        }
        menus = new MenuList[3];
        String sv3 = DeviceInput.getString(157);
        menus[0] = GameMidlet.instance.createView();
        menus[0].initialize(1, 2, 0);
        menus[0].setHeader(sv3, null);
        menus[0].setItem(1, 1, s1, null, 0);
        menus[0].setSoftKeyAction(1, 0);
        menus[0].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
        menus[1] = GameMidlet.instance.createView();
        menus[1].initialize(1, 2, 0);
        menus[1].setHeader(sv3, null);
        menus[1].setItem(1, 1, sv1, null, 0);
        if (linkEnabled) {
            menus[1].setSoftKeyAction(24, 0);
        }
        menus[1].setSoftKeyAction(6, 1);
        menus[1].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
        menus[2] = GameMidlet.instance.createView();
        menus[2].initialize(1, 2, 0);
        menus[2].setHeader(sv3, null);
        menus[2].setItem(1, 1, sv2, null, 0);
        if (linkEnabled) {
            menus[2].setSoftKeyAction(24, 0);
        }
        if (useCount > maxUses) {
            menus[2].setSoftKeyAction(6, 1);
        } else {
            menus[2].setSoftKeyAction(5, 1);
        }
        menus[2].layout(DeviceInput.getScreenWidth(), DeviceInput.getScreenHeight());
    }
}
