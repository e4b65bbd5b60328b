package com.ibm.jsse;

import com.ibm.sslite.SslException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An instance of <code>IbmSslSocket</code> is a handle to an SSL/TLS secure session
 * layered over a plain-text socket. The ssl engine is created lazily on first use.
 * 
 * @see IbmSslServerSocket
 */
final class IbmSslSocket extends SSLSocket {
    /* indexed by alert code - 1 */
    static final String[] alertMessages = new String [] {
    	null, null, null, null, null, null, null, null, null, xorDecode(""),
    	null, null, null, null, null, null, null, null, null, xorDecode(""),
    	xorDecode(""), xorDecode(""), null, null, null, null, null, null, null, xorDecode(""),
    	null, null, null, null, null, null, null, null, null, xorDecode(""),
    	xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""),
    	xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""),
    	xorDecode(""), null, null, null, null, null, null, null, null, xorDecode(""),
    	null, null, null, null, null, null, null, null, null, xorDecode(""),
    	xorDecode(""), null, null, null, null, null, null, null, null, xorDecode(""),
    	null, null, null, null, null, null, null, null, null, null,
    	xorDecode("")
    	};
    com.ibm.sslite.SslEngine engine;	/* the ssl/tls engine associated with this connection */
	Socket socket;				/* The underlying plain-text socket. */
    private JsseSslContext params;
    private InputStream inputStream;	/* secure input stream */
    private OutputStream outputStream;	/* secure output stream */
    private Vector listeners;
    boolean clientMode = true;
    boolean sessionCreation = true;
    String authType;	/* the auth type of the suite chosen in the handshake */
    boolean autoClose = true;
    SslSession session;
	static final byte STATE_NEW = 0;
	static final byte STATE_ACTIVE = 1;
	static final byte STATE_CLOSED = 2;
	private byte handshakeState;

    /**
     * Callback to the socket to post a handshakeCompleted event to all listeners.
     * 
     * @param state
     * @return always true
     */
    boolean onHandshakeCompleted(com.ibm.sslite.SessionState state) {
    	int i, n;
    	/*
    	 * Reuse the prior allocated SSLSession object while it still
    	 * wraps the same state, rather than allocating a new one each
    	 * time the socket performs a handshake conversation.
    	 */
    	if (session == null || session.state != state) {
    		session = (clientMode) ? params.primaryContext.getSession(state, params) : params.secondaryContext.getSession(state, params);
    	}
		Vector current = listeners;
		Object[] list = (current != null) ? current.toArray() : null;
		if (list != null && (n = list.length) > 0) {
			HandshakeCompletedEvent evt = new HandshakeCompletedEvent(this, session);
			i = 0;
			do {
				((HandshakeCompletedListener) list[i]).handshakeCompleted(evt);
			} while (++i < n);
		}
    	return true;
    }

    /**
     * Wraps an already connected plain-text socket, for instance from within
     * {@link IbmSslServerSocket#accept()}.
     * 
     * @param socket			plain text socket connecting with the foreign party which will be the 
     * 							vehicle for the ssl traffic to transit.
     * @param params	 		ssl config settings
     * @param clientMode		true => ssl client connecting to a secure server; false, ssl server connecting to a secure client.
     * @param sessionCreation	whether new sessions may be created.
     * @throws IOException
     * @see IbmSslServerSocket#accept()
     */
    IbmSslSocket(Socket socket, JsseSslContext params, boolean clientMode, boolean sessionCreation) throws IOException {
    	this.socket = socket;
    	this.params = params;
    	this.clientMode = clientMode;
    	this.sessionCreation = sessionCreation;
    }

    /**
     * Wraps an already connected plain-text socket.
     * 
     * @param socket			plain text socket connecting with the foreign party
     * @param host
     * @param port
     * @param params	 		ssl config settings
     * @param autoClose			whether closing this socket closes the underlying socket
     * @throws IOException
     */
    IbmSslSocket(Socket socket, String host, int port, JsseSslContext params, boolean autoClose) throws IOException {
    	this.socket = socket;
    	this.params = params;
		this.autoClose = autoClose;
    }    
    
    /**
     * Opens a plain-text socket to the given host and port.
     * 
     * @param host
     * @param port
     * @param params
     * @throws IOException
     * @throws UnknownHostException
     */
    IbmSslSocket(String host, int port, JsseSslContext params) throws IOException, UnknownHostException {
    	this.socket = new Socket(host, port);
    	this.params = params;
    }

    /**
     * Opens a plain-text socket to the given address and port.
     * 
     * @param address
     * @param port
     * @param params
     * @throws IOException
     * @throws UnknownHostException
     */
    IbmSslSocket(InetAddress address, int port, JsseSslContext params) throws IOException, UnknownHostException {
    	this.socket = new Socket(address, port);
    	this.params = params;
    }

    /**
     * Opens a plain-text socket to the given host and port, bound to the given local address and port.
     * 
     * @param host
     * @param port
     * @param localaddr
     * @param localPort
     * @param params
     * @throws IOException
     * @throws UnknownHostException
     */
    IbmSslSocket(String host, int port, InetAddress localaddr, int localPort, JsseSslContext params) throws IOException, UnknownHostException {
    	this.socket = new Socket(host, port, localaddr, localPort);
    	this.params = params;
    }

    /**
     * Opens a plain-text socket to the given address and port, bound to the given local address and port.
     * 
     * @param address
     * @param port
     * @param localAddr
     * @param localPort
     * @param params
     * @throws IOException
     * @throws UnknownHostException
     */
    IbmSslSocket(InetAddress address, int port, InetAddress localAddr, int localPort, JsseSslContext params) throws IOException, UnknownHostException {
    	this.socket = new Socket(address, port, localAddr, localPort);
    	this.params = params;
    }
    /**
     * Creates an unconnected plain-text socket.
     * 
     * @param params
     */
    IbmSslSocket(JsseSslContext params) {
    	this.socket = new Socket();
    	this.params = params;
    }

    /**
     * Create the encryption engine for this socket.
     * The engine will connect through the underlying plain text socket instance.
     */
    synchronized void createEngine() throws IOException {
    	if (engine == null) {
    		try {
    			engine = new com.ibm.sslite.SslEngine(socket, !autoClose, params, !clientMode, this);
    		} catch (com.ibm.sslite.SslException e) {
    			if (e.reason == SslException.REASON_ALERT_RECEIVED || e.reason == SslException.REASON_ALERT_SENT) {
    				throw new SSLHandshakeException((e.alert >= 1 && e.alert <= alertMessages.length) ? alertMessages[e.alert - 1] : (xorDecode("")));
    			} else if (e.reason == SslException.REASON_PROTOCOL) {
    				throw new SSLProtocolException(xorDecode(""));
    			} else {
    				throw new SSLProtocolException(xorDecode(""));
    			}
    		}
    	}
    }
    /**
     * Connect the underlying plain-text socket, made unconnected by {@link #IbmSslSocket(JsseSslContext)}.
     * 
     * @see java.net.Socket#connect(SocketAddress, int)
     */
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
    	socket.connect(endpoint, timeout);
    }

    /**
     * Close this secure connection.
     */
    public synchronized void close() throws IOException {
    	if (engine != null) {
    		engine.close();
    	} else if (autoClose) {
    		socket.close();
    	}
    }

    /**
     * Answer the list of cipher suites currently supported for this ssl session.
     * 
     * @see javax.net.ssl.SSLSocket#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        return params.getSupportedCipherSuites();
    }

    /**
     * Answer the list of cipher suites currently enabled for this ssl session.
     * 
     * @see javax.net.ssl.SSLSocket#getEnabledCipherSuites()
     */
    public String[] getEnabledCipherSuites() {
        return params.getEnabledCipherSuites();
    }

    /**
     * Set the list of cipher suites currently enabled for this ssl session.
     * 
     * @see javax.net.ssl.SSLSocket#setEnabledCipherSuites(String[])
     */
    public void setEnabledCipherSuites(String[] suites) {
        if (suites == null) {
            throw new IllegalArgumentException(xorDecode(""));
        } else {
            params.setEnabledCipherSuites(suites);
        }
    }

    /**
     * Answer the list of protocols currently supported for this ssl session.
     * 
     * @see javax.net.ssl.SSLSocket#getSupportedProtocols()
     */
    public String[] getSupportedProtocols() {
        return params.getSupportedProtocols();
    }

    /**
     * Answer the list of protocols currently enabled for this ssl session.
     * 
     * @see javax.net.ssl.SSLSocket#getEnabledProtocols()
     */
    public String[] getEnabledProtocols() {
        return params.getEnabledProtocols();
    }

    /**
     * Set the list of protocols currently enabled for this ssl session.
     * 
     * @see javax.net.ssl.SSLSocket#setEnabledProtocols(String[])
     */

    public void setEnabledProtocols(String[] protocols) throws IllegalArgumentException {
        if (protocols == null) {
            throw new IllegalArgumentException(xorDecode(""));
        } else {
            params.setEnabledProtocols(protocols);
        }
    }

    /**
     * If <code>true</code>, the peer is requested to authenticate itself during the SSL 
     * handshake session; otherwise, the authentication is optional.
     * 
     * @see javax.net.ssl.SSLSocket#setWantClientAuth(boolean)
     */
    public void setWantClientAuth(boolean want) {
        params.setWantClientAuth(want);
    }

    /**
     * @see javax.net.ssl.SSLSocket#getWantClientAuth()
     */
    public boolean getWantClientAuth() {
        return params.getWantClientAuth();
    }

	/**
	 * Answer the <code>SSLSession</code> object associated with this SSL connection,
	 * creating the engine first if needed. Failures while doing so are ignored, in
	 * which case the answer may be null.
     *
     * @return the <code>SSLSession</code> object
     * @see javax.net.ssl.SSLSocket#getSession()
	 */
    public synchronized SSLSession getSession() {
	    try {
			createEngine();
		} catch (IOException e) {
		}
    	return session;
    }

    /**
     * Add a completion listener for the protocol negotation.
     * 
     * @see javax.net.ssl.SSLSocket#addHandshakeCompletedListener(HandshakeCompletedListener)
     */
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(xorDecode(""));
        }
        if (listeners == null) {
        	listeners = new Vector(1, 2);
        }
        listeners.addElement(listener);
	}

    /**
     * @see javax.net.ssl.SSLSocket#removeHandshakeCompletedListener(HandshakeCompletedListener)
     */
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
		if (listeners == null) {
			throw new IllegalArgumentException(xorDecode(""));
		}
		if (listeners.removeElement(listener) == false) {
			throw new IllegalArgumentException(xorDecode(""));
		}
		// no more listeners?  Help the garbage collector out.
		if (listeners.isEmpty()) {
			listeners = null;
		}
	}

    /**
     * @see javax.net.ssl.SSLSocket#startHandshake()
     */
    public synchronized void startHandshake() throws IOException {
    	if (engine == null)
			createEngine();
		else
			engine.startHandshake(params);    	
    }

    /**
     *  Enable the ssl client or server conversation with the foreign party.
     *  It has no effect once the engine has been created.
     * 
     * @see javax.net.ssl.SSLSocket#setUseClientMode(boolean)
     */
    public synchronized void setUseClientMode(boolean mode) {
        if (engine == null) {
        	clientMode = mode;
        }
    }

    /**
     * Answer whether the socket is set to the 'client' or 'server' mode.
     * 
     * @see javax.net.ssl.SSLSocket#getUseClientMode()
     */
    public synchronized boolean getUseClientMode() {
        return clientMode;
    }

    /**
     * If <code>true</code>, the peer MUST authenticate itself; otherwise, it may or may not authenticate itself. 
     * 
     * @see javax.net.ssl.SSLSocket#setNeedClientAuth(boolean)
     */
    public synchronized void setNeedClientAuth(boolean need) {
        params.setNeedClientAuth(need);
    }

    /**
     * If <code>true</code>, the peer MUST authenticate itself; otherwise, it may or may not authenticate itself.
     * 
     * @see javax.net.ssl.SSLSocket#getNeedClientAuth()
     */
    public synchronized boolean getNeedClientAuth() {
        return params.getNeedClientAuth();
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    public synchronized InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			if (socket.getInputStream() instanceof java.io.FileInputStream) {
				try {
					inputStream = new FileBackedInputStream(this);
				} catch (Throwable t) {
					// fall back to the lazy stream
					inputStream = new LazyInputStream(this);
				}
			} else {
				inputStream = new LazyInputStream(this);
			}
		}
		return inputStream;
    }

    /**
     * Answer the secure output stream that uses this socket instance.
     * 
     * @return java.io.OutputStream
     * @throws IOException
     * @see java.io.OutputStream
     */
    public synchronized OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			if (socket.getOutputStream() instanceof java.io.FileOutputStream) {
				try {
					outputStream = new FileBackedOutputStream(this);
				} catch (Throwable t) {
					// fall back to the lazy stream
					outputStream = new LazyOutputStream(this);
				}
			} else {
				outputStream = new LazyOutputStream(this);
			}
		}
		return outputStream;
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (engine != null) {
        	engine.setSoTimeout(timeout);
        } else {
        	socket.setSoTimeout(timeout);
        }
    }

    public synchronized int getSoTimeout() throws SocketException {
        return engine != null ? engine.getSoTimeout() : socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return engine != null ? engine.getTcpNoDelay() : socket.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
    	if (engine != null) {
			engine.setTcpNoDelay(on);
		} else {
			socket.setTcpNoDelay(on);
		}
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
    	if (engine != null) {
			engine.setSoLinger(on, linger);
		} else {
			socket.setSoLinger(on, linger);
		}
    }

    public int getSoLinger() throws SocketException {
        return engine != null ? engine.getSoLinger() : socket.getSoLinger();
    }

    public InetAddress getInetAddress() {
        return engine != null ? engine.getInetAddress() : socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
    	return engine != null ? engine.getLocalAddress() : socket.getLocalAddress();
    }

    /** 
     * Answer the remote TCP port number of the connection.
     * 
     * @see java.net.Socket#getPort()
     */
    public int getPort() {
    	return engine != null ? engine.getPort() : socket.getPort();
    }

    /** 
     * Answer the local TCP port number the current SSL socket is using.
     * @see java.net.Socket#getLocalPort()
     */
    public int getLocalPort() {
    	return engine != null ? engine.getLocalPort() : socket.getLocalPort();
    }

    public boolean getKeepAlive() throws SocketException {
        return engine != null ? engine.getKeepAlive() : socket.getKeepAlive();
    }

    public int getReceiveBufferSize() throws SocketException {
        return engine != null ? engine.getReceiveBufferSize() : socket.getReceiveBufferSize();
    }

    public int getSendBufferSize() throws SocketException {
        return engine != null ? engine.getSendBufferSize() : socket.getSendBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
    	if (engine != null) {
			engine.setKeepAlive(on);
		} else {
			socket.setKeepAlive(on);
		}
    }

    public void setReceiveBufferSize(int size) throws SocketException {
    	if (engine != null) {
			engine.setReceiveBufferSize(size);
		} else {
			socket.setReceiveBufferSize(size);
		}
    }

    public void setSendBufferSize(int size) throws SocketException {
    	if (engine != null) {
			engine.setSendBufferSize(size);
		} else {
			socket.setSendBufferSize(size);
		}
    }

    public void shutdownInput() throws IOException {
		if (engine != null) {
			engine.shutdownInput();
		} else {
			socket.shutdownInput();
		}
    }

    public void shutdownOutput() throws IOException {
		if (engine != null) {
			engine.shutdownOutput();
		} else {
			socket.shutdownOutput();
		}
    }

    public String toString() {
        return engine != null ? engine.toString() : socket.toString();
    }

    private static String xorDecode(String param) {
    	char [] myChars=param.toCharArray();
    	for (int i = 0, max = myChars.length; i < max; i++) {
    		switch (i % 5) {
    			case 0: myChars[i] = (char) (myChars[i] ^ 37); break;
    			case 1: myChars[i] = (char) (myChars[i] ^ 29); break;
    			case 2: myChars[i] = (char) (myChars[i] ^ 55); break;
    			case 3: myChars[i] = (char) (myChars[i] ^ 72); break;
    			default: myChars[i] = (char) (myChars[i] ^ 93);
    		}
    	}
    	return new String(myChars);
    	}
}
