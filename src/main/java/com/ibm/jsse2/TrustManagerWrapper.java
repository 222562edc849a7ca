/*
 * Adds connection-aware certificate checks on top of a plain X509TrustManager delegate. The three
 * plain X509TrustManager methods forward unchanged. Each socket or engine variant first runs the
 * delegate's client or server check. Then, for a connected SSLSocketImpl or a non-null engine, it
 * matches the peer host against the first certificate when an endpoint identification algorithm is
 * set, and checks the chain's algorithms against constraints built from the connection. Any
 * failure surfaces as a CertificateException.
 */
package com.ibm.jsse2;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.net.Socket;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/*
 * Wraps a X509TrustManager and adds identity and algorithm checks
 * for sockets and engines.
 */

final class TrustManagerWrapper extends CustomTrustManager
        implements X509TrustManager {

    private final X509TrustManager delegate;

    private static final String[] STRINGS;

    // The strings are stored XOR-encoded with a five character key.
    static {
        String[] encoded = { "", "" };
        String[] strings = new String[encoded.length];
        // Each entry is transformed character by character with a key chosen by position modulo 5,
        // and the result is interned; STRINGS supplies the exception messages used below.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 100;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    TrustManagerWrapper(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    /*
     * These are just passed to our delegate.
     */
    public void checkClientTrusted(X509Certificate [] chain, String authType)
            throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }
    public void checkServerTrusted(X509Certificate [] chain, String authType)
            throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }
    public X509Certificate [] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrustedSocket(X509Certificate[] chain,
            String authType, Socket socket)
            throws CertificateException {

        // The delegate's standard check runs first, so a chain it rejects throws before any
        // identity or algorithm check.
        delegate.checkClientTrusted(chain, authType);

        checkSocketTrust(chain, authType, socket, true);
    }

    @Override
    public void checkServerTrustedSocket(X509Certificate[] chain,
            String authType, Socket socket)
            throws CertificateException {

        delegate.checkServerTrusted(chain, authType);

        checkSocketTrust(chain, authType, socket, false);
    }

    @Override
    public void checkClientTrustedEngine(X509Certificate[] chain,
            String authType, SSLEngine engine) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);

        checkEngineTrust(chain, authType, engine, true);
    }

    @Override
    public void checkServerTrustedEngine(X509Certificate[] chain,
            String authType, SSLEngine engine) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);

        checkEngineTrust(chain, authType, engine, false);
    }

    private void checkSocketTrust(X509Certificate[] chain, String authType,
            Socket socket, boolean checkConstraints)
            throws CertificateException {

        // Sockets that are null, unconnected or of another implementation get no checks beyond the
        // delegate's.
        if (socket == null || !socket.isConnected() ||
                !(socket instanceof SSLSocketImpl)) {
            return;
        }

        SSLSocketImpl sslSocket = (SSLSocketImpl)socket;
        SSLSession session = sslSocket.getHandshakeSession();
        // Without a handshake session there is no peer host or protocol to check against, so the
        // chain is rejected.
        if (session == null) {
            throw new CertificateException(STRINGS[0]);
        }

        // check the peer identity if an identification algorithm is set
        String identityAlg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
        // A null or empty algorithm skips the identity check; otherwise the peer host from the
        // session is matched against the leaf certificate at chain[0].
        if (identityAlg != null && identityAlg.length() != 0) {
            String hostname = session.getPeerHost();
            X509Certificate peerCert = chain[0];
            IdentityVerifier.checkIdentity(hostname, peerCert, identityAlg);
        }

        // create the algorithm constraints
        ProtocolVersion protocolVersion =
                ProtocolVersion.valueOf(session.getProtocol());

        ConnectionConstraints constraints;
        // From TLS 1.2 on, a ProtocolSession supplies the peer's signature algorithms so the
        // constraints can include them. Older protocols and other session types use constraints
        // built from the socket alone.
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            if (session instanceof ProtocolSession) {
                String[] peerSupportedSignAlgs =
                        ((ProtocolSession) session).getPeerSignatureAlgorithms();
                constraints = new ConnectionConstraints(sslSocket,
                        peerSupportedSignAlgs, true);
            } else {
                constraints = new ConnectionConstraints(sslSocket, true);
            }
        } else {
            constraints = new ConnectionConstraints(sslSocket, true);
        }

        checkAlgorithms(chain, constraints);
    }

    private void checkEngineTrust(X509Certificate[] chain,
            String authType, SSLEngine engine,
            boolean checkConstraints) throws CertificateException {

        // Unlike the socket path, a non-null engine is always cast to SSLEngineImpl and is not
        // checked for connection state.
        if (engine == null) {
            return;
        }

        SSLSession session = ((SSLEngineImpl)engine).getHandshakeSession();
        if (session == null) {
            throw new CertificateException(STRINGS[0]);
        }

        // check the peer identity if an identification algorithm is set
        String identityAlg = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
        if (identityAlg != null && identityAlg.length() != 0) {
            String hostname = session.getPeerHost();
            X509Certificate peerCert = chain[0];
            IdentityVerifier.checkIdentity(hostname, peerCert, identityAlg);
        }

        // create the algorithm constraints
        ProtocolVersion protocolVersion =
                ProtocolVersion.valueOf(session.getProtocol());
        ConnectionConstraints constraints;
        // This uses the same version split as the socket path: TLS 1.2 and later with a
        // ProtocolSession add the peer's signature algorithms.
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            if (session instanceof ProtocolSession) {
                String[] peerSupportedSignAlgs =
                        ((ProtocolSession) session).getPeerSignatureAlgorithms();
                constraints = new ConnectionConstraints(engine,
                        peerSupportedSignAlgs, true);
            } else {
                constraints = new ConnectionConstraints(engine, true);
            }
        } else {
            constraints = new ConnectionConstraints(engine, true);
        }

        checkAlgorithms(chain, constraints);
    }

    /**
     * Checks each certificate in the chain except a trailing accepted issuer against the given
     * constraints, and turns a CertPathValidatorException into a CertificateException.
     */
    private void checkAlgorithms(X509Certificate[] chain,
            AlgorithmConstraints constraints) throws CertificateException {
        try {
            int checkedLength = chain.length - 1;

            Collection<X509Certificate> acceptedCAs = new HashSet<>();
            // A null or empty issuer list leaves the set empty, so the last certificate is then
            // always checked.
            X509Certificate[] caCerts = delegate.getAcceptedIssuers();
            if ((caCerts != null) && (caCerts.length > 0)) {
                Collections.addAll(acceptedCAs, caCerts);
            }

            // Example: for a three-certificate chain whose last certificate is among the
            // delegate's accepted issuers, checkedLength drops from 2 to 1, so only chain[1] and
            // chain[0] are checked. A one-certificate chain that is itself accepted ends at -1,
            // and nothing is checked.
            if (acceptedCAs.contains(chain[checkedLength])) {
                // Do not check the last certificate of the chain if it is an accepted issuer
                checkedLength--;
            }

            if (checkedLength >= 0) {
                AlgorithmChecker checker = new AlgorithmChecker(constraints);
                // The checker is initialised for reverse order. The loop feeds certificates from
                // the issuer end down to the peer's own certificate at index 0, passing no
                // unresolved critical extensions.
                checker.init(false);
                for (int i = checkedLength; i >= 0; i--) {
                    checker.check(chain[i], Collections.<String>emptySet());
                }
            }
        } catch (CertPathValidatorException cpve) {
            // The validator's exception is replaced rather than wrapped, so its detail does not
            // reach the caller.
            throw new CertificateException(STRINGS[1]);
        }
    }
}
