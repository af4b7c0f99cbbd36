/*
 * Wraps a MIDP SocketConnection as the script type SocketConnection, whose stream methods hand
 * back new InputStream and OutputStream script objects. The singletons of those two classes give
 * the return types declared in initCompileTime, and callFunc fills each new wrapper's stream field
 * from sc.
 */
package library.lib_iolib;

import common.JccType;

import javax.microedition.io.SocketConnection;

import library.BaseObject;

import runtime.JccVoid;

/**
 * Script type SocketConnection: InputStream openInputStream(), OutputStream openOutputStream(),
 * void close().
 */
public class jcc_SocketConnection extends BaseObject
{
	public static jcc_SocketConnection singleton = new jcc_SocketConnection();

	public SocketConnection sc;

	public jcc_SocketConnection()
	{
		super("SocketConnection");
	}

	public void initCompileTime()
	{
		addMethod("openInputStream", jcc_InputStream.singleton.type, new JccType[0], 0);
		addMethod("openOutputStream", jcc_OutputStream.singleton.type, new JccType[0], 1);
		addMethod("close", JccType.TYPE_VOID, new JccType[0], 2);
	}

	public Object callFunc(int iSpec, Object _this[]) throws Exception
	{
		switch (iSpec)
		{
			case 0:
				// A fresh wrapper per call rather than the singleton, so every opened stream keeps
				// its own field.
				jcc_InputStream in = new jcc_InputStream();
				in.is = sc.openDataInputStream();
				return in;
			case 1:
				jcc_OutputStream out = new jcc_OutputStream();
				out.os = sc.openDataOutputStream();
				return out;
			case 2:
				sc.close();
		}
		return JccVoid.singleton;
	}
}
