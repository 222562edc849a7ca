package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A TLS 1.2 signature algorithm: a hash and a signature by their SignatureAndHashAlgorithm ids
 * (RFC 5246 7.4.1.4.1), named as the JCE names the signature. Declared in order of preference.
 * A null constraints object permits every algorithm.
 */
enum SignatureAlgorithm {
    SHA256withECDSA(4, 3), SHA384withECDSA(5, 3), SHA512withECDSA(6, 3),
    SHA256withRSA(4, 1), SHA384withRSA(5, 1), SHA512withRSA(6, 1), SHA256withDSA(4, 2),
    SHA224withECDSA(3, 3), SHA224withRSA(3, 1), SHA224withDSA(3, 2),
    SHA1withECDSA(2, 3), SHA1withRSA(2, 1), SHA1withDSA(2, 2), MD5withRSA(1, 1);

    private static final String[] HASHES = {null, "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
    private static final int[] HASH_SIZES = {0, 16, 20, 28, 32, 48, 64};
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);
    // the algorithms the JCE of this runtime can run
    private static final Set<SignatureAlgorithm> AVAILABLE = EnumSet.noneOf(SignatureAlgorithm.class);

    static {
        for (SignatureAlgorithm a : values()) {
            try {
                CryptoUtil.getSignature(a.name());
                AVAILABLE.add(a);
            } catch (NoSuchAlgorithmException e) {
                // not in this runtime
            }
        }
    }

    final int hash;
    final int signature;

    SignatureAlgorithm(int hash, int signature) {
        this.hash = hash;
        this.signature = signature;
    }

    String getAlgorithmName() {
        return name();
    }

    /* the key algorithm that makes the signature */
    String getKeyAlgorithm() {
        return signature == 1 ? "RSA" : signature == 2 ? "DSA" : "EC";
    }

    /* the algorithm of a pair of ids, null for one this provider does not know */
    static SignatureAlgorithm valueOf(int hash, int signature) {
        for (SignatureAlgorithm a : values()) {
            if (a.hash == hash && a.signature == signature) {
                return a;
            }
        }
        return null;
    }

    static Collection<SignatureAlgorithm> getSupportedAlgorithms(AlgorithmConstraints constraints) {
        return getPermittedAlgorithms(constraints, Arrays.asList(values()));
    }

    /* the peer's algorithms that are in the local list, in the peer's order */
    static Collection<SignatureAlgorithm> getSupportedAlgorithms(Collection<?> local, Collection<?> peer) {
        List<SignatureAlgorithm> r = new ArrayList<>();
        for (Object a : peer) {
            if (local.contains(a)) {
                r.add((SignatureAlgorithm) a);
            }
        }
        return r;
    }

    /* the algorithms that this runtime can run and the constraints permit, in their order */
    static Collection<SignatureAlgorithm> getPermittedAlgorithms(AlgorithmConstraints constraints,
            Collection<?> algorithms) {
        List<SignatureAlgorithm> r = new ArrayList<>();
        for (Object o : algorithms) {
            SignatureAlgorithm a = (SignatureAlgorithm) o;
            if (AVAILABLE.contains(a) && (constraints == null || constraints.permits(SIGNATURE, a.name(), null))) {
                r.add(a);
            }
        }
        return r;
    }

    /* the first algorithm of the list that the key can make */
    static SignatureAlgorithm getPreferableAlgorithm(Collection<?> algorithms, String keyAlgorithm, PrivateKey key) {
        String k = "ECDSA".equals(keyAlgorithm) ? "EC" : keyAlgorithm;
        int bits = key == null ? -1 : CryptoUtil.getKeySize(key);
        for (Object o : algorithms) {
            SignatureAlgorithm a = (SignatureAlgorithm) o;
            // a PKCS #1 signature needs room for the DigestInfo and eleven bytes of padding
            if (a.getKeyAlgorithm().equals(k) && (a.signature != 1 || bits < 0 || bits / 8 >= HASH_SIZES[a.hash] + 30)) {
                return a;
            }
        }
        return null;
    }

    /* the algorithm to sign with for a peer's list; a peer that names none takes SHA-1 (RFC 5246 7.4.1.4.1) */
    static SignatureAlgorithm selectAlgorithm(Collection<?> peer, String keyAlgorithm, PrivateKey key) {
        return getPreferableAlgorithm(peer != null ? peer : EnumSet.of(SHA1withRSA, SHA1withDSA, SHA1withECDSA),
                keyAlgorithm, key);
    }

    /* an ECDSA algorithm, first one whose hash is as long as the key's order (Suite B pairs P-256 with
       SHA-256 and P-384 with SHA-384), else as selectAlgorithm chooses */
    static SignatureAlgorithm selectEcAlgorithm(Collection<?> peer, String keyAlgorithm, PrivateKey key) {
        int size = key == null ? -1 : Math.min(64, (CryptoUtil.getKeySize(key) + 7) / 8);
        for (Object o : peer != null ? peer : Collections.emptyList()) {
            SignatureAlgorithm a = (SignatureAlgorithm) o;
            if (a.signature == 3 && HASH_SIZES[a.hash] == size) {
                return a;
            }
        }
        return selectAlgorithm(peer, keyAlgorithm, key);
    }

    /* the JCE name of the algorithm's hash */
    static String getHashAlgorithmName(SignatureAlgorithm a) {
        return a == null ? null : HASHES[a.hash];
    }

    static Set<String> getHashAlgorithms(Collection<?> algorithms) {
        Set<String> r = new HashSet<>();
        for (Object a : algorithms) {
            r.add(HASHES[((SignatureAlgorithm) a).hash]);
        }
        return r;
    }

    /* the wire form of a list: hash and signature id of each */
    static byte[] toBytes(Collection<?> algorithms) {
        byte[] b = new byte[2 * algorithms.size()];
        int i = 0;
        for (Object o : algorithms) {
            b[i++] = (byte) ((SignatureAlgorithm) o).hash;
            b[i++] = (byte) ((SignatureAlgorithm) o).signature;
        }
        return b;
    }

    /* the algorithms of a list on the wire, those this provider does not know left out */
    static List<SignatureAlgorithm> fromBytes(byte[] b) {
        List<SignatureAlgorithm> r = new ArrayList<>();
        for (int i = 0; i + 1 < b.length; i += 2) {
            SignatureAlgorithm a = valueOf(b[i] & 0xff, b[i + 1] & 0xff);
            if (a != null && !r.contains(a)) {
                r.add(a);
            }
        }
        return r;
    }
}
