package RegForms;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import Reg.Registrator;

/**
 * Tells the player the demo state over the game's screen and offers to
 * register with the licence server named by the attribute Reg-Server.
 * When the demo is over and the MIDlet is not registered it ends.
 * */
public final class RegThread extends Thread implements CommandListener
{
	/** Demo starts that RegStarter allows */
	public static final int DEMO_STARTS = 4;

	private final MIDlet midlet;
	private final Registrator registrator;
	private final Command register = new Command("Register", Command.SCREEN, 1);
	private final Command resume = new Command("Continue", Command.BACK, 2);
	private final Command exit = new Command("Exit", Command.EXIT, 2);
	private Display display;
	private Displayable game;
	private Form form;

	public RegThread(MIDlet midlet, Registrator registrator)
	{
		this.midlet = midlet;
		this.registrator = registrator;
		display = Display.getDisplay(midlet);
	}

	public void run()
	{
		// A registered MIDlet shows no form at all.
		if(registrator.isRegistered())
			return;

		try
		{
			// wait for the game's canvas, then show the form over it
			while((game = display.getCurrent()) == null)
				Thread.sleep(100);
		} catch(InterruptedException e)
		{
			// If interrupted while waiting, no form is shown and the game stays as it is.
			return;
		}
		form = new Form("Crazy Penguin 2");
		if(isOver())
		{
			// When the demo is over, the form offers no Continue, only Exit and Register.
			form.append("The demo is over: all " + DEMO_STARTS + " demo starts are used. Register to play on.");
			form.addCommand(exit);
		} else
		{
			form.append("Demo start " + registrator.getDemoModeElapsed() + " of " + DEMO_STARTS + ".");
			form.addCommand(resume);
		}
		form.addCommand(register);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	private boolean isOver()
	{
		// Strictly greater: starts 1 to 4 may play on, and the fifth start (5 > 4) is over.
		return registrator.getDemoModeElapsed() > DEMO_STARTS;
	}

	public void commandAction(Command c, Displayable d)
	{
		if(c == resume)
		{
			display.setCurrent(game);
		} else if(c == exit)
		{
			midlet.notifyDestroyed();
		} else if(c == register)
		{
			// The server request runs on its own thread, so the network wait stays off the command
			// callback.
			new Thread()
			{
				public void run()
				{
					String answer = askServer();
					Alert alert = new Alert("Registration", answer, null, AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					// After the alert the game returns if registration succeeded or demo starts
					// remain. Otherwise it returns to the form, which still offers only Exit or
					// another try.
					display.setCurrent(alert, registrator.isRegistered() || !isOver() ? game : form);
				}
			}.start();
		}
	}

	/**
	 * Ask the licence server; it answers OK to register, anything else refuses
	 * 
	 * @return String what to tell the player
	 * */
	private String askServer()
	{
		String server = midlet.getAppProperty("Reg-Server");
		if(server == null)
			return "Registration failed: no licence server is set.";
		HttpConnection connection = null;
		try
		{
			// The request sends the demo-start count as the query parameter "midlet".
			connection = (HttpConnection) Connector.open(server + "?midlet=" + registrator.getDemoModeElapsed());
			InputStream in = connection.openInputStream();
			StringBuffer body = new StringBuffer();
			int ch;
			// Each byte becomes one char, with no charset decoding.
			while((ch = in.read()) != -1)
				body.append((char) ch);
			in.close();
			String text = body.toString().trim();
			// This needs both HTTP 200 and a trimmed body starting with "OK". A 200 with any other
			// body is reported as refused, with the body shown.
			if(connection.getResponseCode() == HttpConnection.HTTP_OK && text.startsWith("OK"))
			{
				registrator.setRegistered();
				return "Registered. Thank you!";
			}
			return "Registration refused: " + text;
		} catch(Exception e)
		{
			return "Registration failed: " + e.getMessage();
		} finally
		{
			// A failure to close is dropped, so the answer already chosen is still returned.
			try
			{
				if(connection != null)
					connection.close();
			} catch(Exception e)
			{
			}
		}
	}
}
