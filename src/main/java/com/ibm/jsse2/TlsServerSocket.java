/*
 * A server socket that holds TLS settings (cipher suites, protocols, client-authentication mode,
 * session creation, client mode, endpoint identification algorithm, algorithm constraints) and
 * hands their current values to each TLS socket it accepts. Setters replace a whole list or value
 * rather than editing one in place. The synchronized accessors guard these fields, but accept
 * reads them without the lock. Protocols start from the context's defaults and cipher suites from
 * the global default list.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

/**
 * A server socket whose accepted connections are TLS sockets with its settings.
 */
final class TlsServerSocket extends SSLServerSocket {
    private final ContextConfig context;
    private CipherSuiteList cipherSuites = CipherSuiteList.getDefault();
    private ProtocolList protocols;
    private byte clientAuthMode;
    private boolean enableSessionCreation = true;
    private boolean useClientMode;
    private String endpointAlgorithm;
    private AlgorithmConstraints constraints;

    TlsServerSocket(ContextConfig context) throws IOException {
        this.context = context;
        this.protocols = new ProtocolList(context.getDefaultProtocols(false));
    }

    TlsServerSocket(ContextConfig context, int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        this.context = context;
        this.protocols = new ProtocolList(context.getDefaultProtocols(false));
    }

    @Override
    public Socket accept() throws IOException {
        // The accepted socket takes the server role unless setUseClientMode(true) was called. It
        // gets the settings held right now, and later setters swap in new fields, so they don't
        // reach sockets already accepted.
        SSLSocketImpl socket = new SSLSocketImpl(context, !useClientMode, cipherSuites, clientAuthMode,
                enableSessionCreation, protocols, endpointAlgorithm, constraints);
        // implAccept waits for the next connection and attaches it to the unconnected socket, so
        // initStreams runs only once that socket is connected.
        implAccept(socket);
        socket.initStreams();
        return socket;
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return cipherSuites.toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        cipherSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return protocols.toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] names) {
        protocols = new ProtocolList(names);
    }

    @Override
    public synchronized void setNeedClientAuth(boolean flag) {
        // Need and want share this one field, so each setter overrides the other. For example,
        // setWantClientAuth(true) after setNeedClientAuth(true) leaves getNeedClientAuth false,
        // and setNeedClientAuth(false) also clears an earlier want.
        clientAuthMode = flag ? SSLEngineImpl.CLIENT_AUTH_NEED : SSLEngineImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED;
    }

    @Override
    public synchronized void setWantClientAuth(boolean flag) {
        clientAuthMode = flag ? SSLEngineImpl.CLIENT_AUTH_WANT : SSLEngineImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT;
    }

    @Override
    public synchronized void setUseClientMode(boolean flag) {
        useClientMode = flag;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public synchronized SSLParameters getSSLParameters() {
        // The base class's parameters are wrapped so that the endpoint algorithm and constraints
        // kept here travel with them.
        ExtendedSSLParameters params = new ExtendedSSLParameters(super.getSSLParameters());
        params.setEndpointIdentificationAlgorithm(endpointAlgorithm);
        params.setConstraints(constraints);
        return params;
    }

    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        endpointAlgorithm = params.getEndpointIdentificationAlgorithm();
        // Plain SSLParameters carry no constraints, so in that case the stored constraints stay as
        // they were, while the endpoint algorithm is overwritten even with null.
        if (params instanceof ExtendedSSLParameters) {
            constraints = ((ExtendedSSLParameters) params).getConstraints();
        }
    }
}
