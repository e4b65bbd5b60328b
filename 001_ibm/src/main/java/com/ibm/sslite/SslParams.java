package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The settings of the engine and the decisions it asks for: a context derives from this class
 * and answers the callbacks, each called with the correlator given to {@link SslEngine}.
 */
public abstract class SslParams {
    /** Debug trace. */
    public boolean debug;

    /** Set by the context when it answers for the client side of a handshake. */
    public boolean clientSide;

    /** SSL 2.0 hello offered. */
    public boolean sslV2Hello;

    /** SSL 3.0 offered. */
    public boolean sslV3;

    /** TLS 1.0 offered. */
    public boolean tlsV1;

    /** On the server side, ask the peer for its certificate. */
    public boolean requestClientCert;

    /** The suites enabled by enableSuites(String). */
    protected String[] suites = {};

    /** The managers handed in by addManager(Object). */
    final Vector managers = new Vector();

    /**
     * Enables the given suites.
     *
     * @param names the suites' names, separated by spaces
     * @throws SslException for a name the engine cannot negotiate
     */
    public void enableSuites(String names) throws SslException {
        List supported = Arrays.asList(supportedSuites());
        StringTokenizer st = new StringTokenizer(names);
        String[] list = new String[st.countTokens()];
        for (int k = 0; k < list.length; k++) {
            list[k] = st.nextToken();
            if (!supported.contains(list[k])) {
                throw new SslException();
            }
        }
        suites = list;
    }

    /**
     * @return every suite the engine can negotiate.
     */
    public String[] supportedSuites() {
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(new KeyManager[0], new TrustManager[0], null);
            return context.getSupportedSSLParameters().getCipherSuites();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds a manager, the engine's only source of its own certificate and key (a
     * javax.net.ssl.X509KeyManager) and of the certificates it trusts (an X509TrustManager).
     */
    public void addManager(Object manager) {
        managers.addElement(manager);
    }

    /**
     * The suite is chosen, before any certificate is judged.
     *
     * @return false if no new session may be made
     */
    protected abstract boolean onSuiteChosen(Object socket, SessionState state);

    /**
     * The handshake is complete.
     *
     * @return false to end it with a fatal alert
     */
    protected abstract boolean onHandshakeCompleted(Object socket, SessionState state, byte[] data);

    /**
     * The peer sent no certificate chain.
     *
     * @return true to go on without one
     */
    protected abstract boolean onNoPeerChain(Object socket);

    /**
     * The peer's chain passed the engine's check and ends at, or is issued by, a certificate the
     * engine trusts.
     *
     * @return true to accept it
     */
    protected abstract boolean onTrustedChain(Object socket, CertChain chain);

    /**
     * The peer's chain passed the engine's check, but no certificate the engine trusts issued it.
     *
     * @return true to accept it
     */
    protected abstract boolean onUntrustedChain(Object socket, CertChain chain);

    /**
     * The peer's chain failed the engine's check at the node failed: a certificate out of its
     * validity period, or not verified by the next one's key.
     *
     * @return true to accept it all the same
     */
    protected abstract boolean onChainFailed(Object socket, CertChain chain, CertChain failed, SslException error);
}
