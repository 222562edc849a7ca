/*
 * Checks that endpoint identification and algorithm constraints set in the SSLParameters of our
 * client socket decide the outcome of a handshake with the JDK echo servers from TestSupport. Each
 * case sets the parameters before any read or write, then expects an echoed line or an
 * SSLHandshakeException. Servers are closed in finally blocks, so a failed assertion leaves no
 * socket listening.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.interfaces.RSAKey;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** Endpoint identification and algorithm constraints set on our client socket. */
class TrustChecksTest {
    /**
     * Connects our client, which trusts the CA certificate kept in TestSupport's key store, to the
     * server's port at the given address.
     */
    private static SSLSocket connect(String host, SSLServerSocket server) throws Exception {
        return (SSLSocket) TestSupport.ourContext().getSocketFactory().createSocket(host, server.getLocalPort());
    }

    @Test
    void httpsIdentificationMatchesTheDialledAddress() throws Exception {
        // the test certificate names 127.0.0.1; a second server listens on 127.0.0.2
        SSLServerSocket named = TestSupport.jdkEchoServer();
        SSLServerSocket other = (SSLServerSocket) TestSupport.jdkContext().getServerSocketFactory()
                .createServerSocket(0, 10, InetAddress.getByName("127.0.0.2"));
        TestSupport.echo(other);
        try {
            for (SSLServerSocket server : new SSLServerSocket[] {named, other}) {
                String host = server.getInetAddress().getHostAddress();
                SSLSocket s = connect(host, server);
                SSLParameters params = s.getSSLParameters();
                // Both servers present the same certificate, so only the dialled address decides
                // whether the HTTPS check passes.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(params);
                if (server == named) {
                    assertEquals("echo ok", TestSupport.roundTrip(s, "ok"));
                    s.close();
                } else {
                    // The chain is trusted here, yet the handshake fails because the certificate
                    // does not name 127.0.0.2.
                    assertThrows(SSLHandshakeException.class, s::startHandshake);
                }
            }
        } finally {
            named.close();
            other.close();
        }
    }

    /* forbids one signature algorithm and RSA keys under a size */
    static AlgorithmConstraints forbid(String signature, int minRsaBits) {
        // An RSA key passes only with a modulus of at least minRsaBits bits, so 0 lets every key
        // pass; an empty signature name matches no non-empty algorithm name, so it forbids
        // nothing.
        return new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> p, String algorithm, AlgorithmParameters params) {
                return !signature.equalsIgnoreCase(algorithm);
            }

            public boolean permits(Set<CryptoPrimitive> p, Key key) {
                return !(key instanceof RSAKey) || ((RSAKey) key).getModulus().bitLength() >= minRsaBits;
            }

            public boolean permits(Set<CryptoPrimitive> p, String algorithm, Key key, AlgorithmParameters params) {
                return permits(p, algorithm, params) && permits(p, key);
            }
        };
    }

    @Test
    void constraintsSetOnTheParametersReachTheHandshake() throws Exception {
        // the certificates are signed with SHA384withRSA; the JDK's server signs its key exchange with
        // the first RSA algorithm our hello offers
        SSLServerSocket server = TestSupport.jdkEchoServer();
        try {
            // Each row is suite, forbidden signature, minimum RSA bits. SHA256withRSA is not the
            // chain's algorithm, so the first row succeeds; the second forbids SHA384withRSA,
            // which signs the chain; the third refuses the 2048-bit RSA key.
            for (String[] c : new String[][] {
                {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "SHA256withRSA", "0"},
                {"TLS_RSA_WITH_AES_128_CBC_SHA256", "SHA384withRSA", "0"},
                {"TLS_RSA_WITH_AES_128_CBC_SHA", "", "4096"}}) {
                SSLSocket s = connect("127.0.0.1", server);
                s.setEnabledCipherSuites(new String[] {c[0]});
                s.setEnabledProtocols(new String[] {c[2].equals("0") ? "TLSv1.2" : "TLSv1"});
                AlgorithmConstraints constraints = forbid(c[1], Integer.parseInt(c[2]));
                SSLParameters params = s.getSSLParameters();
                params.setAlgorithmConstraints(constraints);
                s.setSSLParameters(params);
                // The socket must give back the very constraints object it was handed.
                assertSame(constraints, s.getSSLParameters().getAlgorithmConstraints());
                if (c[0].contains("ECDHE")) {
                    assertEquals("echo ok", TestSupport.roundTrip(s, "ok"));
                    s.close();
                } else {
                    assertThrows(SSLHandshakeException.class, s::startHandshake);
                }
            }
        } finally {
            server.close();
        }
    }
}
