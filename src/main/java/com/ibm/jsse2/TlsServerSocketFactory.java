/*
 * Creates server sockets bound to one context, each starting from that context's settings. The
 * cipher suite queries answer from the global default and supported lists, not from the context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the server sockets of a context.
 */
final class TlsServerSocketFactory extends SSLServerSocketFactory {
    private final ContextConfig context;

    TlsServerSocketFactory(ContextConfig context) {
        this.context = context;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return new TlsServerSocket(context);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // With no backlog given, 50 pending connections are requested, and a null address binds
        // the socket to all local addresses.
        return new TlsServerSocket(context, port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new TlsServerSocket(context, port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new TlsServerSocket(context, port, backlog, address);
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
