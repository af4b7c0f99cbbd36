package App;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: form is the main form, f the output form that scripts write
 * to.
 */
public class Main extends MIDlet
{
	public static Main singleton;

	public Display display;
	public Form form;
	public Form f;

	public Main()
	{
		singleton = this;
		display = Display.getDisplay(this);
		form = new Form("Jcc");
		f = new Form("Output");
	}

	protected void startApp()
	{
		display.setCurrent(form);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
