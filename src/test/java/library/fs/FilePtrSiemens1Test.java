/*
 * Round-trips five bytes through FilePtrSiemens1 over com.siemens.mp.io.File: one instance writes
 * to a temporary file and closes, a second opens the same name and reads them back.
 */
package library.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.siemens.mp.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePtrSiemens1Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesBytesAndReadsThemBack() throws Exception
	{
		String name = tmp.getRoot() + "/data.bin";
		byte[] data = { 1, 2, 3, -56, 127 };

		FilePtrSiemens1 out = new FilePtrSiemens1(new FileSystem());
		// file and handle are set directly before Write, since open returns the handle the pointer
		// works on.
		out.file = new File();
		out.handle = out.file.open(name);
		out.Write(data, 0, data.length);
		out.Close();

		FilePtrSiemens1 in = new FilePtrSiemens1(new FileSystem());
		in.file = new File();
		in.handle = in.file.open(name);
		byte[] back = new byte[8];
		// The buffer is larger than the data, so Read must report exactly 5, and only those five
		// bytes are compared.
		assertEquals(data.length, in.Read(back));
		in.Close();
		byte[] got = new byte[data.length];
		System.arraycopy(back, 0, got, 0, got.length);
		assertArrayEquals(data, got);
	}
}
