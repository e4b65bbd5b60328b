package com.ibm.sslite;

import java.security.cert.CertificateEncodingException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * What the engine knows of an SSL session: handed to the context when the suite is chosen and
 * again when the handshake completes.
 */
public class SessionState {
    public final byte[] id;
    private final String suite;
    public final String protocol;
    /** The peer's chain, or null when it sent none. */
    public final CertChain peerChain;
    /** This side's chain, or null when it sent none. */
    public final CertChain localChain;
    public final String peerHost;
    public final int peerPort;
    public final long creationTime;

    SessionState(SSLSession session) throws CertificateEncodingException {
        id = session.getId();
        suite = session.getCipherSuite();
        protocol = session.getProtocol();
        CertChain peer;
        try {
            peer = CertChain.of(session.getPeerCertificates());
        } catch (SSLPeerUnverifiedException e) {
            peer = null;
        }
        peerChain = peer;
        localChain = CertChain.of(session.getLocalCertificates());
        peerHost = session.getPeerHost();
        peerPort = session.getPeerPort();
        creationTime = session.getCreationTime();
    }

    /**
     * @return the name of the session's cipher suite.
     */
    public String getCipherSuite() {
        return suite;
    }
}
