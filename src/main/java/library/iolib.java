/*
 * Gives scripts functions that open socket and HTTP connections and load bundled resources as
 * input streams, in two phases. A call to init(true) builds the name and spec tables that describe
 * four object types and three functions. At run time callFunction dispatches on the same numeric
 * indices to methods that wrap platform connections and streams. getObject, getFunction and
 * getFuncName read fields that only init(true) fills in, so they need that call first.
 */
package library;

import common.JccFunction;
import common.JccObject;
import common.JccType;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

import library.lib_iolib.jcc_HttpConnection;
import library.lib_iolib.jcc_InputStream;
import library.lib_iolib.jcc_OutputStream;
import library.lib_iolib.jcc_SocketConnection;

import runtime.JccVoid;

public class iolib extends BaseLibrary
{
	public iolib() { }

	public JccObject getObject(String name)
	{
		return (JccObject) objectsByName.get(name);
	}

	public String getName()
	{
		return "iolib";
	}
	
	public String [] requires()
	{
		return new String [0];
	}
	
	public String getFuncName(int iFunc)
	{
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException, because functions holds
		// exactly three entries.
		return new String(functions[iFunc].name);
	}
	
	//----------------------------------------------------------------
	public Hashtable functionsBySpec, objectsByName;
			
	public void init(boolean forCompiler)
	{
		// With forCompiler false this method leaves both tables and functions untouched.
		if (forCompiler)
		{
			functionsBySpec = new Hashtable();
			objectsByName = new Hashtable();

			JccObject objInputStream = new jcc_InputStream();
			JccObject objOutputStream = new jcc_OutputStream();			
			JccObject objSocketConnection = new jcc_SocketConnection();			
			JccObject objHttpConnection = new jcc_HttpConnection();			

			// These iObject values are the indices that createObject switches on, and it builds
			// objects only for 0 and 1.
			objInputStream.iObject = 0;
			objInputStream.initCompileTime();
			objectsByName.put("InputStream", objInputStream);
			
			objOutputStream.iObject = 1;
			objOutputStream.initCompileTime();
			objectsByName.put("OutputStream", objOutputStream);
			
			objSocketConnection.iObject = 2;
			objSocketConnection.initCompileTime();
			objectsByName.put("SocketConnection", objSocketConnection);
			
			objHttpConnection.iObject = 3;
			objHttpConnection.initCompileTime();
			objectsByName.put("HttpConnection", objHttpConnection);			
			
			// The array slot, iFunc and the callFunction case are kept equal, so getFuncName(1)
			// returns "openHttpConnection" and callFunction(1, ...) runs openHttpConnection.
			functions = new JccFunction[3];
			{
				JccFunction f;
			
				f = new JccFunction("openSocketConnection", jcc_SocketConnection.singleton.type, false);
				f.iFunc = 0;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_STRING;
				functions[0] = f;
				// The table is keyed by spec, so a later function with an equal spec would replace
				// this entry while keeping its array slot.
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("openHttpConnection", jcc_HttpConnection.singleton.type, false);
				f.iFunc = 1;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_STRING;
				functions[1] = f;
				functionsBySpec.put(f.getSpec(), f);
				
				f = new JccFunction("getResourceAsStream", jcc_InputStream.singleton.type, false);
				f.iFunc = 2;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_STRING;
				functions[2] = f;
				functionsBySpec.put(f.getSpec(), f);
			}
		}
	}
	
	public JccObject createObject(int iObject)
	{
		switch (iObject)
		{
			case 0:
				return new jcc_InputStream();
			case 1:
				return new jcc_OutputStream();
		}
		// Indices 2 and 3, and any unknown index, yield null.
		return null;
	}

	public JccFunction [] functions;
						
	public JccFunction getFunction(String spec)
	{
		return (JccFunction) functionsBySpec.get(spec);
	}
	
	public Object callFunction(int iFunc, Object [] args) throws Exception
	{
		// Arguments are cast without checks, so a non-String or missing argument throws
		// ClassCastException or ArrayIndexOutOfBoundsException.
		switch (iFunc)
		{
			case 0:
				return openSocketConnection((String) args[0]);
			case 1:
				return openHttpConnection((String) args[0]);
			case 2:
				return getResourceAsStream((String) args[0]);
		}
		// An unknown index returns JccVoid.singleton instead of throwing.
		return JccVoid.singleton;
	}
	
	public jcc_SocketConnection openSocketConnection(String url) throws Exception
	{
		jcc_SocketConnection sc = null;
		
		try
		{
			sc = new jcc_SocketConnection();
			// An IOException from Connector.open gives a null result. A ClassCastException, raised
			// when the URL opens another connection type, still propagates.
			sc.sc = (SocketConnection) Connector.open(url);
		}
		catch (java.io.IOException err)
		{
			sc = null;
		}
		
		return sc;
	}
	
	public jcc_HttpConnection openHttpConnection(String url) throws Exception
	{
		jcc_HttpConnection sc = null;
		
		try
		{
			sc = new jcc_HttpConnection();
			sc.sc = (HttpConnection) Connector.open(url);
		}
		catch (java.io.IOException err)
		{
			// The wrapper built above is discarded, so callers see null rather than a wrapper with
			// no connection.
			sc = null;
		}
		
		return sc;
	}
	
	public jcc_InputStream getResourceAsStream(String fileName) throws Exception
	{
		jcc_InputStream is = null;
		
		try
		{
			is = new jcc_InputStream();
			// The path resolves relative to this class's package unless it starts with "/". A
			// missing resource or any exception here gives a null result.
			java.io.InputStream in = this.getClass().getResourceAsStream(fileName);
			if (in == null)
				return null;
			// The raw stream is wrapped in a DataInputStream, which is stored in the wrapper's is
			// field.
			is.is = new DataInputStream(in);
		}
		catch (Exception err)
		{
			is = null;
		}
		
		return is;
	}	
}
