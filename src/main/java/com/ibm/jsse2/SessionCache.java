/*
 * Caches resumable sessions, indexed by id and by peer host:port. put stores only rejoinable
 * sessions and links each to this cache; the lookups drop any entry that has since stopped being
 * rejoinable, and trim removes expired entries and, from the least recently used end, entries over
 * the size limit. The maps are touched only under this object's lock; the timeout is volatile so
 * isTimedOut can read it without the lock.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session cache of a context, one for each side: sessions by id (server) and by
 * peer host and port (client). It keeps rejoinable sessions only and drops expired ones.
 */
final class SessionCache implements SSLSessionContext {
    // least recently used first
    private final Map<SessionId, SSLSessionImpl> byId = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keyed as host + ":" + port; a later session for the same peer replaces the earlier one here,
     * while the earlier one stays in byId.
     */
    private final Map<String, SSLSessionImpl> byHost = new HashMap<>();
    /**
     * In seconds; 0 turns expiry off.
     */
    private volatile int timeout = 86400;
    /**
     * 0 means no size limit.
     */
    private int cacheSize = 20480;

    /* the cached session for a peer (client side) */
    synchronized SSLSessionImpl lookupSession(String host, int port) {
        return host == null ? null : usable(byHost.get(host + ":" + port));
    }

    /* the cached session of an id (server side) */
    synchronized SSLSessionImpl get(byte[] id) {
        // SessionId compares by content, so a fresh wrapper finds the entry; the access-ordered
        // map marks the hit as most recently used.
        return usable(byId.get(new SessionId(id)));
    }

    synchronized void put(SSLSessionImpl session) {
        if (!session.isRejoinable()) {
            return;
        }
        byId.put(session.getSessionId(), session);
        if (session.getPeerHost() != null) {
            byHost.put(session.getPeerHost() + ":" + session.getPeerPort(), session);
        }
        // Linking the session lets its invalidate remove it from here.
        session.setContext(this);
        trim();
    }

    synchronized void remove(SessionId id) {
        SSLSessionImpl s = byId.remove(id);
        if (s != null) {
            byHost.values().remove(s);
        }
    }

    boolean isTimedOut(SSLSessionImpl session) {
        // Read once, then multiplied as a long: 86400 * 1000 fits an int, but a timeout above
        // 2147483 seconds would not.
        int t = timeout;
        return t > 0 && System.currentTimeMillis() - session.getCreationTime() > t * 1000L;
    }

    private SSLSessionImpl usable(SSLSessionImpl s) {
        if (s != null && !s.isRejoinable()) {
            remove(s.getSessionId());
            return null;
        }
        return s;
    }

    /* drops expired sessions, then the least recently used ones over the size limit */
    private void trim() {
        // For example, with cacheSize 20480 and 20482 entries the first two in iteration order,
        // the least recently used, go whatever their age; the rest go only if expired.
        int excess = cacheSize > 0 ? byId.size() - cacheSize : 0;
        for (Iterator<SSLSessionImpl> i = byId.values().iterator(); i.hasNext();) {
            SSLSessionImpl s = i.next();
            if (excess-- > 0 || isTimedOut(s)) {
                i.remove();
                byHost.values().remove(s);
            }
        }
    }

    @Override
    public synchronized SSLSession getSession(byte[] sessionId) {
        if (sessionId == null) {
            throw new NullPointerException("session id cannot be null");
        }
        return get(sessionId);
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        // Trimmed first so ids of expired sessions are not listed.
        trim();
        List<byte[]> ids = new ArrayList<>();
        for (SessionId id : byId.keySet()) {
            ids.add(id.getId());
        }
        return Collections.enumeration(ids);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        timeout = seconds;
        trim();
    }

    @Override
    public int getSessionTimeout() {
        return timeout;
    }

    @Override
    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        cacheSize = size;
        trim();
    }

    @Override
    public synchronized int getSessionCacheSize() {
        return cacheSize;
    }
}
