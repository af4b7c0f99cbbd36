/*
 * Gives scripts an InputStream type backed by the DataInputStream in is: initCompileTime declares
 * read and close, and callFunc runs whichever of them iSpec selects.
 */
package library.lib_iolib;

import common.JccType;

import java.io.DataInputStream;

import library.BaseObject;

import runtime.JccVoid;

/**
 * Script type InputStream: int read(), void close().
 */
public class jcc_InputStream extends BaseObject
{
	public static jcc_InputStream singleton = new jcc_InputStream();

	public DataInputStream is;

	public jcc_InputStream()
	{
		super("InputStream");
	}

	public void initCompileTime()
	{
		// The number passed last to each addMethod here matches a case label in callFunc, so
		// adding a method needs both.
		addMethod("read", JccType.TYPE_INT, new JccType[0], 0);
		addMethod("close", JccType.TYPE_VOID, new JccType[0], 1);
	}

	public Object callFunc(int iSpec, Object _this[]) throws Exception
	{
		switch (iSpec)
		{
			case 0:
				// Boxes the byte read as an Integer, or -1 at end of stream.
				return new Integer(is.read());
			case 1:
				is.close();
		}
		return JccVoid.singleton;
	}
}
