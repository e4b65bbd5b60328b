/*
 * Builds SunJSSE's SunX509 key manager over a key store and password once, in the constructor,
 * then forwards each X509KeyManager call to it unchanged, so alias choice, chains and keys are all
 * SunJSSE's answers.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Key manager over a key store: chooses this side's certificate chain and private key. SunJSSE's
 * key manager over the same store does the choosing, and is the form handed to the engine.
 */
final class KeyManagerImpl implements X509KeyManager {
    final X509KeyManager engineManager;

    KeyManagerImpl(KeyStore keyStore, char[] password) throws GeneralSecurityException {
        // The provider is named, so construction throws a GeneralSecurityException when SunJSSE is
        // not installed rather than using another provider's SunX509.
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        // The one password is used to recover every key entry of the store.
        factory.init(keyStore, password);
        // Only the first manager the factory answers is kept.
        engineManager = (X509KeyManager) factory.getKeyManagers()[0];
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return engineManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return engineManager.chooseClientAlias(keyTypes, issuers, socket);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return engineManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return engineManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return engineManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return engineManager.getPrivateKey(alias);
    }
}
