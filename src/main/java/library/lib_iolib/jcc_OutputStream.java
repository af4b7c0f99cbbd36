/*
 * Gives scripts an OutputStream type backed by the DataOutputStream in os, declaring write and
 * close at compile time and running them by iSpec in callFunc.
 */
package library.lib_iolib;

import common.JccType;

import java.io.DataOutputStream;

import library.BaseObject;

import runtime.JccVoid;

/**
 * Script type OutputStream: void write(int), void close().
 */
public class jcc_OutputStream extends BaseObject
{
	public static jcc_OutputStream singleton = new jcc_OutputStream();

	public DataOutputStream os;

	public jcc_OutputStream()
	{
		super("OutputStream");
	}

	public void initCompileTime()
	{
		addMethod("write", JccType.TYPE_VOID, new JccType[] { JccType.TYPE_INT }, 0);
		addMethod("close", JccType.TYPE_VOID, new JccType[0], 1);
	}

	public Object callFunc(int iSpec, Object _this[]) throws Exception
	{
		switch (iSpec)
		{
			case 0:
				// The script's int argument arrives in _this[0]; write keeps only its low eight
				// bits, so 321 goes out as 65.
				os.write(((Integer) _this[0]).intValue());
				// Flushing after every byte sends it at once, which a peer waiting for a reply
				// needs.
				os.flush();
				break;
			case 1:
				os.close();
		}
		return JccVoid.singleton;
	}
}
