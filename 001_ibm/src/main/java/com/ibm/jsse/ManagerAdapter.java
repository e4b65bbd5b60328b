/*
 * Joins an optional key manager and an optional trust manager into one object that is both,
 * forwarding each call to the side it belongs to. With the key side null, every alias, chain and
 * key query answers null; with the trust side null, every chain check throws and the accepted
 * issuers are none.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The engine's form of another provider's managers: a key manager, a trust manager, or both, in
 * one object. A side that is missing holds no keys and trusts nothing.
 */
final class ManagerAdapter implements X509KeyManager, X509TrustManager {
    /**
     * May be null; each key method tests it on every call, and the null answers then mean no
     * alias, chain or key.
     */
    private final X509KeyManager keyManager;

    private final X509TrustManager trustManager;

    /**
     * @param random not used: SunJSSE under the engine seeds its own
     */
    ManagerAdapter(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random) {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // The same null test guards each key method below.
        return keyManager == null ? null : keyManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return keyManager == null ? null : keyManager.chooseClientAlias(keyTypes, issuers, socket);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager == null ? null : keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keyManager == null ? null : keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager == null ? null : keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager == null ? null : keyManager.getPrivateKey(alias);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throwing instead of returning means a missing trust manager rejects every client chain
        // and never accepts one.
        if (trustManager == null) {
            throw new CertificateException("no trust manager");
        }
        trustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustManager == null) {
            throw new CertificateException("no trust manager");
        }
        trustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, not null, lets callers that gather the issuers of several managers, as
        // SslConnection.trusted does, add nothing without a null check.
        return trustManager == null ? new X509Certificate[0] : trustManager.getAcceptedIssuers();
    }
}
