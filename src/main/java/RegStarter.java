/*
 * Runs a registration check when a MIDlet starts. The security check returns an empty string on
 * success; a Registrator and a RegThread are then created, and the thread is started unless
 * registration is already complete. If the check fails, the display is cleared and the MIDlet is
 * destroyed.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {

    private static Registrator registrator = null;

    private static String info = "Crazy Penguin2, /i1.png, DCTuxedo";

    public static void start(MIDlet midlet) {

        boolean started = false;
        String text = null;
        //Check MIDlet security parameters (exits if the check fails)
        if ((text = Registrator.CheckMidletsSecutiry(midlet, new String[] { RegStarter.info }))
                .compareTo("") == 0) {
            //Security is ok - continue start
            registrator = new Registrator(midlet);
            started = true;
        }

        if (started) {
            RegThread regThread = new RegThread(midlet, registrator);

            // The thread is skipped only when both hold: demo time elapsed is at least 4 and the
            // registrator reports registered.
            if ((registrator.getDemoModeElapsed() >= 4) && registrator.isRegistered())
                return;

            regThread.start();
        } else {
            try {
                // Exit
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
