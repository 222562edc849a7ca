/*
 * Builds the provider's SSLContext: engineInit picks the key manager, trust manager and random
 * source, and the socket factories and engines made afterwards each receive this object and read
 * those managers, the random source and the shared ephemeral key cache from it. Creating a factory
 * or engine before engineInit has run throws IllegalStateException. The client and server session
 * contexts exist from construction and are returned whether or not init has run. A second
 * engineInit replaces the managers and random source but keeps both session caches and the key
 * cache.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSLContext of the provider: its key and trust managers, random source, session
 * caches and ephemeral key cache, and the sockets and engines made from them.
 */
public class ContextConfig extends SSLContextSpi {
    /**
     * The client and server sessions live in separate caches, and neither is cleared by a later
     * engineInit.
     */
    private final SessionCache clientCache = new SessionCache();
    private final SessionCache serverCache = new SessionCache();
    /**
     * Every socket and engine made from this context gets the same cache through
     * getEphemeralKeyCache.
     */
    private final KeyPairCache ephemeralKeys = new KeyPairCache();
    private X509ExtendedKeyManager keyManager;
    private CustomTrustManager trustManager;
    private SecureRandom random;
    /**
     * Written last in engineInit, so a thread that reads true here also sees the managers and
     * random source written before it.
     */
    private volatile boolean initialized;

    public ContextConfig() {
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
        // Cleared first because the loop below stops as soon as keyManager is non-null, so a value
        // left from an earlier init would skip the search.
        keyManager = null;
        // The first X509 key manager in the array wins and later ones are ignored; for example,
        // {plain X509KeyManager, X509ExtendedKeyManager} gives the plain one wrapped in the
        // adapter.
        for (int i = 0; km != null && i < km.length && keyManager == null; i++) {
            if (km[i] instanceof X509ExtendedKeyManager) {
                keyManager = (X509ExtendedKeyManager) km[i];
            } else if (km[i] instanceof X509KeyManager) {
                keyManager = new KeyManagerAdapter((X509KeyManager) km[i]);
            }
        }
        if (keyManager == null) {
            // With no usable key manager, the adapter over null answers null for every alias,
            // chain and key, so this side has no certificate to offer.
            keyManager = new KeyManagerAdapter(null);
        }
        X509TrustManager chosen = firstTrustManager(tm);
        if (chosen == null) {
            // Without an X509 trust manager in the argument, the default TrustManagerFactory
            // algorithm is initialised with a null KeyStore, which makes it use the runtime's
            // default trust material.
            try {
                TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                f.init((KeyStore) null);
                chosen = firstTrustManager(f.getTrustManagers());
            } catch (GeneralSecurityException e) {
                // Failures of the factory surface as the KeyManagementException that engineInit
                // declares.
                throw new KeyManagementException(e);
            }
        }
        // Handshakers call the ConnectionContext form of the checks, which only CustomTrustManager
        // has, so any other trust manager is wrapped.
        trustManager = chosen instanceof CustomTrustManager ? (CustomTrustManager) chosen : new TrustManagerWrapper(chosen);
        random = sr != null ? sr : new SecureRandom();
        initialized = true;
    }

    /**
     * Returns the first X509TrustManager in order; a null or empty array, or one with none, gives
     * null.
     */
    private static X509TrustManager firstTrustManager(TrustManager[] tm) {
        for (int i = 0; tm != null && i < tm.length; i++) {
            if (tm[i] instanceof X509TrustManager) {
                return (X509TrustManager) tm[i];
            }
        }
        return null;
    }

    /**
     * Only factory and engine creation call this; the getters and session contexts work before
     * init.
     */
    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SSLContext is not initialized");
        }
    }

    SecureRandom getSecureRandom() {
        return random;
    }

    X509ExtendedKeyManager getKeyManager() {
        return keyManager;
    }

    /* the trust manager, wrapped for the connection checks unless it is one of ours */
    CustomTrustManager getX509TrustManager() {
        return trustManager;
    }

    /* the cache of ephemeral RSA key pairs */
    KeyPairCache getEphemeralKeyCache() {
        return ephemeralKeys;
    }

    String[] getDefaultProtocols(boolean client) {
        return ProtocolList.getDefault(client).toStringArray();
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        checkInitialized();
        return new TlsSocketFactory(this);
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        checkInitialized();
        return new TlsServerSocketFactory(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        checkInitialized();
        return new SSLEngineImpl(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        checkInitialized();
        return new SSLEngineImpl(this, host, port);
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    /* an X509KeyManager as an extended one; with none, a key manager without keys */
    private static final class KeyManagerAdapter extends X509ExtendedKeyManager {
        private final X509KeyManager km;

        KeyManagerAdapter(X509KeyManager km) {
            this.km = km;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return km == null ? null : km.getClientAliases(keyType, issuers);
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return km == null ? null : km.chooseClientAlias(keyType, issuers, socket);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return km == null ? null : km.getServerAliases(keyType, issuers);
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return km == null ? null : km.chooseServerAlias(keyType, issuers, socket);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return km == null ? null : km.getCertificateChain(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return km == null ? null : km.getPrivateKey(alias);
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            // A plain X509KeyManager has no engine form, so the engine is dropped and the socket
            // form gets a null socket.
            return chooseClientAlias(keyType, issuers, null);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return chooseServerAlias(keyType, issuers, null);
        }
    }
}
