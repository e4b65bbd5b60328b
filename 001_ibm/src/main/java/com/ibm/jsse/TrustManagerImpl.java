package com.ibm.jsse;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager over the certificates of a key store: judges a peer's chain against them. SunJSSE's
 * PKIX trust manager over the same store does the judging, and is the form handed to the engine.
 */
final class TrustManagerImpl implements X509TrustManager {
    final X509TrustManager engineManager;

    TrustManagerImpl(KeyStore trusted) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        factory.init(trusted);
        engineManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        engineManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        engineManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return engineManager.getAcceptedIssuers();
    }
}
