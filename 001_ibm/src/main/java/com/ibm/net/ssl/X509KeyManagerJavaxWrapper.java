/*
 * Adapts a key manager of the older interface to javax.net.ssl: most calls forward directly, and
 * the client choice is tried one key type at a time; the socket argument is never passed on.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl key manager over a {@link X509KeyManager}.
 */
public final class X509KeyManagerJavaxWrapper implements javax.net.ssl.X509KeyManager {
    private final X509KeyManager manager;

    public X509KeyManagerJavaxWrapper(X509KeyManager manager) {
        this.manager = manager;
    }

    /**
     * @return the manager wrapped.
     */
    public Object unWrap() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Tries the types in order and answers the first non-null alias: for {RSA, DSA} with only
        // a DSA key, the RSA try gives null and the DSA try gives the alias. A null or empty types
        // array answers null.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = manager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return manager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
