/*
 * Lets one SSLSocket class run either on its own connection or on top of an existing Socket. The
 * final field socket is fixed by the constructor, and each overridden Socket method tests it by
 * identity: when it is this object the inherited Socket behaviour runs, otherwise the call goes to
 * the layered socket, so binding, address, port and option calls act on the connection that
 * actually carries the records.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * An SSLSocket over itself or over a layered socket: the java.net.Socket methods go to
 * the layered socket when there is one.
 */
abstract class SSLSocketBase extends SSLSocket {
    /* whether the peer must send close_notify before closing the connection */
    static boolean requireCloseNotify = false;

    /* the socket the records travel on: this one unless layered */
    final Socket socket;

    /**
     * Standalone form: the socket is this object, so every override below falls through to the
     * inherited implementation.
     */
    SSLSocketBase() {
        socket = this;
    }

    /**
     * Layered form: the overrides below act on the given socket instead of on this object's own
     * Socket state.
     */
    SSLSocketBase(Socket layered) {
        socket = layered;
    }

    @Override
    public void bind(SocketAddress local) throws IOException {
        // The route is chosen by reference identity, not equals; every override below repeats this
        // test.
        if (socket == this) {
            super.bind(local);
        } else {
            socket.bind(local);
        }
    }

    @Override
    public boolean isConnected() {
        return socket == this ? super.isConnected() : socket.isConnected();
    }

    @Override
    public boolean isBound() {
        return socket == this ? super.isBound() : socket.isBound();
    }

    @Override
    public InetAddress getInetAddress() {
        return socket == this ? super.getInetAddress() : socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket == this ? super.getLocalAddress() : socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket == this ? super.getPort() : socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket == this ? super.getLocalPort() : socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket == this ? super.getRemoteSocketAddress() : socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket == this ? super.getLocalSocketAddress() : socket.getLocalSocketAddress();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        if (socket == this) {
            super.setTcpNoDelay(on);
        } else {
            socket.setTcpNoDelay(on);
        }
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket == this ? super.getTcpNoDelay() : socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        if (socket == this) {
            super.setSoLinger(on, linger);
        } else {
            socket.setSoLinger(on, linger);
        }
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket == this ? super.getSoLinger() : socket.getSoLinger();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket == this ? super.getSoTimeout() : socket.getSoTimeout();
    }
}
