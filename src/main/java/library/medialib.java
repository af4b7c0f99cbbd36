/*
 * Gives scripts one media object type, Player, and four functions: two ways to create a player,
 * tone playback and inline video playback. init(true) registers the type and the function specs,
 * and callFunction maps the same indices onto the platform media Manager at run time. The index
 * set in init must match its case in callFunction. requires lists iolib because one createPlayer
 * form takes an InputStream object from that library.
 */
package library;

import App.Main;

import common.JccFunction;
import common.JccObject;
import common.JccType;

import java.util.Hashtable;

import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import library.lib_iolib.jcc_InputStream;
import library.lib_medialib.jcc_Player;

import runtime.JccVoid;

public class medialib extends BaseLibrary 
{
	public medialib() { }
	
	public JccObject getObject(String name)
	{
		return (JccObject) objectsByName.get(name);
	}
	
	public JccObject createObject(int iObject)
	{
		switch (iObject)
		{
			case 0:
				return new jcc_Player();
		}
		// Any index other than 0 yields null.
		return null;
	}

	public String getName()
	{
		return "medialib";
	}
	
	public String [] requires()
	{
		return new String [] { "iolib" };
	}
	
	public String getFuncName(int iFunc)
	{
		return new String(functions[iFunc].name);
	}
	
	//----------------------------------------------------------------
	public JccFunction [] functions;
	public Hashtable functionsBySpec, objectsByName;
	
	public void init(boolean forCompiler)
	{
		if (forCompiler)
		{
			functionsBySpec = new Hashtable();
			objectsByName = new Hashtable();

			JccObject objPlayer = new jcc_Player();
			objPlayer.iObject = 0;
			objPlayer.initCompileTime();
			objectsByName.put("Player", objPlayer);
			
			functions = new JccFunction[4];			
			{
				JccFunction f;
			
				f = new JccFunction("createPlayer", jcc_Player.singleton.type, false);
				f.iFunc = 0;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_STRING;
				functions[0] = f;
				functionsBySpec.put(f.getSpec(), f);

				// Both entries share the name createPlayer, so their specs must differ by argument
				// types for both to stay in functionsBySpec.
				f = new JccFunction("createPlayer", jcc_Player.singleton.type, false);
				f.iFunc = 1;
				f.args = new JccType[2];
				f.args[0] = jcc_InputStream.singleton.type;
				f.args[1] = JccType.TYPE_STRING;
				functions[1] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("playTone", JccType.TYPE_VOID, false);
				f.iFunc = 2;
				f.args = new JccType[3];
				f.args[0] = JccType.TYPE_INT;
				f.args[1] = JccType.TYPE_INT;
				f.args[2] = JccType.TYPE_INT;
				functions[2] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("playVideo", JccType.TYPE_VOID, false);
				f.iFunc = 3;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_STRING;
				functions[3] = f;
				functionsBySpec.put(f.getSpec(), f);
			}
		}
	}
	
	public JccFunction getFunction(String spec)
	{
		return (JccFunction) functionsBySpec.get(spec);
	}
	
	public Object callFunction(int iFunc, Object [] args) throws Exception
	{
		switch (iFunc)
		{
			case 0:
				return createPlayer((String) args[0]);
			case 1:
				return createPlayer2((jcc_InputStream) args[0], (String) args[1]);
			case 2:
				// The three ints go to the platform as note, duration in milliseconds and volume.
				Manager.playTone(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
				return JccVoid.singleton;
			case 3:
				playVideo((String) args[0]);
				return JccVoid.singleton;
		}
		return JccVoid.singleton;
	}
	
	public jcc_Player createPlayer2(jcc_InputStream stream, String contentType) throws Exception
	{
		jcc_Player player = new jcc_Player();
		player.pl = Manager.createPlayer(stream.is, contentType);
		return player;
	}
	
	public jcc_Player createPlayer(String locator) throws Exception
	{
		try
		{
			jcc_Player player = new jcc_Player();
			// plain paths are treated as file locators
			player.pl = Manager.createPlayer(locator.startsWith("file://") ? locator : "file://" + locator);
			return player;
		}
		catch (Exception err)
		{
			// The trace is printed and null is returned, so script code has to check for null.
			err.printStackTrace();
			return null;
		}
	}
	
	public void playVideo(String locator) throws Exception
	{
		Player player = Manager.createPlayer(locator);
		// The player must be realized before getControl, because controls are not available from
		// an unrealized player.
		player.realize();
		VideoControl control = (VideoControl) player.getControl("VideoControl");
		if (control == null)
		{
			// The player is closed before throwing, so a locator with no video does not leave a
			// player open.
			player.close();
			throw new MediaException("no video in " + locator);
		}
		// With USE_GUI_PRIMITIVE and a null argument the control returns an LCDUI Item, which is
		// appended to the main form so it can be shown.
		Item item = (Item) control.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
		Main.singleton.form.append(item);
		// Prefetch before start, so playback begins with media already buffered.
		player.prefetch();
		player.start();
	}
}
