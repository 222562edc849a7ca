/*
 * Runs the provider's client SSLSocket against one echo server from TestSupport, which answers
 * each line with "echo " before it. The server is started once for the class and shared by every
 * test. connect() pins one protocol and one cipher suite on a fresh socket, so each case
 * negotiates exactly what it names. Results are checked by reading back the session's protocol and
 * suite, and shutdown by the shared cleanCloses counter. handshakeFailuresAreReported narrows the
 * server's suites and restores them in a finally block, so later tests see the full list again.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Our client socket against the JDK's server. */
class ClientSocketTest {
    /**
     * Opened in start and closed in stop; since every test uses it, a test that changes its
     * settings must put them back.
     */
    private static SSLServerSocket server;

    @BeforeAll
    static void start() throws Exception {
        server = TestSupport.jdkEchoServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Nothing has been sent yet, so the single protocol and suite set here are all the client will
     * offer when the handshake runs.
     */
    private SSLSocket connect(String protocol, String suite) throws Exception {
        SSLSocket s = (SSLSocket) TestSupport.ourContext().getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        s.setEnabledProtocols(new String[] {protocol});
        s.setEnabledCipherSuites(new String[] {suite});
        return s;
    }

    @Test
    void providerHandsOutContextsFactoriesAndEngines() throws Exception {
        // Each name gets a fresh context: before init the socket factory must throw
        // IllegalStateException; after init with trust managers only, the server factory, an
        // engine and both session contexts must still be handed out.
        for (String name : new String[] {"TLS", "TLSv1", "TLSv1.1", "TLSv1.2", "SSL", "SSLv3"}) {
            SSLContext ctx = SSLContext.getInstance(name, TestSupport.PROVIDER);
            assertThrows(IllegalStateException.class, ctx::getSocketFactory);
            ctx.init(null, TestSupport.trustKeys(TestSupport.KEYS), null);
            assertNotNull(ctx.getServerSocketFactory());
            SSLEngine engine = ctx.createSSLEngine("127.0.0.1", 443);
            assertEquals(443, engine.getPeerPort());
            assertNotNull(ctx.getClientSessionContext());
            assertNotNull(ctx.getServerSessionContext());
        }
    }

    @Test
    void gcmSuitesAreNotOffered() throws Exception {
        // The supported list must include a CBC SHA256 suite, yet no name containing _GCM_.
        String[] supported = TestSupport.ourContext().getSocketFactory().getSupportedCipherSuites();
        assertTrue(Arrays.asList(supported).contains("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"));
        assertFalse(Arrays.stream(supported).anyMatch(s -> s.contains("_GCM_")));
    }

    @Test
    void handshakesCarryDataAndCloseCleanly() throws Exception {
        // Each row is a protocol and the one suite to force, covering RSA, DHE and ECDHE key
        // exchange with RSA and ECDSA certificates across TLS 1.0, 1.1 and 1.2.
        String[][] cases = {
            {"TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA256"},
            {"TLSv1.2", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256"},
            {"TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"},
            {"TLSv1.2", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384"},
            {"TLSv1.1", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"},
            {"TLSv1", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"},
        };
        for (String[] c : cases) {
            // Snapshot of the counter before this connection, so its own close can be told apart
            // from earlier ones.
            int closes = TestSupport.cleanCloses.get();
            try (SSLSocket s = connect(c[0], c[1])) {
                assertEquals("echo hello", TestSupport.roundTrip(s, "hello"));
                // readNBytes ends with a read of length 0, which leaves the buffered bytes alone
                s.setSoTimeout(5000);
                s.getOutputStream().write("zero\n".getBytes());
                // Reading 4 then 5 bytes splits the 10-byte reply "echo zero\n" over two reads;
                // the newline stays unread when the socket closes.
                assertEquals("echo", new String(s.getInputStream().readNBytes(4)));
                assertEquals(" zero", new String(s.getInputStream().readNBytes(5)));
                assertEquals(c[0], s.getSession().getProtocol());
                assertEquals(c[1], s.getSession().getCipherSuite());
            }
            // Polls up to 100 times at 20 ms, about two seconds, because the count rises on the
            // server's side after the try block has closed the socket.
            for (int i = 0; i < 100 && TestSupport.cleanCloses.get() == closes; i++) {
                Thread.sleep(20);
            }
            // Exactly one more clean close, so closing the client must have sent close_notify.
            assertEquals(closes + 1, TestSupport.cleanCloses.get(), "close_notify for " + c[1]);
        }
    }

    @Test
    void layeredSocketRunsOverAConnectedSocket() throws Exception {
        // A plain TCP connection made first; the SSL socket is layered over it with autoClose
        // true.
        Socket plain = new Socket("127.0.0.1", server.getLocalPort());
        SSLSocket s = (SSLSocket) TestSupport.ourContext().getSocketFactory()
                .createSocket(plain, "127.0.0.1", server.getLocalPort(), true);
        assertEquals("echo layered", TestSupport.roundTrip(s, "layered"));
        s.close();
        // With autoClose true, closing the SSL socket closes the plain one too, and the closed SSL
        // socket must refuse to hand out a stream.
        assertTrue(plain.isClosed());
        assertThrows(SocketException.class, s::getOutputStream);
    }

    @Test
    void handshakeFailuresAreReported() throws Exception {
        // The server accepts only an ECDHE suite while the client offers only an anonymous DH
        // suite, so there is no suite in common.
        server.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"});
        try {
            SSLSocket noCommonSuite = connect("TLSv1.2", "TLS_DH_anon_WITH_AES_128_CBC_SHA");
            assertThrows(SSLHandshakeException.class, noCommonSuite::startHandshake);
        } finally {
            // Runs even when the assertion fails, since the next tests reuse this server.
            server.setEnabledCipherSuites(server.getSupportedCipherSuites());
        }
        // Throws for every chain, so the client rejects the server's certificate whatever it is.
        X509TrustManager refuseAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("untrusted");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("untrusted");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLSocket untrusting = (SSLSocket) TestSupport.ourContext(refuseAll)
                .getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        assertThrows(SSLHandshakeException.class, untrusting::startHandshake);
        // After the failed handshake, a write on the same socket must throw instead of sending
        // data.
        assertThrows(SSLException.class, () -> untrusting.getOutputStream().write(1));
    }
}
