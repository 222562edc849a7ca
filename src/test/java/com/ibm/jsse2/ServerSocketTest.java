/*
 * Tests the provider's SSLServerSocket with the provider's own client and with a client from the
 * JDK's context. It also tests the provider's client against JDK server sockets that ask for
 * client certificates. ourServer binds a server socket to loopback with only the two anonymous
 * suites enabled and can hand it to TestSupport.echo, which answers each line with "echo " before
 * it. client opens a connected socket limited to one suite. awaitCount bridges the test thread to
 * counters that handshake listeners raise on other threads.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/** Our server socket, resumption, renegotiation, listeners, client auth. */
class ServerSocketTest {
    /**
     * Key exchange with no server certificate; EngineTest reuses these names and ANONYMOUS.
     */
    static final String DH_ANON = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
    static final String ECDH_ANON = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";

    /* the caller's trust manager: accepts an anonymous server (no chain) */
    static final X509TrustManager ANONYMOUS = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * Port 0 lets the system pick a free port, read back through getLocalPort; backlog 10, bound
     * to loopback only.
     */
    static SSLServerSocket ourServer(SSLContext ctx, boolean echo) throws Exception {
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        ss.setEnabledCipherSuites(new String[] {DH_ANON, ECDH_ANON});
        // With echo false the test can change settings or accept connections itself before
        // anything is served.
        if (echo) {
            TestSupport.echo(ss);
        }
        return ss;
    }

    static SSLSocket client(SSLContext ctx, SSLServerSocket ss, String suite) throws Exception {
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort());
        s.setEnabledCipherSuites(new String[] {suite});
        // Only sockets not made by the provider, such as the JDK's, get endpoint identification.
        if (!(s instanceof SSLSocketImpl)) {
            // the JDK's client resumes a session without extended master secret only with endpoint identification
            SSLParameters params = s.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(params);
        }
        return s;
    }

    /* waits a bounded time for a count that listener threads raise */
    static void awaitCount(AtomicInteger count, int expected) throws Exception {
        // Up to 100 polls of 20 ms, about two seconds; assertEquals also fails if the count went
        // past expected.
        for (int i = 0; i < 100 && count.get() < expected; i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, count.get());
    }

    @Test
    void ourClientAndTheJdksClientTalkToOurServer() throws Exception {
        SSLContext ours = TestSupport.ourContext(ANONYMOUS);
        try (SSLServerSocket ss = ourServer(ours, true)) {
            // Both clients and both suites on one server socket, each expected to negotiate
            // TLSv1.2.
            for (SSLContext ctx : new SSLContext[] {ours, TestSupport.jdkContext()}) {
                for (String suite : new String[] {DH_ANON, ECDH_ANON}) {
                    try (SSLSocket s = client(ctx, ss, suite)) {
                        assertEquals("echo hi", TestSupport.roundTrip(s, "hi"));
                        assertEquals(suite, s.getSession().getCipherSuite());
                        assertEquals("TLSv1.2", s.getSession().getProtocol());
                    }
                }
            }
            // a trust manager that wants a chain refuses an anonymous server
            try (SSLSocket s = client(TestSupport.ourContext(), ss, DH_ANON)) {
                assertThrows(SSLHandshakeException.class, s::startHandshake);
            }
        }
    }

    @Test
    void secondConnectionResumesTheSession() throws Exception {
        SSLContext ours = TestSupport.ourContext(ANONYMOUS);
        try (SSLServerSocket ss = ourServer(ours, true)) {
            // our client cache and our server cache; then the JDK's client cache against our server cache
            for (SSLContext ctx : new SSLContext[] {ours, TestSupport.jdkContext()}) {
                byte[] first;
                try (SSLSocket s = client(ctx, ss, ECDH_ANON)) {
                    assertEquals("echo one", TestSupport.roundTrip(s, "one"));
                    first = s.getSession().getId();
                }
                try (SSLSocket s = client(ctx, ss, ECDH_ANON)) {
                    assertEquals("echo two", TestSupport.roundTrip(s, "two"));
                    // The same id on the second connection from the same context shows the session
                    // was resumed.
                    assertArrayEquals(first, s.getSession().getId());
                }
            }
        }
    }

    @Test
    void clientRenegotiatesSecurelyAndListenersHearEachHandshake() throws Exception {
        SSLContext ours = TestSupport.ourContext(ANONYMOUS);
        try (SSLServerSocket ss = ourServer(ours, true); SSLSocket s = client(ours, ss, DH_ANON)) {
            // heard counts every completed handshake; once counts calls to the two listeners that
            // remove themselves.
            AtomicInteger heard = new AtomicInteger(), once = new AtomicInteger();
            s.addHandshakeCompletedListener(e -> heard.incrementAndGet());
            for (int i = 0; i < 2; i++) { // each leaves on its first call, while the others are still told
                s.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent e) {
                        // Removing itself during notification must not keep the other such
                        // listener from being called, so once must reach exactly 2.
                        s.removeHandshakeCompletedListener(this);
                        once.incrementAndGet();
                    }
                });
            }
            assertEquals("echo before", TestSupport.roundTrip(s, "before"));
            awaitCount(heard, 1);
            awaitCount(once, 2);
            byte[] first = s.getSession().getId();
            s.getSession().invalidate(); // so a full handshake, where the server's renegotiation in the next test resumes
            // Starts a renegotiation on a live socket; it is still in progress until the next
            // application data moves it on, and the "during" and "after" round trips carry that
            // data.
            s.startHandshake();
            assertTrue(((SSLSocketImpl) s).isRenegotiating());
            for (String line : new String[] {"during", "after"}) {
                assertEquals("echo " + line, TestSupport.roundTrip(s, line));
            }
            awaitCount(heard, 2);
            // A new id, because the old session was invalidated and cannot be resumed.
            assertFalse(Arrays.equals(first, s.getSession().getId()));
            assertTrue(((SSLSocketImpl) s).isSecureRenegotiation());
            assertFalse(((SSLSocketImpl) s).isRenegotiating());
        }
    }

    @Test
    void serverRenegotiatesWithHelloRequest() throws Exception {
        SSLContext ours = TestSupport.ourContext(ANONYMOUS);
        try (SSLServerSocket ss = ourServer(ours, false)) {
            AtomicInteger heard = new AtomicInteger();
            // The server side runs on its own thread so it can call startHandshake right after
            // echoing "before", starting the renegotiation from the server; exceptions are wrapped
            // so served.get reports them.
            CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.addHandshakeCompletedListener(e -> heard.incrementAndGet());
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    OutputStream out = s.getOutputStream();
                    for (String line; (line = in.readLine()) != null;) {
                        out.write(("echo " + line + "\n").getBytes());
                        out.flush();
                        if (line.equals("before")) {
                            s.startHandshake();
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            try (SSLSocket s = client(ours, ss, ECDH_ANON)) {
                assertEquals("echo before", TestSupport.roundTrip(s, "before"));
                for (String line : new String[] {"during", "after", "last"}) {
                    assertEquals("echo " + line, TestSupport.roundTrip(s, line));
                }
                // Two handshakes heard on the server side: the first and the one the server
                // started.
                awaitCount(heard, 2);
            }
            // Bounded wait for the server thread to end once the client has closed; an exception
            // from it surfaces here.
            served.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void jdkServerAskingForClientCertificate() throws Exception {
        // our client has keys, but its certificate key types are hidden strings: it sends an empty Certificate
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(TestSupport.KEYS, TestSupport.PASSWORD);
        SSLContext ours = SSLContext.getInstance("TLS", TestSupport.PROVIDER);
        ours.init(kmf.getKeyManagers(), TestSupport.trustKeys(TestSupport.KEYS), null);
        for (boolean need : new boolean[] {false, true}) {
            // set before the first accept: an accepting JDK server socket has already taken its settings
            SSLServerSocket jdk = (SSLServerSocket) TestSupport.jdkContext().getServerSocketFactory()
                    .createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            if (need) {
                jdk.setNeedClientAuth(true);
            } else {
                jdk.setWantClientAuth(true);
            }
            TestSupport.echo(jdk);
            // jdk is effectively final, so the try block closes it along with the client socket.
            try (jdk; SSLSocket s = (SSLSocket) ours.getSocketFactory().createSocket("127.0.0.1", jdk.getLocalPort())) {
                s.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"});
                if (need) {
                    // With need, the JDK server rejects the empty Certificate with a
                    // bad_certificate alert that our client must report.
                    SSLHandshakeException e = assertThrows(SSLHandshakeException.class, s::startHandshake);
                    assertTrue(e.getMessage().contains("bad_certificate"), e.getMessage());
                } else {
                    assertEquals("echo want", TestSupport.roundTrip(s, "want"));
                    // With want, the empty Certificate is accepted and the session has no local
                    // certificates.
                    assertNull(s.getSession().getLocalCertificates());
                }
            }
        }
    }

    @Test
    void failedChangeCipherSpecWriteReportsThePeersAlert() throws Exception {
        // the JDK's server needs a client certificate; the socket under ours fails to send the ChangeCipherSpec
        SSLServerSocket jdk = (SSLServerSocket) TestSupport.jdkContext().getServerSocketFactory()
                .createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        jdk.setNeedClientAuth(true);
        TestSupport.echo(jdk);
        // Throws on any write whose first byte is 20, the TLS ChangeCipherSpec record type, so
        // that record never leaves the client.
        Socket plain = new Socket("127.0.0.1", jdk.getLocalPort()) {
            @Override
            public OutputStream getOutputStream() throws IOException {
                return new FilterOutputStream(super.getOutputStream()) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        if (len > 0 && b[off] == 20) {
                            throw new SocketException("Broken pipe");
                        }
                        out.write(b, off, len);
                    }
                };
            }
        };
        try (jdk; SSLSocket s = (SSLSocket) TestSupport.ourContext().getSocketFactory()
                .createSocket(plain, "127.0.0.1", jdk.getLocalPort(), true)) {
            s.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"});
            SSLHandshakeException e = assertThrows(SSLHandshakeException.class, s::startHandshake);
            // Despite the broken pipe, the exception must carry the server's bad_certificate
            // alert.
            assertTrue(e.getMessage().contains("bad_certificate"), e.getMessage());
        }
    }

    @Test
    void ourServerNeedingAClientCertificateRefusesAnonymousSuites() throws Exception {
        SSLContext ours = TestSupport.ourContext(ANONYMOUS);
        try (SSLServerSocket ss = ourServer(ours, false)) {
            // Set before TestSupport.echo starts accepting, which is why ourServer was called with
            // echo false.
            ss.setNeedClientAuth(true);
            TestSupport.echo(ss);
            for (String suite : new String[] {DH_ANON, ECDH_ANON}) {
                try (SSLSocket s = client(ours, ss, suite)) {
                    SSLHandshakeException e = assertThrows(SSLHandshakeException.class, s::startHandshake);
                    // An anonymous suite cannot carry a certificate request, so a server that
                    // needs one must fail these handshakes with handshake_failure.
                    assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
                }
            }
        }
    }
}
