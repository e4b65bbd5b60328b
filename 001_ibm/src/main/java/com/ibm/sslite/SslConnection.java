package com.ibm.sslite;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The record layer of one connection. SunJSSE's SSLEngine protects the records and writes and
 * reads the handshake messages; this class carries its records over the plain socket and, between
 * the peer's flight and its own, asks the context for every decision of the handshake.
 */
final class SslConnection {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    /** The plain socket's output, where the records go. */
    final OutputStream rawOut;

    /** Application data goes to rawOut unprotected; nothing in this engine sets it. */
    boolean passThrough;

    private final Socket socket;
    private final DataInputStream rawIn;
    private final boolean keepOpen;
    private final Object correlator;
    private final SSLEngine ssl;
    private final ByteBuffer netOut;
    private final Object readLock = new Object();
    private SslParams params;
    private ByteBuffer appIn = ByteBuffer.allocate(0);
    private int alertReceived = -1;
    private int alertSent = -1;
    private boolean closed;

    /* the handshake under way: the session before it, whether the peer's part has been read, the
       turns from reading to writing taken since the suite was chosen, and whether it makes a new
       session */
    private byte[] previousId;
    private boolean unwrapped;
    private int turns;
    private boolean newSession;

    SslConnection(Socket socket, boolean keepOpen, SslParams params, boolean serverMode, Object correlator)
            throws IOException {
        this.socket = socket;
        this.keepOpen = keepOpen;
        this.params = params;
        this.correlator = correlator;
        rawIn = new DataInputStream(socket.getInputStream());
        rawOut = socket.getOutputStream();
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(new KeyManager[] {new Keys()}, new TrustManager[] {new Trust()}, null);
            ssl = context.createSSLEngine(socket.getInetAddress().getHostAddress(), socket.getPort());
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
        ssl.setUseClientMode(!serverMode);
        netOut = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
        handshake(params);
    }

    /**
     * Handshakes with the given settings.
     */
    void handshake(SslParams params) throws IOException {
        synchronized (readLock) {
            this.params = params;
            Vector protocols = new Vector();
            if (params.sslV2Hello) {
                protocols.addElement("SSLv2Hello");
            }
            if (params.sslV3) {
                protocols.addElement("SSLv3");
            }
            if (params.tlsV1) {
                protocols.addElement("TLSv1");
            }
            try {
                ssl.setEnabledProtocols((String[]) protocols.toArray(new String[0]));
                ssl.setEnabledCipherSuites(params.suites);
                if (!ssl.getUseClientMode()) {
                    ssl.setWantClientAuth(params.requestClientCert);
                }
                unwrapped = false;
                ssl.beginHandshake();
            } catch (IllegalArgumentException e) {
                throw failure(e);
            } catch (SSLException e) {
                throw failure(e);
            }
            run();
        }
    }

    /**
     * Drives the handshake under way, begun by either side, to its end.
     */
    private void run() throws IOException {
        previousId = ssl.getSession().getId();
        turns = 0;
        boolean writing = false;
        try {
            for (SSLEngineResult.HandshakeStatus status;
                    (status = ssl.getHandshakeStatus()) != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;) {
                if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    for (Runnable task; (task = ssl.getDelegatedTask()) != null;) {
                        task.run();
                    }
                } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    if (!writing) {
                        writing = true;
                        checkpoint();
                    }
                    wrap(EMPTY);
                } else {
                    writing = false;
                    if (!unwrap()) {
                        throw new EOFException();
                    }
                }
            }
            if (turns > 0 && !ssl.isInboundDone()) {
                SessionState state = new SessionState(ssl.getSession());
                if (params.debug) {
                    System.out.println("handshake completed: " + socket + " " + state.getCipherSuite());
                }
                if (!params.onHandshakeCompleted(correlator, state, null)) {
                    // The records are protected by now: closing the inbound side before the
                    // peer's close_notify makes SunJSSE end the connection with a fatal alert.
                    ssl.closeInbound();
                }
            }
        } catch (SslException e) {
            throw e;
        } catch (IOException e) {
            throw failure(e);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    /**
     * Called when the handshake turns from reading the peer's flight to writing this side's:
     * tells the context of the chosen suite, then has it judge the peer's chain, which comes in
     * the server's first flight and the client's only one.
     */
    private void checkpoint() throws IOException, GeneralSecurityException {
        if (!unwrapped) {
            return;
        }
        SSLSession session = ssl.getHandshakeSession();
        if (session == null) {
            // SunJSSE has read the peer's Finished: this side's waits in its output
            session = ssl.getSession();
        }
        if (session == null || session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {
            return;
        }
        if (turns++ == 0) {
            newSession = !Arrays.equals(session.getId(), previousId);
            if (!params.onSuiteChosen(correlator, new SessionState(session)) && newSession) {
                refuse(session, SslException.ALERT_HANDSHAKE_FAILURE);
            }
        }
        if (newSession && (ssl.getUseClientMode() ? turns == 1 : params.requestClientCert && turns == 2)) {
            judge(session);
        }
    }

    /**
     * Judges the peer's chain: the engine's own check, then whether it trusts the chain.
     */
    private void judge(SSLSession session) throws IOException, GeneralSecurityException {
        Certificate[] certificates;
        try {
            certificates = session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            if (!params.onNoPeerChain(correlator)) {
                refuse(session, SslException.ALERT_HANDSHAKE_FAILURE);
            }
            return;
        }
        CertChain chain = CertChain.of(certificates);
        CertChain node = chain;
        for (int k = 0; k < certificates.length; k++, node = node.next()) {
            try {
                ((X509Certificate) certificates[k]).checkValidity();
                if (k + 1 < certificates.length) {
                    certificates[k].verify(certificates[k + 1].getPublicKey());
                }
            } catch (GeneralSecurityException e) {
                int alert = e instanceof CertificateExpiredException ? SslException.ALERT_CERTIFICATE_EXPIRED : SslException.ALERT_BAD_CERTIFICATE;
                if (!params.onChainFailed(correlator, chain, node, new SslException(SslException.REASON_PROTOCOL, alert, e))) {
                    refuse(session, alert);
                }
                return;
            }
        }
        if (trusts((X509Certificate) certificates[certificates.length - 1])) {
            if (!params.onTrustedChain(correlator, chain)) {
                refuse(session, SslException.ALERT_CERTIFICATE_UNKNOWN);
            }
        } else if (!params.onUntrustedChain(correlator, chain)) {
            refuse(session, SslException.ALERT_UNKNOWN_CA);
        }
    }

    /**
     * @return whether the certificate is, or is issued by, one that the managers trust.
     */
    private boolean trusts(X509Certificate last) {
        X509Certificate[] trusted = trusted();
        for (int k = 0; k < trusted.length; k++) {
            if (trusted[k].equals(last)) {
                return true;
            }
            if (trusted[k].getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                try {
                    last.verify(trusted[k].getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                }
            }
        }
        return false;
    }

    private X509Certificate[] trusted() {
        Vector list = new Vector();
        for (int k = 0; k < params.managers.size(); k++) {
            if (params.managers.elementAt(k) instanceof X509TrustManager) {
                list.addAll(Arrays.asList(((X509TrustManager) params.managers.elementAt(k)).getAcceptedIssuers()));
            }
        }
        return (X509Certificate[]) list.toArray(new X509Certificate[0]);
    }

    /**
     * Ends the handshake with a fatal alert. It goes before this side's ChangeCipherSpec, so in
     * the clear, in the record version of the protocol chosen: SSL 3.0 or TLS 1.0.
     */
    private void refuse(SSLSession session, int alert) throws IOException {
        synchronized (rawOut) {
            rawOut.write(new byte[] {21, 3, (byte) (session.getProtocol().equals("SSLv3") ? 0 : 1), 0, 2, 2, (byte) alert});
            rawOut.flush();
        }
        alertSent = alert;
        throw failure(null);
    }

    /**
     * Closes the connection after a failure and answers the exception telling of it.
     */
    private SslException failure(Exception e) {
        if (e instanceof SSLException && alertReceived < 0) {
            // SunJSSE keeps the alert it failed with for the next wrap: send it on
            try {
                while (wrap(EMPTY).bytesProduced() > 0) {
                    alertSent = netOut.position() == 7 ? netOut.get(6) : 0;
                }
            } catch (IOException ignored) {
            }
        }
        SslException error = alertReceived >= 0 ? new SslException(SslException.REASON_ALERT_RECEIVED, alertReceived, e)
                : alertSent >= 0 ? new SslException(SslException.REASON_ALERT_SENT, alertSent, e)
                : new SslException(e instanceof SSLException ? SslException.REASON_PROTOCOL : SslException.REASON_IO, 0, e);
        error.correlator = correlator;
        error.peer = socket.getInetAddress();
        if (params.debug) {
            System.out.println("handshake failed: " + socket + " reason " + error.reason + " alert " + error.alert);
        }
        closed = true;
        if (!keepOpen) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        return error;
    }

    private SSLEngineResult wrap(ByteBuffer data) throws IOException {
        synchronized (rawOut) {
            netOut.clear();
            SSLEngineResult result = ssl.wrap(data, netOut);
            rawOut.write(netOut.array(), 0, netOut.position());
            return result;
        }
    }

    /**
     * Reads a record and unwraps it, its data going to appIn.
     *
     * @return false at the end of the stream
     */
    private boolean unwrap() throws IOException {
        int first = rawIn.read();
        if (first < 0) {
            return false;
        }
        byte[] header = new byte[5];
        header[0] = (byte) first;
        rawIn.readFully(header, 1, 4);
        int length;
        if ((first & 0x80) != 0) {
            // an SSL 2.0 hello, with a header of two bytes
            length = ((first & 0x7f) << 8 | header[1] & 0xff) + 2;
        } else if (first >= 20 && first <= 23 && header[1] == 3) {
            length = ((header[3] & 0xff) << 8 | header[4] & 0xff) + 5;
        } else {
            length = 0;
        }
        if (length < 5) {
            throw new SSLProtocolException("not an SSL record");
        }
        byte[] record = Arrays.copyOf(header, length);
        rawIn.readFully(record, 5, length - 5);
        if (first == 21 && length == 7 && record[5] == 2) {
            alertReceived = record[6];
        }
        ByteBuffer in = ByteBuffer.wrap(record);
        unwrapped = true;
        do {
            appIn.compact();
            SSLEngineResult result = ssl.unwrap(in, appIn);
            appIn.flip();
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                appIn = ByteBuffer.allocate(appIn.remaining() + ssl.getSession().getApplicationBufferSize())
                        .put(appIn).flip();
            } else if (result.bytesConsumed() == 0) {
                break;
            }
        } while (in.hasRemaining());
        return true;
    }

    /**
     * Reads application data, going through any handshake the peer begins.
     *
     * @return the count of bytes read, or -1 after close_notify or at the end of the stream
     */
    int read(byte[] buffer, int offset, int length) throws IOException {
        synchronized (readLock) {
            while (!appIn.hasRemaining()) {
                try {
                    if (ssl.isInboundDone() || !unwrap()) {
                        return -1;
                    }
                } catch (SSLException e) {
                    throw failure(e);
                }
                if (!ssl.isInboundDone()
                        && ssl.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    run();
                }
            }
            length = Math.min(length, appIn.remaining());
            appIn.get(buffer, offset, length);
            return length;
        }
    }

    /**
     * @return the count of bytes that can be read without blocking.
     */
    int available() {
        synchronized (readLock) {
            return appIn.remaining();
        }
    }

    /**
     * Writes data in records.
     *
     * @param type the records' content type: only application data (23) comes from outside the
     *     engine, the other types being SunJSSE's
     * @param flush not 0 to flush the plain socket's output after
     */
    void writeRecord(int type, byte[] buffer, int offset, int length, int flush) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
        try {
            do {
                SSLEngineResult result = wrap(data);
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    throw new SocketException("connection closed");
                }
                if (result.bytesConsumed() == 0 && ssl.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    synchronized (readLock) {
                        run();
                    }
                }
            } while (data.hasRemaining());
        } catch (SSLException e) {
            throw failure(e);
        }
        if (flush != 0) {
            rawOut.flush();
        }
    }

    /**
     * Sends close_notify and closes the plain socket unless it is kept open.
     */
    void close() throws IOException {
        synchronized (rawOut) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            ssl.closeOutbound();
            while (!ssl.isOutboundDone() && wrap(EMPTY).bytesProduced() > 0) {
            }
            rawOut.flush();
        } finally {
            if (!keepOpen) {
                socket.close();
            }
        }
    }

    /**
     * @return the name of the current session's suite.
     */
    String suite() {
        return ssl.getSession().getCipherSuite();
    }

    /**
     * The key manager SunJSSE asks: the first of the context's key managers that has a key for
     * the request answers it. Its aliases carry the manager's index.
     */
    private final class Keys extends X509ExtendedKeyManager {
        private String choose(String[] types, Principal[] issuers, boolean server) {
            for (int k = 0; k < params.managers.size(); k++) {
                if (params.managers.elementAt(k) instanceof X509KeyManager) {
                    X509KeyManager manager = (X509KeyManager) params.managers.elementAt(k);
                    String alias = server ? manager.chooseServerAlias(types[0], issuers, null)
                            : manager.chooseClientAlias(types, issuers, null);
                    if (alias != null) {
                        return k + ":" + alias;
                    }
                }
            }
            return null;
        }

        private String[] aliases(String type, Principal[] issuers, boolean server) {
            Vector list = new Vector();
            for (int k = 0; k < params.managers.size(); k++) {
                if (params.managers.elementAt(k) instanceof X509KeyManager) {
                    X509KeyManager manager = (X509KeyManager) params.managers.elementAt(k);
                    String[] aliases = server ? manager.getServerAliases(type, issuers) : manager.getClientAliases(type, issuers);
                    for (int n = 0; aliases != null && n < aliases.length; n++) {
                        list.addElement(k + ":" + aliases[n]);
                    }
                }
            }
            return list.isEmpty() ? null : (String[]) list.toArray(new String[0]);
        }

        private X509KeyManager manager(String alias) {
            return (X509KeyManager) params.managers.elementAt(Integer.parseInt(alias.substring(0, alias.indexOf(':'))));
        }

        public String chooseEngineClientAlias(String[] types, Principal[] issuers, SSLEngine engine) {
            return choose(types, issuers, false);
        }

        public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine engine) {
            return choose(new String[] {type}, issuers, true);
        }

        public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) {
            return choose(types, issuers, false);
        }

        public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
            return choose(new String[] {type}, issuers, true);
        }

        public String[] getClientAliases(String type, Principal[] issuers) {
            return aliases(type, issuers, false);
        }

        public String[] getServerAliases(String type, Principal[] issuers) {
            return aliases(type, issuers, true);
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return manager(alias).getCertificateChain(alias.substring(alias.indexOf(':') + 1));
        }

        public PrivateKey getPrivateKey(String alias) {
            return manager(alias).getPrivateKey(alias.substring(alias.indexOf(':') + 1));
        }
    }

    /**
     * The trust manager SunJSSE asks: it names the trusted certificates in a request for the
     * client's, and accepts every chain, which the engine judges itself at its checkpoint.
     */
    private final class Trust extends X509ExtendedTrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return trusted();
        }
    }
}
