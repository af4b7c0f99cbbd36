/*
 * Stand-in for the Siemens phone file API (com.siemens.mp.io.File), which MicroEmulator does not
 * have: open hands out a handle to a local file, and write, read and close work on that handle.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File
{
	private static Hashtable files = new Hashtable();
	private static int lastHandle = 0;

	public int open(String name) throws IOException
	{
		synchronized (files)
		{
			files.put(new Integer(++lastHandle), new RandomAccessFile(name, "rw"));
			return lastHandle;
		}
	}

	public int write(int handle, byte[] b, int offset, int len) throws IOException
	{
		get(handle).write(b, offset, len);
		return len;
	}

	public int read(int handle, byte[] b, int offset, int len) throws IOException
	{
		return get(handle).read(b, offset, len);
	}

	public int close(int handle) throws IOException
	{
		get(handle).close();
		files.remove(new Integer(handle));
		return 0;
	}

	private RandomAccessFile get(int handle) throws IOException
	{
		RandomAccessFile f = (RandomAccessFile) files.get(new Integer(handle));
		if (f == null)
			throw new IOException("bad file handle " + handle);
		return f;
	}
}
