package com.ibm.jsse;

import java.io.IOException;

final class LazyInputStream extends java.io.InputStream
{
    /** Delegated ssl-enabled input stream */
    java.io.InputStream delegate;

    IbmSslSocket socket;

    LazyInputStream(IbmSslSocket socket) throws IOException {
    	this.socket = socket;
    }

    private void initStream() throws IOException {
    	socket.createEngine();
    	delegate = socket.engine.getInputStream();
    }

    /**
     * Answer the next byte value from the input stream.
     * 
     * @return the next byte, or -1 at the end of the stream.
     * @throws IOException
     * @see java.io.InputStream
     */
    public int read() throws IOException {
    	if (delegate == null) {
    		initStream(); 
    	}
    	return delegate.read();
    }

    /**
     * Read the next buffer of data from the lazy input stream.
     * 
     * @return the number of bytes read.
     * @throws IOException
     * @see java.io.InputStream
     */
    public int read(byte[] buf) throws IOException {
    	if (delegate == null) {
    		initStream();
    	}
        return delegate.read(buf, 0, buf.length);
    }

    /**
     * Read the next buffer of data from the lazy input stream.
     * The bytes are written into the passed buffer between starting offset and count.
     * 
     * @param buf 		byte buffer to fill
     * @param off 		start offset to fill the buffer
     * @param count 	maximum number of bytes to fill.
     * @return the number of bytes written into buf.
     * @throws IOException
     * @see IbmSslSocket
     */
    public int read(byte[] buf, int off, int count) throws IOException {
    	if (delegate == null) {
    		initStream();
    	}
    	return delegate.read(buf, off, count);
    }


    /**
     * Answer the number of bytes that can be read without blocking.
     * @return the number of available bytes
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
    {
    	if (delegate == null) {
    		initStream();
    	}
        return delegate.available();
    }

    /**
     * Close the socket this stream belongs to.
     * 
     * @exception IOException
     */
    public void close() throws IOException
    {
    	socket.close();
    }

    public long skip(long cnt) throws IOException {
    	long skipped;
    	for (skipped = 0; skipped < cnt && this.read() >= 0; skipped++) {
    	}
    	return skipped;
    }

    protected void finalize()
    {
    }
}
