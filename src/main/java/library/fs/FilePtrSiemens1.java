/*
 * Adapts a handle-based platform File object to the FilePtr interface: each read, write and close
 * passes the stored handle to the same File instance.
 */
package library.fs;

import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FilePtrSiemens1 extends FilePtr {
    public File file;

    /**
     * Handle passed with every call; it and file must be assigned before Read, Write or Close is
     * used.
     */
    public int handle;

    public FilePtrSiemens1(FileSystem f) {
	super(f);
    }

    public void Write(byte[] b, int offset, int len) throws IOException {
	file.write(handle, b, offset, len);
    }

    public int Read(byte[] b, int offset, int len) throws IOException {
	return file.read(handle, b, offset, len);
    }

    /**
     * Reads into the whole array from index 0 and returns whatever count the platform read
     * reports.
     */
    public int Read(byte[] b) throws IOException {
	return file.read(handle, b, 0, b.length);
    }

    public void Close() throws Exception {
	file.close(handle);
    }

    public DataInputStream GetDataInputStream() throws IOException {
	return null;
    }

    public DataOutputStream GetDataOutputStream() throws IOException {
	return null;
    }

}
