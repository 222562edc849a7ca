package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: endpoint identification and algorithm constraints set on our client socket. */
class TrustChecksTest {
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
                params.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(params);
                if (server == named) {
                    assertEquals("echo ok", TestSupport.roundTrip(s, "ok"));
                    s.close();
                } else {
                    assertThrows(SSLHandshakeException.class, s::startHandshake);
                }
            }
        } finally {
            named.close();
            other.close();
        }
    }

    @Test
    void constraintsRefuseAForbiddenCertificateSignature() throws Exception {
        SSLServerSocket server = TestSupport.jdkEchoServer();
        com.ibm.security.util.AlgorithmConstraints noSha256Rsa = new com.ibm.security.util.AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> p, String algorithm, AlgorithmParameters params) {
                return !"SHA256withRSA".equalsIgnoreCase(algorithm);
            }

            public boolean permits(Set<CryptoPrimitive> p, Key key) {
                return true;
            }

            public boolean permits(Set<CryptoPrimitive> p, String algorithm, Key key, AlgorithmParameters params) {
                return permits(p, algorithm, params);
            }
        };
        try {
            for (boolean constrained : new boolean[] {false, true}) {
                SSLSocket s = connect("127.0.0.1", server);
                s.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA256"});
                ExtendedSSLParameters params = (ExtendedSSLParameters) s.getSSLParameters();
                params.setConstraints(constrained ? noSha256Rsa : null);
                s.setSSLParameters(params);
                if (constrained) {
                    assertThrows(SSLHandshakeException.class, s::startHandshake);
                } else {
                    assertEquals("echo ok", TestSupport.roundTrip(s, "ok"));
                    s.close();
                }
            }
        } finally {
            server.close();
        }
    }
}
