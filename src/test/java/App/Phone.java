package App;

import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import runtime.JccVM;

/**
 * Starts App.Main the way the phone does, in MicroEmulator's headless mode (once per test JVM),
 * and acts as its user: types a script, presses commands on the screen that is shown.
 */
public class Phone
{
	public static synchronized Main start() throws Exception
	{
		if (Main.singleton == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "App.Main" });
			waitFor(Main.singleton.form);
		}
		return Main.singleton;
	}

	public static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until this screen, or a screen of this class, is shown, and returns it. */
	public static Displayable waitFor(Object screen) throws Exception
	{
		return waitFor(screen, null);
	}

	/** The same, passing over the screen old. */
	public static Displayable waitFor(Object screen, Displayable old) throws Exception
	{
		for (int i = 0; i < 500; i++)
		{
			Displayable d = Main.singleton.display.getCurrent();
			if (d != null && d != old && (d == screen || (screen instanceof Class && ((Class) screen).isInstance(d))))
				return d;
			Thread.sleep(20);
		}
		fail("not shown: " + screen);
		return null;
	}

	/** Presses the command with this label on the screen that is shown. */
	public static void press(String label)
	{
		Vector commands = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
		{
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label))
			{
				access().commandAction(c, access().getCurrent());
				return;
			}
		}
		fail("no command " + label + " on " + access().getCurrent());
	}

	/** Types the script into Main's field and presses Run; returns the VM that runs it. */
	public static JccVM run(String src) throws Exception
	{
		Main main = start();
		main.display.setCurrent(main.form);
		waitFor(main.form);
		main.vm = null;
		main.source.setString(src);
		press("Run");
		return main.vm;
	}

	/** Waits until the VM has returned from main. */
	public static void waitDone(JccVM vm) throws Exception
	{
		for (int i = 0; i < 500 && !(vm.running && vm.pc == -1); i++)
			Thread.sleep(20);
		if (!(vm.running && vm.pc == -1))
			fail("the script did not end");
	}
}
