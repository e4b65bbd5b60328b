/*
 * Adapts JSSE key and trust managers to a backend SSL engine and answers that engine's handshake
 * callbacks; the engine's parameters live in the base class this context extends. Construction
 * creates two session contexts, sets the protocol flags through applyProtocolMode and enables the
 * suite list chosen once at class load. initManagers then registers each key and trust manager
 * with the engine through addManager, unwrapping known wrapper types first. During a handshake
 * onSuiteChosen stores an auth type on the socket. The chain callbacks later read that auth type
 * and pass the converted chain to the trust managers in turn, returning true on the first that
 * does not throw.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Backend SSL context: holds the key and trust managers, the enabled suites
 * and protocols, and answers the engine's handshake callbacks.
 */
final class JsseSslContext extends com.ibm.sslite.SslParams {
    /**
     * Session context that both constructors create and set to mode 0, before the second one gets
     * mode 1.
     */
    SessionContext primaryContext;

    SessionContext secondaryContext;

    /**
     * Array as passed to initManagers, or null before that call; onUntrustedChain falls back to
     * the platform trust managers only when this and trustManagers are both null.
     */
    KeyManager[] keyManagers;

    /**
     * Trust managers that every chain callback searches in array order; null until initManagers
     * stores them.
     */
    TrustManager[] trustManagers;

    SecureRandom secureRandom;

    /**
     * Built on the first getDefault call and returned by every later call.
     */
    private static JsseSslContext defaultInstance;

    /**
     * Set once in the static initializer from the privileged property lookup; the constructors
     * copy it into each instance's debug flag.
     */
    private static boolean debugEnabled;

    /**
     * 0 means no client authentication, 1 wanted, 2 needed; both setters keep requestClientCert
     * true exactly when this is non-zero.
     */
    private byte clientAuthMode = 0;

    /**
     * Mode codes matched by applyProtocolMode: 0 sets sslV2Hello and sslV3, 20 only sslV2Hello, 30
     * only sslV3, 31 only tlsV1, and 10 all three.
     */
    private final int protocolsSsl = 0;

    private final int protocolSslV2 = 20;

    private final int protocolSslV3 = 30;

    private final int protocolTlsV1 = 31;

    private final int protocolsSslTls = 10;

    /**
     * Parallel to protocolNames: setEnabledProtocols maps the name at index j to the code at index
     * j, and two indexes share code 31.
     */
    private final int[] protocolCodes = {protocolsSsl, protocolSslV2, protocolSslV3, protocolTlsV1, protocolTlsV1, protocolsSslTls};

    /**
     * Names accepted by setEnabledProtocols; getSupportedProtocols hands out a copy of this array.
     */
    private final String[] protocolNames = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * Suite list made active when the property read in the static initializer compares below its
     * threshold.
     */
    static final String[] legacySuites = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")};

    /**
     * Suite list made active when that property compares at or above the threshold;
     * setEnabledCipherSuites accepts only names found in the active list.
     */
    static final String[] modernSuites = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")};

    /**
     * Chosen once at class load and shared by all instances; both constructors enable the whole
     * list.
     */
    private static String[] activeSuites;


    static {
        // Read the debug setting.
        String debug = (String) AccessController.doPrivileged(new DebugPropertyAction());
        // An absent property leaves debugEnabled false.
        if (debug != null) {
            debugEnabled = debug.equalsIgnoreCase(decode(""));
        }

        // Pick the suite list according to a system property.
        if (System.getProperty(decode("")).compareTo(decode("")) >= 0) {
            activeSuites = modernSuites;
        } else {
            activeSuites = legacySuites;
        }
    }


    /**
     * Same steps as JsseSslContext(int) with code 0, so the SSLv2 hello and SSLv3 flags are on and
     * TLSv1 is off.
     */
    JsseSslContext() {
        primaryContext = new SessionContext();
        primaryContext.setMode(0);
        secondaryContext = new SessionContext();
        secondaryContext.setMode(1);

        // propagate debug setting into backend engine.
        debug = JsseSslContext.debugEnabled;

        applyProtocolMode(protocolsSsl);

        // Initialize backend engine with static token strings.
        setEnabledCipherSuites(activeSuites);
    }


    /**
     * kind is one of the mode codes above; an unknown value reaches the default case and leaves
     * the three protocol flags unchanged.
     */
    JsseSslContext(int kind) {
        primaryContext = new SessionContext();
        primaryContext.setMode(0);
        secondaryContext = new SessionContext();
        secondaryContext.setMode(1);

        // propagate debug setting into backend engine.
        debug = JsseSslContext.debugEnabled;

        applyProtocolMode(kind);

        // Initialize backend engine with static token strings.
        setEnabledCipherSuites(activeSuites);
    }


    /**
     * Converts an engine chain into javax.security.cert certificates in chain order. The first
     * loop counts nodes and stops at a null next or at a node whose next is itself, so a
     * three-node chain gives count 3. The second loop walks again from the head and parses each
     * node's encoding. A parse failure discards the whole array and returns null, and a null chain
     * also returns null.
     */
    static final X509Certificate[] toX509Chain(com.ibm.sslite.CertChain certChain) {
        if (certChain != null) {
            int count = 1;
            com.ibm.sslite.CertChain first = certChain;
            com.ibm.sslite.CertChain next;

            // Turn certificate node into array for Java
            while ((next = first.next()) != null && first != next) {
                count++;
                first = next;
            }

            X509Certificate[] list = new X509Certificate[count];
            try {
                for (int i = 0; i < count; i++) {
                    list[i] = X509Certificate.getInstance(certChain.getEncoded());
                    certChain = certChain.next();
                }
            } catch (CertificateException e) {
                if (JsseSslContext.debugEnabled) {
                    e.printStackTrace();
                }
                list = null;
            }

            return list;
        } else {
            return null;
        }
    }


    /**
     * Same two walks as toX509Chain, but each node is parsed by a CertificateFactory into a
     * java.security.cert certificate, and a new factory is fetched on every iteration. Any
     * certificate exception again turns the whole result into null.
     */
    static final Certificate[] toCertificateChain(com.ibm.sslite.CertChain certChain) {
        if (certChain != null) {
            int count = 1;
            com.ibm.sslite.CertChain first = certChain;
            com.ibm.sslite.CertChain next;

            // Turn certificate node into array for Java
            while ((next = first.next()) != null && first != next) {
                count++;
                first = next;
            }

            java.security.cert.X509Certificate[] list = new java.security.cert.X509Certificate[count];
            try {
                for (int i = 0; i < count; i++) {
                    list[i] = (java.security.cert.X509Certificate) CertificateFactory
                            .getInstance(decode(""))
                            .generateCertificate(new ByteArrayInputStream(certChain.getEncoded()));
                    certChain = certChain.next();
                }
            } catch (java.security.cert.CertificateException e) {
                if (JsseSslContext.debugEnabled) {
                    e.printStackTrace();
                }
                list = null;
            }

            return list;
        } else {
            return null;
        }
    }


    /**
     * Synchronized, so concurrent first calls build one instance. Both factories use the platform
     * default algorithms, and the instance is cached only after initManagers returns. Any
     * exception becomes a RuntimeException that carries the cause's message; the cache stays null,
     * so the next call tries again.
     */
    static synchronized JsseSslContext getDefault() {
        if (JsseSslContext.defaultInstance != null) {
            return JsseSslContext.defaultInstance;
        }

        try {
            KeyManagerFactory kmf = null;

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With a null KeyStore the trust factory loads its provider's default trust material.
            tmf.init((KeyStore) null);
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(null, null);

            JsseSslContext sslContext = new JsseSslContext();
            // The null SecureRandom is what every ManagerAdapter built by this call receives.
            sslContext.initManagers(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            JsseSslContext.defaultInstance = sslContext;
        } catch (Exception e) {
            throw new RuntimeException(decode("") + e.getMessage());
        }

        return JsseSslContext.defaultInstance;
    }


    /**
     * Checks each non-null name against activeSuites and joins the accepted names, each followed
     * by one space, so {A, null, B} becomes "A B ". Null entries are skipped. The first unknown
     * name throws IllegalArgumentException carrying that name before the engine is called. An
     * engine SslException is also reported as IllegalArgumentException, but without the cause.
     */
    final void setEnabledCipherSuites(String suites[]) {
        StringBuffer activeNames = new StringBuffer();

        // loop through input strings & build active names string.
        for (int i = 0; i < suites.length; i++) {
            boolean tokenFound = false;
            if (suites[i] != null) {
                for (int j = 0; j < activeSuites.length; j++) {
                    if (suites[i].compareTo(activeSuites[j]) == 0) {
                        activeNames.append(suites[i]);
                        activeNames.append(" ");
                        tokenFound = true;
                        break;
                    }
                }

                // Throw exception if token not found.
                if (tokenFound == false) {
                    throw new IllegalArgumentException(suites[i]);
                }
            }
        }

        // Initialize the engine with the active names.
        try {
            enableSuites(activeNames.toString());
        } catch (com.ibm.sslite.SslException e) {
            throw new IllegalArgumentException();
        }
    }


    /**
     * Delegates to the engine's list and does not filter it through activeSuites.
     */
    final String[] getSupportedCipherSuites() {
        return supportedSuites();
    }


    final String[] getEnabledCipherSuites() {
        // The clone hands callers a separate array, so writes to it do not reach the base-class
        // suites array.
        return suites.clone();
    }


    final String[] getSupportedProtocols() {
        return protocolNames.clone();
    }


    /**
     * Rebuilds the names from the three protocol flags rather than from stored names. sslV2Hello
     * and sslV3 each add one entry and tlsV1 adds two. When sslV2Hello and sslV3 are both set, one
     * more entry is added, whether or not tlsV1 is set. Any exception prints a message and returns
     * null.
     */
    final synchronized String[] getEnabledProtocols() {
        String[] result = null;
        try {
            Vector list = new Vector();
            if (sslV2Hello) {
                list.add(decode(""));
            }
            if (sslV3) {
                list.add(decode(""));
            }
            if (tlsV1) {
                list.add(decode(""));
                list.add(decode(""));
                if (sslV2Hello && sslV3) {
                    list.add(decode(""));
                }
            } else if (sslV2Hello && sslV3) {
                list.add(decode(""));
            }

            if (JsseSslContext.debugEnabled) {
                System.out.println(decode("") + list.toString());
            }
            result = (String[]) list.toArray(new String[0]);
        } catch (Exception e) {
            System.out.println(decode(""));
        }
        return result;
    }


    /**
     * Works in two passes. The first pass checks every name and throws IllegalArgumentException on
     * a null entry or an unknown name before any flag changes. The second pass runs under the
     * instance lock, applies each name's code and ORs the flags together, so the result is the
     * union. For example, names with codes 20 and 31 leave sslV2Hello and tlsV1 set and sslV3
     * cleared.
     */
    final void setEnabledProtocols(String[] list) throws IllegalArgumentException {
        StringBuffer names = new StringBuffer();
        boolean tokenFound = false;

        // Check each name against the known names
        for (int i = 0; i < list.length; i++) {
            for (int j = 0; j < protocolNames.length; j++) {
                // The null test sits inside the inner loop, so a null entry throws on its first
                // comparison.
                if (list[i] == null) {
                    throw new IllegalArgumentException(decode(""));
                } else if (list[i].equals(protocolNames[j])) {
                    names.append(list[i]);
                    names.append(" ");
                    tokenFound = true;
                    break;
                }
            }
            if (tokenFound == false) {
                throw new IllegalArgumentException(list[i]);
            }
            // Cleared so that each following name needs its own match.
            tokenFound = false;
        }

        // Splits on the single spaces appended in the first pass, giving back the validated names
        // in order.
        StringTokenizer st = new StringTokenizer(names.toString());
        synchronized (this) {
            int kind = 0;
            boolean anySslV2Hello = false, anySslV3 = false, anyTlsV1 = false;
            while (st.hasMoreTokens()) {
                String name = st.nextToken();

                // Look up the code for the name
                for (int j = 0; j < protocolNames.length; j++) {
                    if (name.equals(protocolNames[j])) {
                        kind = protocolCodes[j];
                    }
                }

                // Setup protocols according to kind/token, keeping those of the names before it
                applyProtocolMode(kind);
                // applyProtocolMode overwrites all three flags for each name, so the union has to
                // be gathered in these locals and written back after the loop.
                anySslV2Hello |= sslV2Hello;
                anySslV3 |= sslV3;
                anyTlsV1 |= tlsV1;
            }
            sslV2Hello = anySslV2Hello;
            sslV3 = anySslV3;
            tlsV1 = anyTlsV1;
        }
    }


    /**
     * Shares clientAuthMode with setWantClientAuth, so true replaces a wanted setting with needed.
     * false clears whichever mode was set and stops the client certificate request.
     */
    public void setNeedClientAuth(boolean flag) {
        if (flag == true) {
            this.clientAuthMode = 2;
        } else {
            this.clientAuthMode = 0;
        }

        if (this.clientAuthMode != 0) {
            requestClientCert = true;
        } else {
            requestClientCert = false;
        }
    }


    public boolean getNeedClientAuth() {
        return this.clientAuthMode == 2;
    }


    /**
     * Mirror of setNeedClientAuth with mode 1; calling setNeedClientAuth(false) afterwards also
     * clears this mode.
     */
    public void setWantClientAuth(boolean flag) {
        if (flag == true) {
            this.clientAuthMode = 1;
        } else {
            this.clientAuthMode = 0;
        }

        if (this.clientAuthMode == 0) {
            requestClientCert = false;
        } else {
            requestClientCert = true;
        }
    }


    public boolean getWantClientAuth() {
        return this.clientAuthMode == 1;
    }


    /**
     * Stores both arrays, then registers each element with the engine in array order, key managers
     * first; null arrays and null elements are skipped. Engine-backed implementations register
     * their engineManager directly. A javax wrapper is unwrapped once, and a second time when it
     * holds a com.ibm wrapper, to look for an engine manager. Other X509 managers are registered
     * through a ManagerAdapter. Any other type throws KeyManagementException; elements before it
     * are already registered and the arrays are already stored.
     */
    final void initManagers(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom)
            throws KeyManagementException {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;

        // add key managers to the engine
        int i = 0;
        while (keyManagers != null && i < keyManagers.length) {
            if (keyManagers[i] != null) {
                if (keyManagers[i] instanceof KeyManagerImpl) {
                    addManager(((KeyManagerImpl) keyManagers[i]).engineManager);
                } else if (keyManagers[i] instanceof X509KeyManagerJavaxWrapper) {
                    Object obj = ((X509KeyManagerJavaxWrapper) keyManagers[i]).unWrap();
                    if (obj instanceof X509KeyManagerComIBMWrapper) {
                        obj = ((X509KeyManagerComIBMWrapper) obj).unWrap();
                        if (obj instanceof KeyManagerImpl) {
                            addManager(((KeyManagerImpl) obj).engineManager);
                        } else {
                            // The adapter wraps the outer object keyManagers[i], not the value
                            // that unWrap returned.
                            addManager(new ManagerAdapter((X509KeyManager) keyManagers[i], null, secureRandom));
                        }
                    } else if (obj instanceof com.ibm.net.ssl.X509KeyManager) {
                        addManager(new ManagerAdapter((X509KeyManager) keyManagers[i], null, secureRandom));
                    } else {
                        throw new KeyManagementException();
                    }
                } else if (keyManagers[i] instanceof X509KeyManager) {
                    addManager(new ManagerAdapter((X509KeyManager) keyManagers[i], null, secureRandom));
                } else {
                    throw new KeyManagementException();
                }
            }
            i++;
        }

        // add trust managers to the engine
        i = 0;
        // Same unwrapping order as the key managers, with the trust manager passed as the
        // adapter's second argument and null as its first.
        while (trustManagers != null && i < trustManagers.length) {
            if (trustManagers[i] != null) {
                if (trustManagers[i] instanceof TrustManagerImpl) {
                    addManager(((TrustManagerImpl) trustManagers[i]).engineManager);
                } else if (trustManagers[i] instanceof X509TrustManagerJavaxWrapper) {
                    Object obj = ((X509TrustManagerJavaxWrapper) trustManagers[i]).unWrap();
                    if (obj instanceof X509TrustManagerComIBMWrapper) {
                        obj = ((X509TrustManagerComIBMWrapper) obj).unWrap();
                        if (obj instanceof TrustManagerImpl) {
                            addManager(((TrustManagerImpl) obj).engineManager);
                        } else {
                            addManager(new ManagerAdapter(null, (X509TrustManager) trustManagers[i], secureRandom));
                        }
                    } else if (obj instanceof com.ibm.net.ssl.X509TrustManager) {
                        addManager(new ManagerAdapter(null, (X509TrustManager) trustManagers[i], secureRandom));
                    } else {
                        throw new KeyManagementException();
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    addManager(new ManagerAdapter(null, (X509TrustManager) trustManagers[i], secureRandom));
                } else {
                    throw new KeyManagementException();
                }
            }
            i++;
        }
    }


    /**
     * Called once the suite is known. The auth type is derived from the suite name and stored on
     * the socket, where the later chain callbacks read it. In client mode the base-class
     * clientSide flag is set, and nothing here clears it. The socket's sessionCreation flag
     * becomes the result.
     */
    protected boolean onSuiteChosen(Object socket, com.ibm.sslite.SessionState session) {
        if (debug) {
            System.out.println(decode("") + socket + "");
        }

        // map cipher code to a auth type, kept on the socket for its own certificate callbacks
        ((IbmSslSocket) socket).authType = mapCipherSuite(session.getCipherSuite());

        if (((IbmSslSocket) socket).clientMode) {
            // Client side
            clientSide = true;
        }

        return ((IbmSslSocket) socket).sessionCreation;
    }


    protected boolean onHandshakeCompleted(Object socket, com.ibm.sslite.SessionState session, byte[] data) {
        if (debug) {
            System.out.println(decode("") + socket + "");
        }

        // The socket alone decides the result.
        return ((IbmSslSocket) socket).onHandshakeCompleted(session);
    }


    /**
     * Returns true as soon as one manager accepts the converted chain with the socket's auth type.
     * Client mode uses checkServerTrusted and server mode uses checkClientTrusted. A rejection is
     * caught and the next manager is tried, so false means none accepted. The platform default
     * managers are loaded only when initManagers left both arrays null, and failing to load them
     * returns false.
     */
    protected boolean onUntrustedChain(Object socket, com.ibm.sslite.CertChain certChain) {
        if (debug) {
            System.out.println(decode("") + socket + "");
        }
        String authType = ((IbmSslSocket) socket).authType;

        TrustManager[] managers = trustManagers;

        // Without any managers the chain is checked by the platform's default trust managers
        if (keyManagers == null && trustManagers == null) {
            try {
                managers = platformTrustManagers();
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        java.security.cert.X509Certificate[] chain = toJavaCertificates(certChain);

        // Call JSSE for certificate trust anchor lookup
        if (((IbmSslSocket) socket).clientMode) {
            // Client side
            for (int i = 0; managers != null && i < managers.length; i++) {
                // TrustManagerImpl is tested first, so an instance of it takes this branch even if
                // it also implements X509TrustManager.
                if (managers[i] instanceof TrustManagerImpl) {
                    try {
                        ((TrustManagerImpl) managers[i]).checkServerTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                } else if (managers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) managers[i]).checkServerTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                }
            }
            return false;
        } else {
            // Server side
            for (int i = 0; managers != null && i < managers.length; i++) {
                if (managers[i] instanceof TrustManagerImpl) {
                    try {
                        ((TrustManagerImpl) managers[i]).checkClientTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                } else if (managers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) managers[i]).checkClientTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                }
            }
            return false;
        }
    }


    /**
     * Builds a new factory on every call and initializes it with a null KeyStore, so the provider
     * supplies its default trust material.
     */
    private static TrustManager[] platformTrustManagers() throws java.security.GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return tmf.getTrustManagers();
    }


    /**
     * Called when the peer sent no certificate chain.
     */
    protected boolean onNoPeerChain(Object socket) {
        if (debug) {
            System.out.println(decode("") + socket + "");
        }
        // In client mode each X509 trust manager is asked to accept a null chain, and the first to
        // accept returns true. On the server side the result is true only when client auth is
        // wanted (mode 1), so both needed auth and mode 0 return false.
        String authType = ((IbmSslSocket) socket).authType;

        if (((IbmSslSocket) socket).clientMode) {
            // Client side
            if (debug) {
                System.out.println(decode(""));
            }
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(null, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                }
            }
        } else if (clientAuthMode == 1) {
            // Server side, client auth is only wanted
            return true;
        }
        return false;
    }


    protected boolean onTrustedChain(Object socket, com.ibm.sslite.CertChain certChain) {
        if (debug) {
            System.out.println(decode("") + socket + "");
        }
        String authType = ((IbmSslSocket) socket).authType;


        // Converts the chain first because every manager below is passed the same array.
        java.security.cert.X509Certificate[] chain = toJavaCertificates(certChain);

        // Call JSSE for complete certificate chain validation
        if (((IbmSslSocket) socket).clientMode) {
            // Client side
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof TrustManagerImpl) {
                    try {
                        ((TrustManagerImpl) trustManagers[i]).checkServerTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                }
            }
            return false;
        } else {
            // Server side: the chain is verified with the trust managers whether client auth is wanted or needed
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof TrustManagerImpl) {
                    try {
                        ((TrustManagerImpl) trustManagers[i]).checkClientTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                }
            }
            return false;
        }
    }


    protected boolean onChainFailed(Object socket, com.ibm.sslite.CertChain certChain, com.ibm.sslite.CertChain otherChain,
            com.ibm.sslite.SslException error) {
        if (debug) {
            System.out.println(decode("") + socket + "");
        }
        String authType = ((IbmSslSocket) socket).authType;

        // A later chance for the trust managers after the engine reports a failure: the same
        // search as onTrustedChain over certChain, without reading otherChain or error.
        java.security.cert.X509Certificate[] chain = toJavaCertificates(certChain);

        // Call JSSE for certificate trust anchor lookup
        if (((IbmSslSocket) socket).clientMode) {
            // Client side
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof TrustManagerImpl) {
                    try {
                        ((TrustManagerImpl) trustManagers[i]).checkServerTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                }
            }
            return false;
        } else {
            // Server side
            for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof TrustManagerImpl) {
                    try {
                        ((TrustManagerImpl) trustManagers[i]).checkClientTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                    }
                }
            }
            return false;
        }
    }


    /**
     * Instance version of the chain conversion that reuses one CertificateFactory for all nodes.
     * Unlike the static helpers it catches every exception and still returns the array, so slots
     * from the failing node onward stay null. A null chain gives null.
     */
    private java.security.cert.X509Certificate[] toJavaCertificates(com.ibm.sslite.CertChain certChain) {
        int count;
        java.security.cert.X509Certificate[] list = null;

        if (certChain != null) {
            count = 1;
            com.ibm.sslite.CertChain first = certChain;
            com.ibm.sslite.CertChain next;

            // Turn certificate node into array for Java
            while ((next = first.next()) != null && first != next) {
                count++;
                first = next;
            }
            list = new java.security.cert.X509Certificate[count];

            try {
                java.security.cert.CertificateFactory cf = CertificateFactory.getInstance(decode(""));
                for (int i = 0; i < count; i++) {
                    list[i] = (java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
                            certChain.getEncoded()));
                    certChain = certChain.next();
                }
            } catch (java.lang.Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }

        }

        return list;
    }


    /**
     * Maps cipher suite name to the auth type.
     */
    private String mapCipherSuite(String cipher) {
        // Tests four substrings against the suite name in order and returns the value paired with
        // the first match, so a name containing two of them gets the earlier branch's value. Any
        // other name is logged when debug is on and gets the fifth value.
        String authType;

        if (cipher.indexOf(decode("")) != -1) {
            authType = decode("");
        } else if (cipher.indexOf(decode("")) != -1) {
            authType = decode("");
        } else if (cipher.indexOf(decode("")) != -1) {
            authType = decode("");
        } else if (cipher.indexOf(decode("")) != -1) {
            authType = decode("");
        } else {
            if (debug) {
                System.out.println(decode("") + cipher);
            }

            authType = decode("");
        }

        return authType;
    }


    /**
     * For a known code this overwrites all three flags and drops any earlier ones; an unknown code
     * changes nothing. A caller that wants a union has to collect it, as setEnabledProtocols does.
     */
    private void applyProtocolMode(int kind) {
        switch (kind) {
            case protocolsSsl:
                sslV2Hello = true;
                sslV3 = true;
                tlsV1 = false;
                break;
            case protocolSslV2:
                sslV2Hello = true;
                sslV3 = false;
                tlsV1 = false;
                break;
            case protocolSslV3:
                sslV2Hello = false;
                sslV3 = true;
                tlsV1 = false;
                break;
            case protocolTlsV1:
                sslV2Hello = false;
                sslV3 = false;
                tlsV1 = true;
                break;
            case protocolsSslTls:
                sslV2Hello = true;
                sslV3 = true;
                tlsV1 = true;
                break;
            default:
                break;
        }
    }


    // XORs each character with a five-value key, cycling by position.
    private static String decode(String input) {
        // Character position, which also selects the mask: position p uses mask p mod 5, so
        // positions 0 and 5 share the first mask.
        int key = 0;
        int KEY0 = 0x6a;
        int KEY1 = 0x59;
        int KEY2 = 0x71;
        int KEY3 = 0x08;
        int KEY4 = 0x10;

        char[] data = input.toCharArray();
        int count = data.length;

        do {
            int mask;
            switch (key % 5) {
                case 0:
                    mask = KEY0;
                    break;
                case 1:
                    mask = KEY1;
                    break;
                case 2:
                    mask = KEY2;
                    break;
                case 3:
                    mask = KEY3;
                    break;
                default:
                    mask = KEY4;
                    break;
            }
            // Works on the array that toCharArray returned, so the input string is left unchanged;
            // running the result through again restores it, because XOR with the same mask
            // cancels.
            data[key] = (char) (data[key] ^ mask);
            key++;
        } while (key < count);

        return new String(data);
    }

}
