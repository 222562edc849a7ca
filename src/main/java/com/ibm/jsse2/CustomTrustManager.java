/*
 * Routes every trust check to four abstract methods a subclass writes, one for each role, client
 * or server, and each connection kind, socket or engine. The public X509ExtendedTrustManager
 * overrides are final and forward straight to them. The ConnectionContext forms used by
 * handshakers pick the engine or socket method from the context's runtime type.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A trust manager that checks a peer for the connection it arrives on: the socket and
 * engine forms of X509ExtendedTrustManager go to the checks a subclass writes.
 */
abstract class CustomTrustManager extends X509ExtendedTrustManager {

    abstract void checkClientTrustedSocket(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException;

    abstract void checkServerTrustedSocket(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException;

    abstract void checkClientTrustedEngine(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException;

    abstract void checkServerTrustedEngine(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException;

    /* the check for a handshaker's connection, a socket or an engine */
    final void checkClientTrusted(X509Certificate[] chain, String authType, ConnectionContext conn)
            throws CertificateException {
        // Any context that is not an SSLEngine is cast to Socket, so each context passed here must
        // be one or the other; a context that is neither fails with ClassCastException.
        if (conn instanceof SSLEngine) {
            checkClientTrustedEngine(chain, authType, (SSLEngine) conn);
        } else {
            checkClientTrustedSocket(chain, authType, (Socket) conn);
        }
    }

    final void checkServerTrusted(X509Certificate[] chain, String authType, ConnectionContext conn)
            throws CertificateException {
        if (conn instanceof SSLEngine) {
            checkServerTrustedEngine(chain, authType, (SSLEngine) conn);
        } else {
            checkServerTrustedSocket(chain, authType, (Socket) conn);
        }
    }

    /**
     * Final so a subclass cannot make the public entry points differ from the checks the
     * handshakers reach through the ConnectionContext forms.
     */
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkClientTrustedSocket(chain, authType, socket);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkServerTrustedSocket(chain, authType, socket);
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkClientTrustedEngine(chain, authType, engine);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkServerTrustedEngine(chain, authType, engine);
    }
}
