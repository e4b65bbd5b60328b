package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public final class IbmSslServerSocket extends SSLServerSocket {
    private JsseSslContext params;

    private boolean clientMode;

    private boolean sessionCreation = true;

    /**
     * Construct an {@link SSLServerSocket} instance bound to the given port.
     * 
     * @param localport 	the server listen port.
     * @param backlog 		maximum number of connections that can be queued.
     * @param params 		the security configuration settings
     * @throws IOException
     */
    IbmSslServerSocket(int localport, int backlog, JsseSslContext params) throws IOException {
        super(localport, backlog);
        this.params = params;
    }

    /**
     * Construct an {@link SSLServerSocket} instance bound to the given port.
     * The given <code>localAddress</code> address is bound to the local server.
     * 
     * @param localport 	the server listen port.
     * @param backlog 		maximum number of connections that can be queued.
     * @param localAddress 	the address attached to the server socket.
     * @param params 		the security configuration settings
     * @throws IOException
     */
    IbmSslServerSocket(int localport, int backlog, InetAddress localAddress, JsseSslContext params) throws IOException {
        super(localport, backlog, localAddress);
        this.params = params;
    }

    /**
     * Accept a client connect request and return a {@link java.net.Socket} instance
     * representing the connection with the client.
     * 
     * @return a socket instance representing the open client connection.
     * @throws IOException
     */
    public Socket accept() throws IOException {
        return new IbmSslSocket(super.accept(), params, clientMode, sessionCreation);
    }

    /**
     * Answer the list of the cipher suites that are enabled.
     * 
     * @return the enabled cipher suites.
     */
    public String[] getEnabledCipherSuites() {
        return params.getEnabledCipherSuites();
    }

    /**
     * Set the active list of cipher suites.
     * 
     * @param cipherSuites a list of one or more of the suites supported.
     * @throws IllegalArgumentException
     */
    public void setEnabledCipherSuites(String[] cipherSuites) throws IllegalArgumentException {
        if (cipherSuites == null) {
            throw new IllegalArgumentException(xorDecode(""));
        } else {
            params.setEnabledCipherSuites(cipherSuites);
        }
    }

    /**
     * Answer the list of the cipher suites that are supported.
     * 
     * @return the supported cipher suites.
     */
    public String[] getSupportedCipherSuites() {
        return params.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        return params.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return params.getEnabledProtocols();
    }

    /**
     * Set the active list of protocols to be supported.
     * 
     * @param enabledProtocols a list of one or more of the protocols supported.
     * @throws IllegalArgumentException
     */
    public void setEnabledProtocols(String[] enabledProtocols) throws IllegalArgumentException {
        if (enabledProtocols == null) {
            throw new IllegalArgumentException(xorDecode(""));
        } else {
            params.setEnabledProtocols(enabledProtocols);
        }
    }

    public void setNeedClientAuth(boolean need) {
        params.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return params.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        params.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return params.getWantClientAuth();
    }

    public void setUseClientMode(boolean mode) {
        clientMode = mode;
    }

    public boolean getUseClientMode() {
        return clientMode;
    }

    public void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    public boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    private static String xorDecode(String param) {
    	char [] myChars=param.toCharArray();
    	for (int i = 0, max = myChars.length; i < max; i++) {
    		switch (i % 5) {
    			case 0: myChars[i] = (char) (myChars[i] ^ 50); break;
    			case 1: myChars[i] = (char) (myChars[i] ^ 70); break;
    			case 2: myChars[i] = (char) (myChars[i] ^ 30); break;
    			case 3: myChars[i] = (char) (myChars[i] ^ 124); break;
    			default: myChars[i] = (char) (myChars[i] ^ 8);
    		}
    	}
    	return new String(myChars);
    	}
}
