/*
 * Adapts a javax.net.ssl key manager to the older single-key-type interface: each call is
 * forwarded, with the choose methods supplying the arguments the javax form adds.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A {@link X509KeyManager} over a javax.net.ssl key manager.
 */
public final class X509KeyManagerComIBMWrapper implements X509KeyManager {
    private final javax.net.ssl.X509KeyManager manager;

    public X509KeyManagerComIBMWrapper(javax.net.ssl.X509KeyManager manager) {
        this.manager = manager;
    }

    /**
     * @return the manager wrapped.
     */
    public Object unWrap() {
        // Answers the very object given to the constructor.
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The one key type becomes an array of one, and no socket is known here, so null is
        // passed.
        return manager.chooseClientAlias(new String[] {keyType}, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        // Null socket again; the javax manager chooses from the type and issuers alone.
        return manager.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
