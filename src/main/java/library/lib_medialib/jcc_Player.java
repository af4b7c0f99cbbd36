/*
 * Exposes an MMAPI Player to scripts as the type Player: start, stop and close are iSpec 0, 1 and
 * 2 in callFunc, each forwarding to pl.
 */
package library.lib_medialib;

import common.JccType;

import javax.microedition.media.Player;

import library.BaseObject;

import runtime.JccVoid;

/**
 * Script type Player: void start(), void stop(), void close().
 */
public class jcc_Player extends BaseObject
{
	public static jcc_Player singleton = new jcc_Player();

	public Player pl;

	public jcc_Player()
	{
		super("Player");
	}

	public void initCompileTime()
	{
		addMethod("start", JccType.TYPE_VOID, new JccType[0], 0);
		addMethod("stop", JccType.TYPE_VOID, new JccType[0], 1);
		addMethod("close", JccType.TYPE_VOID, new JccType[0], 2);
	}

	public Object callFunc(int iSpec, Object _this[]) throws Exception
	{
		switch (iSpec)
		{
			case 0:
				pl.start();
				break;
			case 1:
				pl.stop();
				break;
			case 2:
				// Close is the last case, so it needs no break before the void return.
				pl.close();
		}
		return JccVoid.singleton;
	}
}
