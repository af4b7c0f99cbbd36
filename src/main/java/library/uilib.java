/*
 * Exposes five blocking user-interface calls to scripted code: init registers their signatures,
 * and callFunction dispatches by index to the list, alert, text-box and output-form helpers. The
 * list and text-box helpers show a screen and then spin, yielding, until a command listener stores
 * the result and sets the shared volatile done flag. They must therefore run on a thread other
 * than the one delivering commands, or the listener never fires. Calls with no result return
 * JccVoid.singleton.
 */
package library;

import App.Main;

import common.JccFunction;
import common.JccObject;
import common.JccType;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import runtime.JccVoid;

public class uilib extends BaseLibrary {
	
    public JccFunction[] functions;
    public Hashtable functionTable;
	
	public uilib() {}

    public JccObject getObject(String name) { return null; }
    public JccObject createObject(int type) { return null; }
    public String getName() { return "uilib"; }
    public String[] requires() { return new String[] { }; }
    public String getFuncName(int num) { return new String(functions[num].name); }

    /**
     * Tables are built only when forCompiler is true; otherwise functions and functionTable stay
     * null. Each index++ assigns iFunc 0 to 4 in registration order, and those numbers are the
     * case labels callFunction switches on, so reordering registrations changes dispatch.
     */
    public void init(boolean forCompiler) {
		if (forCompiler) {
		    JccFunction f;
		    functions = new JccFunction[5];
		    functionTable = new Hashtable();
		    int index = 0;
		    
		    f = new JccFunction("choiceList", JccType.TYPE_INT, false);
		    f.iFunc = index++;
		    f.args = new JccType[2];
	        f.args[0] = JccType.TYPE_STRING;
	        f.args[1] = JccType.TYPE_STRING_A;
		    functions[f.iFunc] = f;
		    // Keyed by getSpec(), which getFunction looks up; a second registration with the same
		    // spec would replace the first.
		    functionTable.put(f.getSpec(), f);
		    
		    f = new JccFunction("alert", JccType.TYPE_VOID, false);
		    f.iFunc = index++;
		    f.args = new JccType[2];
	        f.args[0] = JccType.TYPE_STRING;
	        f.args[1] = JccType.TYPE_STRING;
		    functions[f.iFunc] = f;
		    functionTable.put(f.getSpec(), f);
		    
		    f = new JccFunction("textbox", JccType.TYPE_STRING, false);
		    f.iFunc = index++;
		    f.args = new JccType[2];
	        f.args[0] = JccType.TYPE_STRING;
	        f.args[1] = JccType.TYPE_STRING;
		    functions[f.iFunc] = f;
		    functionTable.put(f.getSpec(), f);
		    
		    f = new JccFunction("showOutputForm", JccType.TYPE_VOID, false);
		    f.iFunc = index++;
		    f.args = new JccType[0];
		    functions[f.iFunc] = f;
		    functionTable.put(f.getSpec(), f);
		    
		    f = new JccFunction("clearOutputForm", JccType.TYPE_VOID, false);
		    f.iFunc = index++;
		    f.args = new JccType[0];
		    functions[f.iFunc] = f;
		    functionTable.put(f.getSpec(), f);
		}
    }

    public JccFunction getFunction(String spec) {
		return (JccFunction)functionTable.get(spec);
    }

    public Object callFunction(int num, Object[] args) throws Exception {
    	int i;
		Object[] arr;
		String[] strArr;
		
		switch (num) {
		case 0: 
		    // String[] args
			arr = (Object[])args[1];
			// The script array arrives as Object[], so each element is cast and copied into the
			// String[] choiceList expects; a non-string element throws ClassCastException.
			strArr = new String[arr.length];
			for (i = 0; i < arr.length; i++)
				strArr[i] = (String)arr[i];
		    
	    return new Integer(choiceList((String)args[0], strArr));
		case 1:
			showAlert((String)args[0], (String)args[1]);
			return JccVoid.singleton;
		case 2:
		    return readText((String)args[0], (String)args[1]);
		case 3:
			showOutputForm();
			return JccVoid.singleton;
		case 4:
			clearOutputForm();
			return JccVoid.singleton;
		// Unknown indices return the void value instead of failing.
		default: return JccVoid.singleton;
		}
    }
    
    public int selectedIndex;
    public List choices;
    /**
     * Shared by choiceList and readText; volatile so the spinning caller sees the listener
     * thread's write.
     */
    public volatile boolean done;
    
    public Command okCommand = new Command("OK", Command.OK, 0);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    
    /**
     * Returns the zero-based index chosen, or -1 on Cancel; picking the third entry returns 2.
     */
    public int choiceList(String title, String[] choiceTitles) {	
    	done = false;
    	selectedIndex = -1;
		choices = new List(title, List.IMPLICIT);
		choices.addCommand(cancelCommand);
		for (int i = 0; i < choiceTitles.length; i++)
			choices.append(choiceTitles[i], null);
		choices.setCommandListener(new CommandListener() {
			
			public void commandAction(Command arg0, Displayable arg1) {
				// the result is stored before the waiting thread is released
				if (arg0 == List.SELECT_COMMAND) {
					selectedIndex = ((List) arg1).getSelectedIndex();
					done = true;
				} else if (arg0 == cancelCommand) {
					selectedIndex = -1;
					done = true;
				}
			}
		});
		
		// Shows the list, then the loop below spins until the listener sets done.
		Main.singleton.display.setCurrent(choices);
		while (!done) Thread.yield();
		choices = null;
		return selectedIndex;
    }
    
    public static void showAlert(String title, String text) {
    	Alert a = new Alert(title, text, null, null);
    	// The alert closes itself after 1000 ms and returns to the screen that was current; the
    	// sleep keeps the caller blocked for about that long.
    	a.setTimeout(1000);
    	Main.singleton.display.setCurrent(a, Main.singleton.display.getCurrent());
    	try {
			Thread.sleep(1000);		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public boolean textConfirmed;
    public final String readText(String title, String text) {
    	done = false;
    	// Allows up to 1024 characters with no input constraint.
    	TextBox tb = new TextBox(title, text, 1024, TextField.ANY);
		tb.addCommand(okCommand);
		tb.addCommand(cancelCommand);
		tb.setCommandListener(new CommandListener() {
			
			public void commandAction(Command arg0, Displayable arg1) {
				// the result is stored before the waiting thread is released
				if (arg0 == okCommand) {
					textConfirmed = true;
					done = true;
				} else if (arg0 == cancelCommand) {
					textConfirmed = false;
					done = true;
				}
			}
		});
		
		Main.singleton.display.setCurrent(tb);
		while (!done) Thread.yield();
		// Cancel yields an empty string, so it cannot be told apart from confirming empty text.
		return textConfirmed ? tb.getString() : "";
    }
    
    public static void showOutputForm() {
    	Main.singleton.display.setCurrent(Main.singleton.f);
    }
    
    public static void clearOutputForm() {
    	// Empties the shared output form without changing which screen is shown.
    	Main.singleton.f.deleteAll();
    }
}
