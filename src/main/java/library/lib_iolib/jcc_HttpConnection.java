/*
 * Exposes a platform HttpConnection, held in sc, as a script object type. initCompileTime
 * registers two methods whose iFunc numbers 0 and 1 are the cases in callFunc, so sc must be set
 * before any call.
 */
package library.lib_iolib;

import common.JccType;

import javax.microedition.io.HttpConnection;

import library.BaseObject;

import runtime.JccVoid;

/**
 * Script type HttpConnection: InputStream openInputStream(), void close().
 */
public class jcc_HttpConnection extends BaseObject
{
	public static jcc_HttpConnection singleton = new jcc_HttpConnection();

	public HttpConnection sc;

	public jcc_HttpConnection()
	{
		super("HttpConnection");
	}

	public void initCompileTime()
	{
		addMethod("openInputStream", jcc_InputStream.singleton.type, new JccType[0], 0);
		addMethod("close", JccType.TYPE_VOID, new JccType[0], 1);
	}

	public Object callFunc(int iSpec, Object _this[]) throws Exception
	{
		switch (iSpec)
		{
			case 0:
				jcc_InputStream in = new jcc_InputStream();
				in.is = sc.openDataInputStream();
				return in;
			case 1:
				sc.close();
		}
		// Case 1 falls through to here, as does any other iSpec, so void results are the shared
		// JccVoid value.
		return JccVoid.singleton;
	}
}
