/*
 * Creates client TLS sockets that share one context. A socket can be unconnected, connected to a
 * host name or address (optionally from a chosen local address and port), or layered over a socket
 * that is already connected. The cipher suite queries answer from the global lists, not from the
 * context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the client sockets of a context, connected or layered over a connected socket.
 */
final class TlsSocketFactory extends SSLSocketFactory {
    private final ContextConfig context;

    TlsSocketFactory(ContextConfig context) {
        this.context = context;
    }

    @Override
    public Socket createSocket() {
        // The socket starts unconnected, and the caller connects it later.
        return new SSLSocketImpl(context);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new SSLSocketImpl(context, host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(context, host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(context, address, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return new SSLSocketImpl(context, address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Host and port name the peer of the already connected socket. autoClose decides whether
        // closing the TLS socket also closes the socket beneath it.
        return new SSLSocketImpl(context, socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefault().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }
}
