package App;

import compiler.JccCompiler;
import compiler.JccException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import runtime.JccVM;

/**
 * The MIDlet that the phone starts: form holds the script and its Run command, f is the output
 * form that scripts and compile errors write to. A script runs on a thread of its own, so that
 * the dialogs it opens wait there while the UI thread serves them.
 */
public class Main extends MIDlet implements CommandListener, Runnable
{
	public static Main singleton;

	public Display display;
	public Form form;
	public Form f;
	public TextField source;
	public JccVM vm;

	public Command runCommand = new Command("Run", Command.SCREEN, 1);
	public Command exitCommand = new Command("Exit", Command.EXIT, 2);
	public Command backCommand = new Command("Back", Command.BACK, 1);

	public Main()
	{
		singleton = this;
		display = Display.getDisplay(this);
		form = new Form("Jcc");
		source = new TextField("Script", "", 4096, TextField.ANY);
		form.append(source);
		form.addCommand(runCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		f = new Form("Output");
		f.addCommand(backCommand);
		f.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == runCommand)
		{
			try
			{
				vm = new JccVM(new JccCompiler().compile(source.getString()));
				new Thread(this).start();
			}
			catch (JccException e)
			{
				f.append(e.getMessage() + "\n");
				display.setCurrent(f);
			}
		}
		else if (c == backCommand)
			display.setCurrent(form);
		else if (c == exitCommand)
		{
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public void run()
	{
		try
		{
			vm.parse();
			vm.startProgram("main");
		}
		catch (Exception e)
		{
			f.append(e.toString() + "\n");
			display.setCurrent(f);
		}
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
