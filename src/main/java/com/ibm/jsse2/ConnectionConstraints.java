/*
 * Combines up to three checks into one AlgorithmConstraints. The first is the constraints in the
 * connection's SSLParameters, the second a list of signature algorithms the peer accepts, and the
 * third names and key-size floors parsed once from the jdk.certpath.disabledAlgorithms security
 * property. A check passes only when every applicable part allows it. The socket and engine
 * constructors differ only in where the parameters come from, and the parameters' constraints are
 * read once, at construction.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.KeyUtil;

import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The algorithm constraints of a connection: those set in its parameters, for TLS 1.2
 * the signature algorithms the peer accepts, and, if asked, the default certificate path
 * constraints of the security property.
 */
final class ConnectionConstraints implements AlgorithmConstraints {
    private static final Set<String> DISABLED = new HashSet<>();
    private static final Map<String, Integer> MIN_KEY_SIZE = new HashMap<>();

    static {
        // entries "NAME" and "NAME keySize < N"; entries with other conditions are left out
        String value = Security.getProperty("jdk.certpath.disabledAlgorithms");
        // For example, "MD2, RSA keySize < 1024" disables MD2 and sets a 1024-bit floor for RSA.
        // An entry with any other shape, such as extra conditions joined by &, is ignored.
        for (String entry : value == null ? new String[0] : value.split(",")) {
            String[] words = entry.trim().split("\\s+");
            // Names are upper-cased so they match the upper-cased algorithm parts and key
            // algorithms checked later.
            String name = words[0].toUpperCase(Locale.ENGLISH);
            if (words.length == 1 && !name.isEmpty()) {
                DISABLED.add(name);
            } else if (words.length == 4 && words[1].equals("keySize") && words[2].equals("<")) {
                // A non-numeric limit makes Integer.valueOf throw, which fails the class
                // initialization.
                MIN_KEY_SIZE.put(name, Integer.valueOf(words[3]));
            }
        }
    }

    private final java.security.AlgorithmConstraints userConstraints;
    private final String[] peerSigAlgs;
    private final boolean withDefaults;

    ConnectionConstraints(SSLSocket socket, boolean withDefaults) {
        this(socket.getSSLParameters(), null, withDefaults);
    }

    ConnectionConstraints(SSLSocket socket, String[] peerSigAlgs, boolean withDefaults) {
        this(socket.getSSLParameters(), peerSigAlgs, withDefaults);
    }

    ConnectionConstraints(SSLEngine engine, boolean withDefaults) {
        this(engine.getSSLParameters(), null, withDefaults);
    }

    ConnectionConstraints(SSLEngine engine, String[] peerSigAlgs, boolean withDefaults) {
        this(engine.getSSLParameters(), peerSigAlgs, withDefaults);
    }

    private ConnectionConstraints(SSLParameters params, String[] peerSigAlgs, boolean withDefaults) {
        this.userConstraints = params.getAlgorithmConstraints();
        // An empty peer list is treated as no list, so it permits every signature algorithm
        // instead of none.
        this.peerSigAlgs = peerSigAlgs == null || peerSigAlgs.length == 0 ? null : peerSigAlgs;
        this.withDefaults = withDefaults;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // The key-only overload skips peerPermits, because it has no algorithm name to match.
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, parameters))
                && peerPermits(primitives, algorithm) && defaultPermits(algorithm, null);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return (userConstraints == null || userConstraints.permits(primitives, key))
                && defaultPermits(null, key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, key, parameters))
                && peerPermits(primitives, algorithm) && defaultPermits(algorithm, key);
    }

    /* a signature algorithm must be one the peer accepts */
    private boolean peerPermits(Set<CryptoPrimitive> primitives, String algorithm) {
        // The peer list restricts only checks whose primitives include SIGNATURE; all others pass.
        if (peerSigAlgs == null || !primitives.contains(CryptoPrimitive.SIGNATURE)) {
            return true;
        }
        for (String alg : peerSigAlgs) {
            // The match is exact apart from case: SHA256withRSA matches sha256withrsa but not
            // SHA256withECDSA.
            if (alg.equalsIgnoreCase(algorithm)) {
                return true;
            }
        }
        return false;
    }

    private boolean defaultPermits(String algorithm, Key key) {
        if (!withDefaults) {
            return true;
        }
        if (algorithm != null) {
            // the parts of a name such as SHA256withRSA or PBEWithSHA1AndDESede
            for (String part : algorithm.toUpperCase(Locale.ENGLISH).split("WITH|AND|/")) {
                if (DISABLED.contains(part) || DISABLED.contains(part.replace("-", ""))) {
                    return false;
                }
            }
        }
        if (key != null) {
            String keyAlg = key.getAlgorithm().toUpperCase(Locale.ENGLISH);
            Integer min = MIN_KEY_SIZE.get(keyAlg);
            // A negative size skips the floor check below.
            int size = KeyUtil.getKeySize(key);
            // With an RSA floor of 1024, a 512-bit RSA key fails and a 2048-bit one passes; a key
            // whose algorithm is disabled outright fails at any size.
            if (DISABLED.contains(keyAlg) || (min != null && size >= 0 && size < min)) {
                return false;
            }
        }
        return true;
    }
}
