package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The secure input of a socket whose plain input is a file stream: a FileInputStream on the
 * same descriptor, whose reads go through the socket's engine as those of LazyInputStream do.
 */
final class FileBackedInputStream extends FileInputStream {
    private final LazyInputStream secure;

    FileBackedInputStream(IbmSslSocket socket) throws IOException {
        super(((FileInputStream) socket.socket.getInputStream()).getFD());
        secure = new LazyInputStream(socket);
    }

    public int read() throws IOException {
        return secure.read();
    }

    public int read(byte[] buf) throws IOException {
        return secure.read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int off, int count) throws IOException {
        return secure.read(buf, off, count);
    }

    public int available() throws IOException {
        return secure.available();
    }

    public long skip(long count) throws IOException {
        return secure.skip(count);
    }

    /**
     * Close the socket this stream belongs to.
     */
    public void close() throws IOException {
        secure.close();
    }
}
