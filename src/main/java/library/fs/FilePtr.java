/*
 * An open file handle that keeps the FileSystem it belongs to. Subclasses supply byte reads and
 * writes, closing, and data streams over the same file.
 */
package library.fs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An open file of a FileSystem.
 */
public abstract class FilePtr {
    public FileSystem fs;

    public FilePtr(FileSystem f) {
	fs = f;
    }

    public abstract void Write(byte[] b, int offset, int len) throws IOException;

    public abstract int Read(byte[] b, int offset, int len) throws IOException;

    public abstract int Read(byte[] b) throws IOException;

    public abstract void Close() throws Exception;

    public abstract DataInputStream GetDataInputStream() throws IOException;

    public abstract DataOutputStream GetDataOutputStream() throws IOException;
}
