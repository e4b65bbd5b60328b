package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * An SSL connection over a connected plain socket. It handshakes as it is made; every decision
 * of the handshake goes to its context through the callbacks of {@link SslParams}.
 */
public final class SslEngine {
    private final Socket socket;
    private final SslConnection connection;
    private final InputStream input;
    private final OutputStream output;

    /**
     * Handshakes over the socket.
     *
     * @param socket the connected plain socket
     * @param keepOpen whether the plain socket stays open when this connection closes
     * @param params the context: settings, managers and the answers to the callbacks
     * @param serverMode true for the server side of the handshake
     * @param correlator what the callbacks are called with
     * @throws SslException when the handshake fails
     */
    public SslEngine(Socket socket, boolean keepOpen, SslParams params, boolean serverMode, Object correlator)
            throws IOException {
        this.socket = socket;
        connection = new SslConnection(socket, keepOpen, params, serverMode, correlator);
        input = new SslInputStream(connection);
        output = new SslOutputStream(connection);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Handshakes again, with the given settings.
     */
    public void startHandshake(SslParams params) throws IOException {
        connection.handshake(params);
    }

    /**
     * Sends close_notify and closes the plain socket unless it is kept open.
     */
    public void close() throws IOException {
        connection.close();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public String toString() {
        return "SslEngine[" + socket + ", " + connection.suite() + "]";
    }
}
