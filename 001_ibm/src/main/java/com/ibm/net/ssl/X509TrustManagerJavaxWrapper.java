/*
 * Adapts a trust manager of the older boolean interface to javax.net.ssl, turning a false answer
 * into a CertificateException.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl trust manager over a {@link X509TrustManager}.
 */
public final class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager {
    private final X509TrustManager manager;

    public X509TrustManagerJavaxWrapper(X509TrustManager manager) {
        this.manager = manager;
    }

    /**
     * @return the manager wrapped.
     */
    public Object unWrap() {
        // Answers the object given to the constructor.
        return manager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // authType is not passed on, since the older check takes only the chain; any chain the
        // wrapped manager rejects fails here with this message.
        if (!manager.isClientTrusted(chain)) {
            throw new CertificateException("client not trusted");
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!manager.isServerTrusted(chain)) {
            throw new CertificateException("server not trusted");
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
