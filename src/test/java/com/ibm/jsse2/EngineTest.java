/*
 * Drives the provider's SSLEngine in memory, with no sockets, against an engine from the JDK's
 * context or another of its own. step wraps one engine's outbound records into a buffer and
 * unwraps the peer's buffer into the engine. loop alternates step for both sides until a round
 * moves nothing. talk builds on loop to run a handshake, one message each way, any renegotiations
 * asked for, and a close_notify exchange. The fields finished and tasks are shared by these
 * helpers and the tests: step fills them, talk clears finished each round, and tests looping over
 * cases reset tasks themselves.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

/** Our engines with delegated tasks, against the JDK's and each other. */
class EngineTest {
    /**
     * Engines that reported HandshakeStatus.FINISHED in the current handshake; a set, so a second
     * FINISHED from one engine fails the add, and a size of 2 shows both sides finished.
     */
    private final Set<SSLEngine> finished = new HashSet<>();
    /**
     * Delegated tasks run so far; step fails when it reaches 100, and
     * ourClientEngineWithTheJdksServerEngine zeroes it per case so it can check that at least two
     * ran.
     */
    private int tasks;

    /**
     * Client or server mode is set before any wrap or unwrap, and the single protocol and suite
     * mean each case negotiates exactly what it names.
     */
    private static SSLEngine engine(SSLContext ctx, boolean client, String protocol, String suite) {
        SSLEngine e = ctx.createSSLEngine("127.0.0.1", 4433);
        e.setUseClientMode(client);
        e.setEnabledProtocols(new String[] {protocol});
        e.setEnabledCipherSuites(new String[] {suite});
        return e;
    }

    /* wraps and unwraps both ways, running every delegated task, until neither engine moves a byte */
    private void loop(SSLEngine a, SSLEngine b, ByteBuffer aOut, ByteBuffer bOut, ByteBuffer aIn, ByteBuffer bIn)
            throws Exception {
        // ab carries a's records to b and ba the reverse, 65536 bytes each; both stay in write
        // mode between steps.
        ByteBuffer ab = ByteBuffer.allocate(1 << 16), ba = ByteBuffer.allocate(1 << 16);
        // At most 100 rounds; engines still moving bytes after that fail the test rather than hang
        // it.
        for (int i = 0; i < 100; i++) {
            // The non-short-circuit | makes b step even in a round where a moved bytes; with || b
            // would skip every such round.
            if (!(step(a, aOut, ab, ba, aIn) | step(b, bOut, ba, ab, bIn))) {
                return;
            }
        }
        throw new AssertionError("the engines never went quiet");
    }

    private boolean step(SSLEngine e, ByteBuffer app, ByteBuffer toPeer, ByteBuffer fromPeer, ByteBuffer in)
            throws Exception {
        // Wraps whatever the engine has to send, handshake records or application bytes, appending
        // to toPeer.
        SSLEngineResult w = e.wrap(app, toPeer);
        // flip puts the peer's buffer in read mode for unwrap; compact then keeps any partial
        // record and returns the buffer to write mode, so the peer's next wrap appends after it.
        fromPeer.flip();
        SSLEngineResult u = e.unwrap(fromPeer, in);
        fromPeer.compact();
        // Progress is bytes produced plus bytes consumed; each task run adds one, since the engine
        // may have more to do once a task ends.
        int moved = w.bytesProduced() + u.bytesConsumed();
        for (SSLEngineResult r : new SSLEngineResult[] {w, u}) {
            // Either result may carry FINISHED, and the same engine must not report it twice in
            // one handshake.
            if (r.getHandshakeStatus() == HandshakeStatus.FINISHED) {
                assertTrue(finished.add(e), "FINISHED twice");
            }
        }
        // Runs every pending task on this thread, one after another, until the engine has none
        // left.
        for (Runnable t; (t = e.getDelegatedTask()) != null; moved++) {
            t.run();
            assertTrue(++tasks < 100, "a delegated task never finishes");
        }
        // False only when nothing was wrapped, nothing unwrapped and no task ran.
        return moved > 0;
    }

    /* handshake, a message each way, a renegotiation started by each engine given, close_notify each way */
    private byte[] talk(SSLEngine client, SSLEngine server, String suite, SSLEngine... renegotiators) throws Exception {
        // cIn collects what the server sends to the client, sIn what the client sends to the
        // server.
        ByteBuffer cIn = ByteBuffer.allocate(1 << 15), sIn = ByteBuffer.allocate(1 << 15);
        // Round 0 is the first handshake; round i starts a renegotiation with renegotiators[i -
        // 1], so passing c then s makes the client start one and then the server.
        for (int i = 0; i <= renegotiators.length; i++) {
            // Cleared each round, so every handshake must bring FINISHED once from each engine.
            finished.clear();
            if (i > 0) {
                renegotiators[i - 1].beginHandshake();
            }
            // Fresh "ping" and "pong" buffers and cleared inbound buffers each round, so exactly
            // one message each way is checked per handshake.
            loop(client, server, ByteBuffer.wrap("ping".getBytes()), ByteBuffer.wrap("pong".getBytes()), cIn.clear(), sIn.clear());
            // After unwrapping, position is the count of bytes received, 4 for "pong".
            assertEquals("pong", new String(cIn.array(), 0, cIn.position()));
            assertEquals("ping", new String(sIn.array(), 0, sIn.position()));
            assertEquals(2, finished.size());
        }
        assertEquals(suite, client.getSession().getCipherSuite());
        assertEquals(suite, server.getSession().getCipherSuite());
        // Only the client closes; loop carries its close_notify to the server and the server's
        // reply back, after which all four done flags must hold.
        client.closeOutbound();
        loop(client, server, ByteBuffer.allocate(0), ByteBuffer.allocate(0), cIn, sIn);
        assertTrue(client.isOutboundDone() && client.isInboundDone() && server.isOutboundDone() && server.isInboundDone());
        // A wrap after closure must report CLOSED and not send the byte.
        assertEquals(Status.CLOSED, client.wrap(ByteBuffer.wrap(new byte[1]), ByteBuffer.allocate(1 << 15)).getStatus());
        // The session id lets resumption tests compare two handshakes.
        return client.getSession().getId();
    }

    @Test
    void ourClientEngineWithTheJdksServerEngine() throws Exception {
        SSLContext ours = TestSupport.ourContext(), jdk = TestSupport.jdkContext();
        String[][] cases = {
            {"TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA256"},
            {"TLSv1.2", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"},
            {"TLSv1.1", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"},
            {"TLSv1", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA"},
            {"TLSv1.2", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA"},
        };
        for (String[] c : cases) {
            tasks = 0;
            talk(engine(ours, true, c[0], c[1]), engine(jdk, false, c[0], c[1]), c[1]);
            // Two or more tasks per handshake means the work came through getDelegatedTask.
            assertTrue(tasks >= 2, c[1] + " ran " + tasks + " tasks");
        }
    }

    @Test
    void clientAuthenticationAskedByTheJdksServerEngine() throws Exception {
        // "want" and no key: an empty Certificate; "need" and a key manager that picks the RSA key whatever
        // the key types: its Certificate and CertificateVerify
        String rsa = "TLS_RSA_WITH_AES_128_CBC_SHA";
        SSLEngine want = engine(TestSupport.jdkContext(), false, "TLSv1.2", rsa);
        want.setWantClientAuth(true);
        talk(engine(TestSupport.ourContext(), true, "TLSv1.2", rsa), want, rsa);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(TestSupport.KEYS, TestSupport.PASSWORD);
        X509KeyManager keys = (X509KeyManager) kmf.getKeyManagers()[0];
        // Answers every client alias request with "rsa", whatever key types and issuers the server
        // lists; the server-side methods return null.
        KeyManager picksRsa = new X509ExtendedKeyManager() {
            public String chooseClientAlias(String[] types, Principal[] issuers, Socket s) { return "rsa"; }
            public X509Certificate[] getCertificateChain(String alias) { return keys.getCertificateChain(alias); }
            public PrivateKey getPrivateKey(String alias) { return keys.getPrivateKey(alias); }
            public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            public String[] getServerAliases(String type, Principal[] issuers) { return null; }
            public String chooseServerAlias(String type, Principal[] issuers, Socket s) { return null; }
        };
        SSLContext ours = SSLContext.getInstance("TLS", TestSupport.PROVIDER);
        ours.init(new KeyManager[] {picksRsa}, TestSupport.trustKeys(TestSupport.KEYS), null);
        SSLEngine need = engine(TestSupport.jdkContext(), false, "TLSv1.2", rsa);
        need.setNeedClientAuth(true);
        talk(engine(ours, true, "TLSv1.2", rsa), need, rsa);
        // The server that needs client authentication sees the client certificate's subject as its
        // peer.
        assertEquals("CN=localhost", need.getSession().getPeerPrincipal().getName());
    }

    @Test
    void ourServerEngineWithOurClientEngineAndTheJdks() throws Exception {
        // a fresh context each round, so that none resumes; in the second the server wants a client
        // certificate, yet asks for none on an anonymous suite
        for (boolean want : new boolean[] {false, true}) {
            SSLContext ours = TestSupport.ourContext(ServerSocketTest.ANONYMOUS);
            // The client comes first from the same context as the server, then from the JDK's,
            // each time against a server engine from ours.
            for (SSLContext ctx : new SSLContext[] {ours, TestSupport.jdkContext()}) {
                for (String suite : new String[] {ServerSocketTest.DH_ANON, ServerSocketTest.ECDH_ANON}) {
                    SSLEngine server = engine(ours, false, "TLSv1.2", suite);
                    server.setWantClientAuth(want);
                    talk(engine(ctx, true, "TLSv1.2", suite), server, suite);
                }
            }
        }
    }

    @Test
    void secondHandshakeResumesTheSession() throws Exception {
        // the client cache (ours against the JDK's server), then the server cache (the JDK's client against ours)
        SSLContext ours = TestSupport.ourContext(ServerSocketTest.ANONYMOUS), jdk = TestSupport.jdkContext();
        for (SSLContext[] p : new SSLContext[][] {{ours, jdk}, {jdk, ours}}) {
            // Each pair is {client, server}: with ours as client an RSA suite is used, with ours
            // as server an anonymous ECDH suite.
            String suite = p[0] == ours ? "TLS_RSA_WITH_AES_128_CBC_SHA" : ServerSocketTest.ECDH_ANON;
            byte[] first = talk(engine(p[0], true, "TLSv1.2", suite), engine(p[1], false, "TLSv1.2", suite), suite);
            byte[] second = talk(engine(p[0], true, "TLSv1.2", suite), engine(p[1], false, "TLSv1.2", suite), suite);
            // Equal ids from two separate engine pairs on the same contexts show the second
            // handshake resumed the cached session.
            assertArrayEquals(first, second);
        }
    }

    @Test
    void renegotiationStartedByEitherSide() throws Exception {
        // our client against the JDK's server, then against our server: each side starts one (secure renegotiation)
        SSLContext ours = TestSupport.ourContext(ServerSocketTest.ANONYMOUS);
        for (SSLContext server : new SSLContext[] {TestSupport.jdkContext(), ours}) {
            String suite = server == ours ? ServerSocketTest.ECDH_ANON : "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
            SSLEngine c = engine(ours, true, "TLSv1.2", suite), s = engine(server, false, "TLSv1.2", suite);
            // c and s as renegotiators: after the first handshake the client starts one
            // renegotiation, then the server starts another.
            talk(c, s, suite, c, s);
        }
    }

    @Test
    void helloRequestCarriesTheNegotiatedVersion() throws Exception {
        // our server enables TLS 1.0 and 1.2; the JDK's client takes 1.0
        SSLEngine c = engine(TestSupport.jdkContext(), true, "TLSv1", ServerSocketTest.ECDH_ANON);
        SSLEngine s = engine(TestSupport.ourContext(ServerSocketTest.ANONYMOUS), false, "TLSv1", ServerSocketTest.ECDH_ANON);
        s.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.2"});
        // The empty buffer means no application data, so the loop only completes the handshake.
        ByteBuffer none = ByteBuffer.allocate(0), net = ByteBuffer.allocate(1 << 15);
        loop(c, s, none, none, ByteBuffer.allocate(1 << 15), ByteBuffer.allocate(1 << 15));
        s.beginHandshake();
        s.wrap(none, net);
        // The server's beginHandshake starts a renegotiation, and its first record must have type
        // 22, a handshake record, and version bytes 3, 1, which is TLS 1.0 even though the server
        // also enables 1.2.
        assertArrayEquals(new byte[] {22, 3, 1}, Arrays.copyOf(net.array(), 3));
    }

    @Test
    void failedHandshakesEndInAlerts() throws Exception {
        // a server certificate our trust manager refuses: the delegated task fails, the JDK's server gets the alert
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // Holds only the "ec" certificate, so the chain behind the RSA suite's server certificate
        // is refused.
        trust.setCertificateEntry("ec", TestSupport.KEYS.getCertificate("ec"));
        String rsa = "TLS_RSA_WITH_AES_128_CBC_SHA";
        SSLEngine c = engine(TestSupport.ourContext(TestSupport.trustKeys(trust)), true, "TLSv1.2", rsa);
        SSLEngine s = engine(TestSupport.jdkContext(), false, "TLSv1.2", rsa);
        ByteBuffer none = ByteBuffer.allocate(0), in = ByteBuffer.allocate(1 << 15);
        // The first run must end in an SSLException, the second on the same pair in an
        // SSLHandshakeException; no application data flows, so the shared buffers never mix data.
        assertThrows(SSLException.class, () -> loop(c, s, none, none, in, in));
        assertThrows(SSLHandshakeException.class, () -> loop(c, s, none, none, in, in));
        // no suite in common: the JDK's server fails, and its alert ends our handshake
        SSLEngine c2 = engine(TestSupport.ourContext(), true, "TLSv1.2", rsa);
        SSLEngine s2 = engine(TestSupport.jdkContext(), false, "TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        assertThrows(SSLHandshakeException.class, () -> loop(c2, s2, none, none, in, in));
        // The second run brings the server's alert to our client, whose message must name
        // handshake_failure, after which its inbound side is done.
        String got = assertThrows(SSLException.class, () -> loop(c2, s2, none, none, in, in)).getMessage();
        assertTrue(got.contains("handshake_failure"), got);
        assertTrue(c2.isInboundDone());
    }

    @Test
    void constraintsSetOnTheEngineReachItsHandshake() throws Exception {
        // a permitted certificate and key exchange signature pass; an RSA key under 4096 bits is refused
        ByteBuffer none = ByteBuffer.allocate(0), in = ByteBuffer.allocate(1 << 15);
        for (String protocol : new String[] {"TLSv1.2", "TLSv1"}) {
            String suite = protocol.equals("TLSv1") ? "TLS_RSA_WITH_AES_128_CBC_SHA" : "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
            SSLEngine c = engine(TestSupport.ourContext(), true, protocol, suite);
            SSLParameters params = c.getSSLParameters();
            // Constraints go through the engine's own SSLParameters, so only this engine's
            // handshake sees them: TLS 1.2 is given 0, TLS 1.0 with an RSA suite is given 4096.
            params.setAlgorithmConstraints(TrustChecksTest.forbid("SHA256withRSA", protocol.equals("TLSv1") ? 4096 : 0));
            c.setSSLParameters(params);
            SSLEngine s = engine(TestSupport.jdkContext(), false, protocol, suite);
            if (protocol.equals("TLSv1")) {
                assertThrows(SSLException.class, () -> loop(c, s, none, none, in, in));
            } else {
                talk(c, s, suite);
            }
        }
    }

    @Test
    void engineReportsBufferOverflowAndUnderflow() throws Exception {
        SSLContext ours = TestSupport.ourContext();
        SSLEngine client = engine(ours, true, "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
        SSLEngine server = engine(TestSupport.jdkContext(), false, "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
        ByteBuffer empty = ByteBuffer.allocate(0);
        // Before any handshake, the engine's first record does not fit 100 bytes, so the wrap
        // reports BUFFER_OVERFLOW.
        assertEquals(Status.BUFFER_OVERFLOW, client.wrap(empty, ByteBuffer.allocate(100)).getStatus());
        loop(client, server, empty, empty, ByteBuffer.allocate(1 << 15), ByteBuffer.allocate(1 << 15));
        ByteBuffer net = ByteBuffer.allocate(1 << 15);
        // One application record carrying 100 bytes; flip puts net in read mode.
        server.wrap(ByteBuffer.wrap(new byte[100]), net);
        net.flip();
        // The duplicate shares content but has its own limit; 20 bytes is a partial record, which
        // must give BUFFER_UNDERFLOW.
        ByteBuffer part = net.duplicate();
        part.limit(20);
        assertEquals(Status.BUFFER_UNDERFLOW, client.unwrap(part, ByteBuffer.allocate(1 << 15)).getStatus());
        // The whole record into 10 bytes of room gives BUFFER_OVERFLOW, leaving net for the next
        // unwrap.
        assertEquals(Status.BUFFER_OVERFLOW, client.unwrap(net, ByteBuffer.allocate(10)).getStatus());
        ByteBuffer in = ByteBuffer.allocate(1 << 15);
        assertEquals(Status.OK, client.unwrap(net, in).getStatus());
        // With room enough, all 100 bytes arrive.
        assertEquals(100, in.position());
        assertThrows(SSLException.class, client::closeInbound); // no close_notify came: the data may be cut off
        assertTrue(client.isInboundDone());
    }
}
