/*
 * Presents an engine SessionState as an SSLSession: identity, suite, protocol, peer address and
 * chains are read from the state, while validity, the last-access time and the name-value bindings
 * live in this object. Certificate chains are converted through JsseSslContext, and a null peer
 * chain surfaces as SSLPeerUnverifiedException. Invalidating removes the session from its
 * SessionContext, so the next lookup of the same state makes a new SslSession.
 */
package com.ibm.jsse;

import com.ibm.sslite.SessionState;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * The <code>SSLSession</code> of an engine's session state.
 */
final class SslSession implements SSLSession {
    /** The largest record: 2^14 bytes of data, 2048 of expansion and a header of 5. */
    private static final int PACKET_SIZE = 16384 + 2048 + 5;

    final SessionState state;

    /**
     * Written by SessionContext.getSession each time it answers this session, not by anything in
     * this class.
     */
    long lastAccessedTime;

    private final SessionContext context;

    private boolean valid = true;

    private final Hashtable values = new Hashtable();

    SslSession(SessionState state, SessionContext context) {
        this.state = state;
        this.context = context;
    }

    public byte[] getId() {
        // A clone, so a caller that changes the array cannot change the state's id.
        return state.id.clone();
    }

    /**
     * @return null: the context is not available.
     */
    public SSLSessionContext getSessionContext() {
        return null;
    }

    public long getCreationTime() {
        return state.creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void invalidate() {
        // The flag stays false after the context forgets the session, so references already handed
        // out keep reporting it invalid.
        valid = false;
        context.remove(this);
    }

    public boolean isValid() {
        return valid;
    }

    public void putValue(String name, Object value) {
        // Unbinds whatever the name held before binding the new value; putting the same listener
        // under its own name again gives it valueUnbound and then valueBound.
        unbind(name, values.put(name, value));
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void removeValue(String name) {
        unbind(name, values.remove(name));
    }

    private void unbind(String name, Object value) {
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    public String[] getValueNames() {
        // With no values bound the answer is an empty array, not null.
        return (String[]) values.keySet().toArray(new String[0]);
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        Certificate[] chain = JsseSslContext.toCertificateChain(state.peerChain);
        // A null chain is reported as an unverified peer.
        if (chain == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return chain;
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        javax.security.cert.X509Certificate[] chain = JsseSslContext.toX509Chain(state.peerChain);
        if (chain == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return chain;
    }

    public Certificate[] getLocalCertificates() {
        return JsseSslContext.toCertificateChain(state.localChain);
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // The subject of the chain's first certificate; with no chain, the exception from
        // getPeerCertificates passes through.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        Certificate[] chain = getLocalCertificates();
        return chain == null ? null : ((X509Certificate) chain[0]).getSubjectX500Principal();
    }

    public String getCipherSuite() {
        return state.getCipherSuite();
    }

    public String getProtocol() {
        return state.protocol;
    }

    public String getPeerHost() {
        return state.peerHost;
    }

    public int getPeerPort() {
        return state.peerPort;
    }

    public int getPacketBufferSize() {
        return PACKET_SIZE;
    }

    public int getApplicationBufferSize() {
        // 2^14, the most data one record carries, as in PACKET_SIZE.
        return 16384;
    }
}
