package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A {@link X509TrustManager} over a javax.net.ssl trust manager. The javax checks want an
 * authentication type, taken from the key of the chain's first certificate.
 */
public final class X509TrustManagerComIBMWrapper implements X509TrustManager {
    private final javax.net.ssl.X509TrustManager manager;

    public X509TrustManagerComIBMWrapper(javax.net.ssl.X509TrustManager manager) {
        this.manager = manager;
    }

    /**
     * @return the manager wrapped.
     */
    public Object unWrap() {
        return manager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            manager.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        try {
            manager.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
