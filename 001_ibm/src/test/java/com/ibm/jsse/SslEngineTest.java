/*
 * Drives the engine directly over loopback sockets: handshake() builds a client engine on the
 * calling thread and a server engine on a second thread. Each side uses a Context that records in
 * calls every callback it reaches, and the tests compare those records and any handshake
 * exceptions.
 */
package com.ibm.jsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.sslite.CertChain;
import com.ibm.sslite.SessionState;
import com.ibm.sslite.SslEngine;
import com.ibm.sslite.SslException;
import com.ibm.sslite.SslParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The engine driven directly, each side with a context that notes the callbacks it reaches.
 */
public class SslEngineTest {
    /**
     * Both sides enable only this suite, so a successful handshake always reports it in the suite
     * callback.
     */
    private static final String SUITE = "TLS_RSA_WITH_AES_128_CBC_SHA";

    private static final char[] PASSWORD = "password".toCharArray();

    /**
     * Holds the settings of one side and records its callbacks in call order; newSessions and
     * strangers set what onSuiteChosen and onUntrustedChain answer.
     */
    static class Context extends SslParams {
        final Vector calls = new Vector();

        boolean newSessions = true;

        boolean strangers = true;

        /**
         * The protocol string turns on at most one of sslV3 and tlsV1, and sslV2Hello stays false.
         * keys and trusted name PKCS12 resources, and a null for either leaves that side without
         * its own key or without trusted certificates.
         */
        Context(String protocol, String keys, String trusted) throws Exception {
            sslV3 = protocol.equals("SSLv3");
            tlsV1 = protocol.equals("TLSv1");
            enableSuites(SUITE);
            if (keys != null) {
                addManager(new KeyManagerImpl(load(keys), PASSWORD).engineManager);
            }
            if (trusted != null) {
                addManager(new ManagerAdapter(null, new TrustManagerImpl(load(trusted)).engineManager, null));
            }
        }

        /**
         * Every store is read from the root of the test class path with the same password that
         * KeyManagerImpl is given.
         */
        private static KeyStore load(String name) throws Exception {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = SslEngineTest.class.getResourceAsStream("/" + name)) {
                store.load(in, PASSWORD);
            }
            return store;
        }

        protected boolean onSuiteChosen(Object socket, SessionState state) {
            calls.add("suite " + state.getCipherSuite());
            return newSessions;
        }

        protected boolean onHandshakeCompleted(Object socket, SessionState state, byte[] data) {
            calls.add("completed " + state.protocol);
            return true;
        }

        protected boolean onNoPeerChain(Object socket) {
            calls.add("no chain");
            return true;
        }

        protected boolean onTrustedChain(Object socket, CertChain chain) {
            calls.add("trusted");
            return true;
        }

        protected boolean onUntrustedChain(Object socket, CertChain chain) {
            calls.add("untrusted");
            return strangers;
        }

        protected boolean onChainFailed(Object socket, CertChain chain, CertChain failed, SslException error) {
            calls.add("failed check, alert " + error.alert);
            return true;
        }
    }

    /**
     * Handshakes the two contexts over a new pair of connected sockets.
     *
     * @return the client's and the server's engine, or the exception each failed with
     */
    private static Object[] handshake(Context client, final Context server) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 lets the client's connect finish before
        // accept is called on the same thread.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket clientSocket = new Socket(listener.getInetAddress(), listener.getLocalPort());
            final Socket serverSocket = listener.accept();
            // Both engine constructors block until the handshake ends, each waiting on the other,
            // so the server side must run on its own thread.
            FutureTask serverSide = new FutureTask(new Callable() {
                public Object call() {
                    return engine(serverSocket, server, true);
                }
            });
            new Thread(serverSide).start();
            // The client handshake runs here; get then waits at most 20 seconds for the server and
            // throws TimeoutException if it has not finished.
            return new Object[] {engine(clientSocket, client, false), serverSide.get(20, TimeUnit.SECONDS)};
        }
    }

    private static Object engine(Socket socket, Context context, boolean serverMode) {
        try {
            // The socket itself is the correlator, and false means closing the engine also closes
            // the plain socket.
            return new SslEngine(socket, false, context, serverMode, socket);
        } catch (IOException e) {
            // The failure is returned as a value, so one side's failure does not hide the other
            // side's result.
            return e;
        }
    }

    private static String read(SslEngine engine, int count) throws IOException {
        byte[] data = new byte[count];
        for (int n = 0; n < count;) {
            // read may return fewer bytes than asked for, so the loop keeps reading at offset n
            // until count bytes have arrived.
            n += engine.getInputStream().read(data, n, count - n);
        }
        return new String(data);
    }

    /**
     * The cast fails unless the side ended with an SslException, and both its reason and its alert
     * code must match.
     */
    private static void assertFailed(Object end, int reason, int alert) {
        SslException e = (SslException) end;
        assertEquals(reason, e.reason);
        assertEquals(alert, e.alert);
    }

    @Test
    public void handshakesOverSsl3AndTls1AndCarriesDataBothWays() throws Exception {
        String[] protocols = {"SSLv3", "TLSv1"};
        for (int k = 0; k < protocols.length; k++) {
            Context client = new Context(protocols[k], null, "trust.p12");
            Context server = new Context(protocols[k], "server.p12", null);
            Object[] ends = handshake(client, server);
            SslEngine clientEnd = (SslEngine) ends[0];
            SslEngine serverEnd = (SslEngine) ends[1];
            // Only the client judges a chain because the server does not request one, so the
            // server's record has no chain entry.
            assertEquals(Arrays.asList("suite " + SUITE, "trusted", "completed " + protocols[k]), client.calls);
            assertEquals(Arrays.asList("suite " + SUITE, "completed " + protocols[k]), server.calls);

            clientEnd.getOutputStream().write("ping".getBytes());
            assertEquals("ping", read(serverEnd, 4));
            serverEnd.getOutputStream().write("pong".getBytes());
            assertEquals("pong", read(clientEnd, 4));
            clientEnd.close();
            // After the client sends close_notify, the server's stream reports end of data with
            // -1.
            assertEquals(-1, serverEnd.getInputStream().read());
            serverEnd.close();
        }
    }

    @Test
    public void peerWithNoChainIsLeftToTheContext() throws Exception {
        Context client = new Context("TLSv1", null, "trust.p12");
        Context server = new Context("TLSv1", "server.p12", null);
        server.requestClientCert = true;
        Object[] ends = handshake(client, server);
        // The client has no key manager, so it sends no chain; the server's onNoPeerChain returns
        // true and the handshake completes.
        assertEquals(Arrays.asList("suite " + SUITE, "no chain", "completed TLSv1"), server.calls);
        ((SslEngine) ends[0]).close();
    }

    @Test
    public void untrustedChainRefusedWithFatalAlertOnBothSides() throws Exception {
        Context client = new Context("TLSv1", null, null);
        client.strangers = false;
        Object[] ends = handshake(client, new Context("TLSv1", "server.p12", null));
        // The client trusts no certificate, so the server's chain is untrusted, and strangers set
        // to false refuses it before any completed entry.
        assertEquals(Arrays.asList("suite " + SUITE, "untrusted"), client.calls);
        assertFailed(ends[0], SslException.REASON_ALERT_SENT, SslException.ALERT_UNKNOWN_CA);
        assertFailed(ends[1], SslException.REASON_ALERT_RECEIVED, SslException.ALERT_UNKNOWN_CA);
    }

    @Test
    public void chainFailingTheEngineCheckGoesToTheErrorCallback() throws Exception {
        Context client = new Context("TLSv1", null, "trust.p12");
        Object[] ends = handshake(client, new Context("TLSv1", "expired.p12", null));
        // The expired server certificate fails the engine's check, so onChainFailed is called
        // instead of onTrustedChain. It returns true, so the handshake still completes.
        assertEquals(Arrays.asList("suite " + SUITE, "failed check, alert 45", "completed TLSv1"), client.calls);
        ((SslEngine) ends[0]).close();
    }

    @Test
    public void refusedNewSessionFailsTheHandshake() throws Exception {
        Context server = new Context("TLSv1", "server.p12", null);
        // onSuiteChosen now returns false, so the server stops right after choosing the suite and
        // sends the fatal alert.
        server.newSessions = false;
        Object[] ends = handshake(new Context("TLSv1", null, "trust.p12"), server);
        assertEquals(Arrays.asList("suite " + SUITE), server.calls);
        assertFailed(ends[1], SslException.REASON_ALERT_SENT, SslException.ALERT_HANDSHAKE_FAILURE);
        assertFailed(ends[0], SslException.REASON_ALERT_RECEIVED, SslException.ALERT_HANDSHAKE_FAILURE);
    }

    @Test
    public void unconnectedSocketConnectsItsPlainSocket() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The cast picks the constructor overload that takes a context; built with none, the
            // socket still connects and reports the listener's port.
            IbmSslSocket socket = new IbmSslSocket((JsseSslContext) null);
            socket.connect(listener.getLocalSocketAddress());
            assertEquals(listener.getLocalPort(), socket.getPort());
            socket.close();
        }
    }

    @Test
    public void contextRefusesSuiteTheEngineCannotNegotiate() throws Exception {
        try {
            // The constructor already enabled SUITE; this name is not among supportedSuites(), so
            // enableSuites throws.
            new Context("TLSv1", null, null).enableSuites("NO_SUCH_SUITE");
            fail();
        } catch (SslException expected) {
        }
    }
}
