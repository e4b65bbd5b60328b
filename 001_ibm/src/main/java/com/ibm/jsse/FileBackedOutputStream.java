package com.ibm.jsse;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The secure output of a socket whose plain output is a file stream: a FileOutputStream on the
 * same descriptor, whose writes go through the socket's engine as those of LazyOutputStream do.
 */
final class FileBackedOutputStream extends FileOutputStream {
    private final LazyOutputStream secure;

    FileBackedOutputStream(IbmSslSocket socket) throws IOException {
        super(((FileOutputStream) socket.socket.getOutputStream()).getFD());
        secure = new LazyOutputStream(socket);
    }

    public void write(int i) throws IOException {
        secure.write(i);
    }

    public void write(byte[] buf) throws IOException {
        secure.write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        secure.write(buf, off, len);
    }

    public void flush() throws IOException {
        secure.flush();
    }

    /**
     * Close the socket this stream belongs to.
     */
    public void close() throws IOException {
        secure.close();
    }
}
