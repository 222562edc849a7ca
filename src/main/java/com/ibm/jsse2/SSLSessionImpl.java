/*
 * Holds the state of one TLS session and answers the SSLSession queries about it. Handshake code
 * fills it through the package setters (suite, master secret, certificates, key, peer signature
 * algorithms), and each certificate or algorithm-name array is cloned when it is handed out, so
 * callers cannot change the stored one. Whether it may be resumed depends on three things
 * together: the invalidated flag, a non-empty id and, once a SessionCache has taken it, that
 * cache's timeout. Application values live in a map locked on itself, apart from the session's own
 * lock that guards the cache link and the buffer size.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A TLS session: its id, version, suite, master secret and both sides' certificates.
 */
final class SSLSessionImpl extends ProtocolSession {
    // a record: header, IV, largest fragment, padding and MAC; the large form holds another fragment
    private static final int PACKET_SIZE = OutputRecord.HEADER + 256 + OutputRecord.MAX_DATA + 256 + 20;
    /**
     * Only reached through expandBufferSizes; nothing switches a session back to PACKET_SIZE.
     */
    private static final int LARGE_PACKET_SIZE = PACKET_SIZE + OutputRecord.MAX_DATA;

    /* the session of a connection before its first handshake */
    static final SSLSessionImpl NULL_SESSION = new SSLSessionImpl(ProtocolVersion.NONE, null,
            Collections.emptySet(), new SessionId(new byte[0]), null, -1);

    private final ProtocolVersion protocolVersion;
    private final SessionId sessionId;
    private CipherSuite suite;
    private final String[] localSigAlgs;
    /**
     * Starts empty, and names() turns null into an empty array too, so getPeerSignatureAlgorithms
     * never returns null.
     */
    private String[] peerSigAlgs = new String[0];
    private SecretKey masterSecret;
    private X509Certificate[] peerCerts;
    private X509Certificate[] localCerts;
    private PrivateKey localPrivateKey;
    private final String host;
    private final int port;
    /**
     * Fixed at construction; SessionCache measures timeouts from it, and getLastAccessedTime falls
     * back to it.
     */
    private final long creationTime = System.currentTimeMillis();
    /**
     * Zero means never set.
     */
    private long lastAccessedTime;
    private boolean invalidated;
    /**
     * Set by SessionCache.put and cleared by invalidate; null means no cache holds the session,
     * and isRejoinable then checks no timeout. Guarded by this.
     */
    private SessionCache context;
    private int packetSize = PACKET_SIZE;
    /**
     * Locked on itself rather than on this, so the value methods never wait on the session lock.
     */
    private final Map<String, Object> values = new HashMap<>();

    SSLSessionImpl(ProtocolVersion version, CipherSuite suite, Collection<?> localSigAlgs,
            SecureRandom random, String host, int port) {
        // A rejoinable id is 32 random bytes, so sessions built this way pass the non-empty-id
        // test of isRejoinable.
        this(version, suite, localSigAlgs, new SessionId(true, random), host, port);
    }

    SSLSessionImpl(ProtocolVersion version, CipherSuite suite, Collection<?> localSigAlgs,
            SessionId id, String host, int port) {
        this.protocolVersion = version;
        this.suite = suite;
        // Kept as names only; a null collection becomes an empty array.
        this.localSigAlgs = names(localSigAlgs);
        this.sessionId = id;
        this.host = host;
        this.port = port;
    }

    /**
     * Keeps the collection's iteration order; every element must be a SignatureAlgorithm or the
     * cast throws ClassCastException.
     */
    private static String[] names(Collection<?> algs) {
        if (algs == null) {
            return new String[0];
        }
        String[] names = new String[algs.size()];
        int i = 0;
        for (Object alg : algs) {
            names[i++] = ((SignatureAlgorithm) alg).getAlgorithmName();
        }
        return names;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    CipherSuite getSuite() {
        return suite;
    }

    void setSuite(CipherSuite suite) {
        this.suite = suite;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(SecretKey secret) {
        masterSecret = secret;
    }

    byte getCompression() {
        return 0;
    }

    void setPeerCertificates(X509Certificate[] certs) {
        // The array is cloned, so later changes to the caller's array do not reach the session;
        // null leaves the peer unauthenticated for getPeerCertificates and getPeerPrincipal.
        peerCerts = certs == null ? null : certs.clone();
    }

    void setLocalCertificates(X509Certificate[] certs) {
        localCerts = certs == null ? null : certs.clone();
    }

    void setLocalPrivateKey(PrivateKey key) {
        localPrivateKey = key;
    }

    /* the signature algorithms (SignatureAlgorithm) the peer accepts */
    void setPeerSignatureAlgorithms(Collection<?> algs) {
        peerSigAlgs = names(algs);
    }

    @Override
    String[] getPeerSignatureAlgorithms() {
        return peerSigAlgs.clone();
    }

    @Override
    public String[] getLocalSupportedSignatureAlgorithms() {
        return localSigAlgs.clone();
    }

    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    synchronized void setContext(SessionCache context) {
        this.context = context;
    }

    /* whether a later handshake may resume this session */
    synchronized boolean isRejoinable() {
        // NULL_SESSION, with its zero-length id, is never rejoinable. Without a cache no timeout
        // is checked, so an uncached session stays rejoinable until invalidated.
        return !invalidated && sessionId.length() != 0 && (context == null || !context.isTimedOut(this));
    }

    /**
     * One-way; getApplicationBufferSize grows by the same amount.
     */
    synchronized void expandBufferSizes() {
        packetSize = LARGE_PACKET_SIZE;
    }

    @Override
    public byte[] getId() {
        return sessionId.getId();
    }

    @Override
    public synchronized SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        // For example, a session no one has touched since creation reports its creation time
        // instead of 0.
        return lastAccessedTime != 0 ? lastAccessedTime : creationTime;
    }

    @Override
    public void invalidate() {
        SessionCache cache;
        // Reads and clears the cache link under the session lock but calls cache.remove only after
        // releasing it: SessionCache takes its own lock and then this one (put calls setContext,
        // usable calls isRejoinable), so taking the cache lock while holding this one would
        // reverse that order and could deadlock.
        synchronized (this) {
            invalidated = true;
            cache = context;
            context = null;
        }
        if (cache != null) {
            cache.remove(sessionId);
        }
    }

    @Override
    public boolean isValid() {
        // The same test as for resuming, so an invalidated, timed-out or id-less session reports
        // false.
        return isRejoinable();
    }

    @Override
    public void putValue(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("arguments can not be null");
        }
        Object old;
        // Only the put itself is locked; the listener callbacks below run outside the lock, so a
        // listener may call back into the value methods.
        synchronized (values) {
            old = values.put(name, value);
        }
        // The replaced value is unbound before the new one is bound; putting the same listener
        // again under its name gets both calls.
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        synchronized (values) {
            return values.get(name);
        }
    }

    @Override
    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        Object old;
        synchronized (values) {
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        synchronized (values) {
            // A snapshot: later changes to the values do not show in it.
            return values.keySet().toArray(new String[0]);
        }
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // A null chain, never set or set to null, means the peer was not authenticated.
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return peerCerts.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCerts == null ? null : localCerts.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The first certificate of the chain is taken as the peer's own.
        return peerCerts[0].getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return localCerts == null ? null : localCerts[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        return suite == null ? "SSL_NULL_WITH_NULL_NULL" : suite.name;
    }

    @Override
    public String getProtocol() {
        return protocolVersion.name;
    }

    @Override
    public String getPeerHost() {
        return host;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    @Override
    public synchronized int getPacketBufferSize() {
        return packetSize;
    }

    @Override
    public synchronized int getApplicationBufferSize() {
        // For example, after expandBufferSizes this grows by OutputRecord.MAX_DATA, just as
        // packetSize does.
        return packetSize - OutputRecord.HEADER;
    }

    @Override
    public String toString() {
        return "[Session " + sessionId + ", " + getCipherSuite() + "]";
    }
}
