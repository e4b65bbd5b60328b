package com.ibm.jsse;

import java.io.IOException;

/**
 * Output stream that creates the socket's ssl engine on first use and then writes through it.
 * The stream is lazy because it can be obtained before any connection has been made to the peer.
 */
final class LazyOutputStream extends java.io.OutputStream
{
    /** Delegated ssl-enabled output stream */
    java.io.OutputStream delegate;

    IbmSslSocket socket;

    LazyOutputStream(IbmSslSocket socket) throws IOException {
    	this.socket = socket;
    }

    private void initStream() throws IOException {
    	socket.createEngine();
    	delegate = socket.engine.getOutputStream();
    }

    /**
     * Write a byte of SSL application data.
     * 
     * @throws IOException
     * @see java.io.OutputStream
     */
    public void write(int i) throws java.io.IOException {
    	if (delegate == null) {
    		initStream();
    	}
    	delegate.write(i);
    }
    
    public void write(byte[] buf) throws java.io.IOException {
    	if (delegate == null) {
    		initStream();
    	}
        delegate.write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
    	if (delegate == null) {
    		initStream();
    	}
    	delegate.write(buf, off, len);
    }

    public void flush() throws IOException {
    	if (delegate == null) {
    		initStream();
    	}
    	delegate.flush();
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

    protected void finalize()
    {
    }
}
