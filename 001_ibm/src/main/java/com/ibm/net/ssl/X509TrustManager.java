package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Trust manager of the interfaces before javax.net.ssl: judges a peer's chain.
 */
public interface X509TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
