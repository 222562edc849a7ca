/*
 * Holds an ordered list of cipher suites, and lazily builds the shared supported and default lists
 * from the suite table. Supported keeps every available suite in table order; default also drops
 * null-cipher and anonymous suites. The signalling-suite helpers return new lists and leave the
 * receiver unchanged.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of cipher suites, as enabled on a connection or sent in a hello.
 */
final class CipherSuiteList {
    private static CipherSuiteList supported;
    private static CipherSuiteList defaults;

    private final List<CipherSuite> suites;

    /**
     * Copies the collection, so later changes to the source do not reach this list; duplicates in
     * it are kept.
     */
    CipherSuiteList(Collection<CipherSuite> suites) {
        this.suites = new ArrayList<>(suites);
    }

    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("CipherSuites may not be null");
        }
        suites = new ArrayList<>(names.length);
        for (String name : names) {
            CipherSuite s = CipherSuite.valueOf(name);
            // A repeated name is kept once, at its first position. A null or unknown name throws
            // from CipherSuite.valueOf.
            if (!suites.contains(s)) {
                suites.add(s);
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers build the two lists only once, and both are
     * set together.
     */
    static synchronized void ensureLoaded() {
        if (supported == null) {
            List<CipherSuite> all = new ArrayList<>();
            List<CipherSuite> dflt = new ArrayList<>();
            for (CipherSuite s : CipherSuite.allSuites()) {
                if (s.isAvailable()) {
                    all.add(s);
                    // Defaults leave out suites with no encryption and the anonymous exchanges;
                    // those still appear in the supported list.
                    if (s.cipher != CipherSuite.NULL_CIPHER && s.keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
                            && s.keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON) {
                        dflt.add(s);
                    }
                }
            }
            supported = new CipherSuiteList(all);
            defaults = new CipherSuiteList(dflt);
        }
    }

    static CipherSuiteList getSupported() {
        ensureLoaded();
        return supported;
    }

    static CipherSuiteList getDefault() {
        ensureLoaded();
        return defaults;
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    int size() {
        return suites.size();
    }

    Collection<CipherSuite> collection() {
        return suites;
    }

    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    /* the list with the renegotiation signalling suite added at its end */
    CipherSuiteList withSignalingSuite() {
        // Returns this same instance when the suite is already present, so the result is not
        // always a new list.
        if (contains(CipherSuite.RENEGOTIATION_SCSV)) {
            return this;
        }
        List<CipherSuite> list = new ArrayList<>(suites);
        list.add(CipherSuite.RENEGOTIATION_SCSV);
        return new CipherSuiteList(list);
    }

    CipherSuiteList withoutSignalingSuite() {
        List<CipherSuite> list = new ArrayList<>(suites);
        // remove(Object) drops only the first occurrence; the result is a new list even when the
        // suite was absent.
        list.remove(CipherSuite.RENEGOTIATION_SCSV);
        return new CipherSuiteList(list);
    }

    /* orders the suites by the provider's preference */
    void prioritize() {
        // Sorts this instance in place, highest priority first.
        suites.sort(null);
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }

    @Override
    public String toString() {
        return suites.toString();
    }
}
