/*
 * Builds a fixed table of cipher suites once, at class load. Each suite pairs a key exchange, a
 * bulk cipher, a record MAC and a PRF with a priority and a lowest protocol version. Suites are
 * indexed by two-byte id and by name, and kept in a list sorted by descending priority, which is
 * the order allSuites hands out. Availability is decided lazily: each bulk cipher is tried once
 * per direction through RecordCipher with a key of its length, and the answer is cached.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher suite: its key exchange, bulk cipher, record MAC and PRF. The static table holds
 * every suite this provider knows, by id and by name, in order of preference.
 */
final class CipherSuite implements Comparable<CipherSuite> {
    /**
     * Filled only by add during static initialization. A later suite with the same id or name
     * would replace the map entry, while ALL would keep both.
     */
    private static final Map<Integer, CipherSuite> BY_ID = new HashMap<>();
    private static final Map<String, CipherSuite> BY_NAME = new HashMap<>();
    /**
     * Sorted at the end of the static block, so iterating it yields the highest priority first.
     */
    private static final List<CipherSuite> ALL = new ArrayList<>();

    enum KeyExchangeAlgorithm {
        K_NULL("NULL"), K_RSA("RSA"), K_RSA_EXPORT("RSA_EXPORT"), K_RSA_FIPS("RSA_FIPS"),
        K_DH_RSA("DH_RSA"), K_DH_DSS("DH_DSS"), K_DHE_DSS("DHE_DSS"), K_DHE_RSA("DHE_RSA"),
        K_DH_ANON("DH_anon"), K_ECDH_ECDSA("ECDH_ECDSA"), K_ECDH_RSA("ECDH_RSA"),
        K_ECDHE_ECDSA("ECDHE_ECDSA"), K_ECDHE_RSA("ECDHE_RSA"), K_ECDH_ANON("ECDH_anon"),
        K_KRB5("KRB5"), K_KRB5_EXPORT("KRB5_EXPORT"), K_SCSV("SCSV");

        final String name;

        KeyExchangeAlgorithm(String name) {
            this.name = name;
        }

        /**
         * True for the ECDH and ECDHE variants, including ECDH_anon; the table uses it to choose
         * names and the 256-bit CBC MAC.
         */
        boolean isEc() {
            return name.startsWith("EC");
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A bulk cipher as the record cipher uses it. */
    static final class BulkCipher {
        final String description;
        final String transformation;
        final String algorithm;
        final int keySize;
        final int ivSize;
        final int fixedIvSize;
        final boolean explicitIv;
        final boolean isCbc;
        /**
         * Fixed at construction from the JCE policy's key-length limit, unlike available, which is
         * computed on first use.
         */
        final boolean allowed;
        /**
         * Stays null until isAvailable first runs; the synchronized method makes the trial run
         * once per cipher.
         */
        private Boolean available;

        BulkCipher(String transformation, int keySize, int ivSize, int fixedIvSize, boolean explicitIv) {
            this.transformation = transformation;
            // The algorithm is the first segment of the transformation, for example AES from
            // AES/CBC/NoPadding. The description adds the key size in bits, so AES_256 reads
            // AES/256.
            this.algorithm = transformation.split("/")[0];
            this.description = algorithm + "/" + (keySize * 8);
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.fixedIvSize = fixedIvSize;
            this.explicitIv = explicitIv;
            // RC4 and NULL have no mode segment, so they give false here.
            this.isCbc = transformation.contains("/CBC/");
            boolean ok;
            try {
                // A key size of 0, as for the null cipher, is always allowed. Otherwise the policy
                // limit must cover the key: AES_256 needs at least 256 bits. Any exception from
                // the lookup counts as not allowed.
                ok = keySize == 0 || Cipher.getMaxAllowedKeyLength(transformation) >= keySize * 8;
            } catch (Exception e) {
                ok = false;
            }
            this.allowed = ok;
        }

        /* whether the project's record cipher can be made for this cipher, both ways */
        synchronized boolean isAvailable() {
            if (available == null) {
                // Both directions must succeed; the && skips the decrypt trial when the encrypt
                // trial has already failed.
                available = tryCreate(true) && tryCreate(false);
            }
            return available;
        }

        /**
         * Builds a TLS 1.0 record cipher in one direction, with a key and IV of the configured
         * lengths, and disposes of it at once. Any exception, checked or unchecked, means
         * unavailable. The null cipher is tried with neither key nor IV.
         */
        private boolean tryCreate(boolean encrypt) {
            try {
                SecretKeySpec key = keySize == 0 ? null
                        : new SecretKeySpec(new byte[keySize], algorithm);
                IvParameterSpec iv = fixedIvSize == 0 ? null : new IvParameterSpec(new byte[fixedIvSize]);
                RecordCipher.create(ProtocolVersion.TLS10, this, key, iv, null, encrypt).dispose();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /** A record MAC algorithm. */
    enum MacAlg {
        /**
         * size is the MAC length in bytes, and hashBlockSize the block size of the underlying
         * hash. M_NULL has size 0, which CipherState treats as sending no MAC; the GCM suites use
         * it.
         */
        M_NULL("NULL", null, 0, 0), M_MD5("MD5", "HmacMD5", 16, 64), M_SHA("SHA", "HmacSHA1", 20, 64),
        M_SHA256("SHA256", "HmacSHA256", 32, 64), M_SHA384("SHA384", "HmacSHA384", 48, 128);

        final String name;
        final String hmac;
        final int size;
        final int hashBlockSize;

        MacAlg(String name, String hmac, int size, int hashBlockSize) {
            this.name = name;
            this.hmac = hmac;
            this.size = size;
            this.hashBlockSize = hashBlockSize;
        }

        /* the digest of the SSLv3 MAC */
        String digest() {
            // Turns the name into a MessageDigest algorithm: SHA becomes SHA-1, SHA256 becomes
            // SHA-256, and MD5 stays MD5.
            return this == M_SHA ? "SHA-1" : name.replace("SHA", "SHA-");
        }
    }

    /** The TLS 1.2 PRF of a suite. */
    enum PRF {
        /**
         * hashLength is the digest output in bytes and blockSize the hash block size. P_NONE has
         * no hash; in this table, only the signalling suite uses it.
         */
        P_NONE("NONE", null, 0, 0), P_SHA256("SHA256", "SHA-256", 32, 64), P_SHA384("SHA384", "SHA-384", 48, 128);

        final String name;
        private final String hashAlg;
        final int hashLength;
        final int blockSize;

        PRF(String name, String hashAlg, int hashLength, int blockSize) {
            this.name = name;
            this.hashAlg = hashAlg;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        String getHashAlgorithm() {
            return hashAlg;
        }
    }

    /**
     * The arguments are transformation, key bytes, IV bytes, fixed IV bytes and explicit IV. GCM
     * keeps a 4-byte fixed part of a 12-byte nonce, while CBC takes a whole block (16 for AES, 8
     * for DESede) as its fixed IV.
     */
    static final BulkCipher NULL_CIPHER = new BulkCipher("NULL", 0, 0, 0, false);
    static final BulkCipher RC4_128 = new BulkCipher("RC4", 16, 0, 0, false);
    static final BulkCipher DESEDE = new BulkCipher("DESede/CBC/NoPadding", 24, 8, 8, true);
    static final BulkCipher AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, 16, true);
    static final BulkCipher AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, 16, true);
    static final BulkCipher AES_128_GCM = new BulkCipher("AES/GCM/NoPadding", 16, 12, 4, true);
    static final BulkCipher AES_256_GCM = new BulkCipher("AES/GCM/NoPadding", 32, 12, 4, true);

    final int id;
    final String name;
    final KeyExchangeAlgorithm keyExchange;
    final BulkCipher cipher;
    final MacAlg macAlg;
    final PRF prf;
    final boolean exportable = false;
    /**
     * A higher value sorts earlier, because compareTo orders by descending priority.
     */
    final int priority;
    // lowest and highest protocol value the suite may be used with
    final int minVersion;
    /**
     * add always passes 0xffff, so for every suite in this table only minVersion limits supports.
     */
    final int maxVersion;

    private CipherSuite(String name, int id, int priority, KeyExchangeAlgorithm keyExchange,
            BulkCipher cipher, MacAlg macAlg, PRF prf, int minVersion, int maxVersion) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        this.prf = prf;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    /**
     * Assigned in the static block; it has the lowest priority in the table, 1.
     */
    static final CipherSuite RENEGOTIATION_SCSV;

    static {
        // Rows are in order of preference, and their position decides priority, starting with
        // ECDHE_ECDSA.
        KeyExchangeAlgorithm[] kx = {KeyExchangeAlgorithm.K_ECDHE_ECDSA, KeyExchangeAlgorithm.K_ECDHE_RSA,
            KeyExchangeAlgorithm.K_RSA, KeyExchangeAlgorithm.K_ECDH_ECDSA, KeyExchangeAlgorithm.K_ECDH_RSA,
            KeyExchangeAlgorithm.K_DHE_RSA, KeyExchangeAlgorithm.K_DHE_DSS};
        // ids by key exchange (rows as kx above): AES_128_CBC_SHA, AES_256_CBC_SHA, AES_128_CBC_SHA256,
        // AES_256_CBC_SHA256/SHA384, AES_128_GCM_SHA256, AES_256_GCM_SHA384, 3DES_EDE_CBC_SHA, RC4_128_SHA
        int[][] ids = {
            {0xC009, 0xC00A, 0xC023, 0xC024, 0xC02B, 0xC02C, 0xC008, 0xC007},
            {0xC013, 0xC014, 0xC027, 0xC028, 0xC02F, 0xC030, 0xC012, 0xC011},
            {0x002F, 0x0035, 0x003C, 0x003D, 0x009C, 0x009D, 0x000A, 0x0005},
            {0xC004, 0xC005, 0xC025, 0xC026, 0xC02D, 0xC02E, 0xC003, 0xC002},
            {0xC00E, 0xC00F, 0xC029, 0xC02A, 0xC031, 0xC032, 0xC00D, 0xC00C},
            {0x0033, 0x0039, 0x0067, 0x006B, 0x009E, 0x009F, 0x0016, -1},
            {0x0032, 0x0038, 0x0040, 0x006A, 0x00A2, 0x00A3, 0x0013, -1},
        };
        // Each row counts down six AES priorities from 1000: row 0 gets 1000..995 and row 1 gets
        // 994..989. 3DES and RC4 sit 500 and 600 below the row's next value. Row 0 thus gives 3DES
        // 494 and RC4 394, under every AES suite of every row.
        int p = 1000;
        for (int i = 0; i < kx.length; i++) {
            String k = kx[i].name;
            boolean ec = kx[i].isEc();
            // EC rows keep TLS_ names for 3DES and RC4, while the others use SSL_ names, for
            // example SSL_RSA_WITH_RC4_128_SHA.
            String legacy = ec ? "TLS_" : "SSL_";
            // GCM suites carry M_NULL because the AEAD cipher authenticates each record. Their PRF
            // hash matches the key size, and like the SHA-256/384 CBC suites they require TLS 1.2.
            add("TLS_" + k + "_WITH_AES_256_GCM_SHA384", ids[i][5], p--, kx[i], AES_256_GCM, MacAlg.M_NULL, PRF.P_SHA384, ProtocolVersion.TLS12.value);
            add("TLS_" + k + "_WITH_AES_128_GCM_SHA256", ids[i][4], p--, kx[i], AES_128_GCM, MacAlg.M_NULL, PRF.P_SHA256, ProtocolVersion.TLS12.value);
            // For EC rows the 256-bit CBC suite uses SHA384 for both MAC and PRF; the other rows
            // use SHA256, matching the shared id column.
            add("TLS_" + k + "_WITH_AES_256_CBC_" + (ec ? "SHA384" : "SHA256"), ids[i][3], p--, kx[i], AES_256,
                    ec ? MacAlg.M_SHA384 : MacAlg.M_SHA256, ec ? PRF.P_SHA384 : PRF.P_SHA256, ProtocolVersion.TLS12.value);
            add("TLS_" + k + "_WITH_AES_128_CBC_SHA256", ids[i][2], p--, kx[i], AES_128, MacAlg.M_SHA256, PRF.P_SHA256, ProtocolVersion.TLS12.value);
            // A minVersion of 0 lets these SHA-1 CBC suites pass supports under any version.
            add("TLS_" + k + "_WITH_AES_256_CBC_SHA", ids[i][1], p--, kx[i], AES_256, MacAlg.M_SHA, PRF.P_SHA256, 0);
            add("TLS_" + k + "_WITH_AES_128_CBC_SHA", ids[i][0], p--, kx[i], AES_128, MacAlg.M_SHA, PRF.P_SHA256, 0);
            add(legacy + k + "_WITH_3DES_EDE_CBC_SHA", ids[i][6], p - 500, kx[i], DESEDE, MacAlg.M_SHA, PRF.P_SHA256, 0);
            // The DHE rows hold -1 in this column, so add skips them and no DHE RC4 suite is
            // registered.
            add(legacy + k + "_WITH_RC4_128_SHA", ids[i][7], p - 600, kx[i], RC4_128, MacAlg.M_SHA, PRF.P_SHA256, 0);
        }
        // Anonymous suites run from 300 down to 288, below every suite from the loop (the lowest
        // is ECDH_RSA RC4 at 370), so they always sort after them.
        p = 300;
        KeyExchangeAlgorithm anon = KeyExchangeAlgorithm.K_DH_ANON;
        KeyExchangeAlgorithm ecAnon = KeyExchangeAlgorithm.K_ECDH_ANON;
        add("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 0x00A7, p--, anon, AES_256_GCM, MacAlg.M_NULL, PRF.P_SHA384, ProtocolVersion.TLS12.value);
        add("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 0x00A6, p--, anon, AES_128_GCM, MacAlg.M_NULL, PRF.P_SHA256, ProtocolVersion.TLS12.value);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 0x006D, p--, anon, AES_256, MacAlg.M_SHA256, PRF.P_SHA256, ProtocolVersion.TLS12.value);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 0x006C, p--, anon, AES_128, MacAlg.M_SHA256, PRF.P_SHA256, ProtocolVersion.TLS12.value);
        add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 0xC019, p--, ecAnon, AES_256, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xC018, p--, ecAnon, AES_128, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003A, p--, anon, AES_256, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, p--, anon, AES_128, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", 0xC017, p--, ecAnon, DESEDE, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 0x001B, p--, anon, DESEDE, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("TLS_ECDH_anon_WITH_RC4_128_SHA", 0xC016, p--, ecAnon, RC4_128, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("SSL_DH_anon_WITH_RC4_128_MD5", 0x0018, p--, anon, RC4_128, MacAlg.M_MD5, PRF.P_SHA256, 0);
        // Not anonymous, but placed at the end of this block, at priority 288.
        add("SSL_RSA_WITH_RC4_128_MD5", 0x0004, p--, KeyExchangeAlgorithm.K_RSA, RC4_128, MacAlg.M_MD5, PRF.P_SHA256, 0);
        // Null-cipher suites take 100 down to 95. They authenticate records without encrypting
        // them, and they sort after everything except the signalling suite at 1.
        p = 100;
        add("TLS_ECDHE_ECDSA_WITH_NULL_SHA", 0xC006, p--, KeyExchangeAlgorithm.K_ECDHE_ECDSA, NULL_CIPHER, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("TLS_ECDHE_RSA_WITH_NULL_SHA", 0xC010, p--, KeyExchangeAlgorithm.K_ECDHE_RSA, NULL_CIPHER, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("SSL_RSA_WITH_NULL_SHA", 0x0002, p--, KeyExchangeAlgorithm.K_RSA, NULL_CIPHER, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("TLS_RSA_WITH_NULL_SHA256", 0x003B, p--, KeyExchangeAlgorithm.K_RSA, NULL_CIPHER, MacAlg.M_SHA256, PRF.P_SHA256, ProtocolVersion.TLS12.value);
        add("TLS_ECDH_anon_WITH_NULL_SHA", 0xC015, p--, ecAnon, NULL_CIPHER, MacAlg.M_SHA, PRF.P_SHA256, 0);
        add("SSL_RSA_WITH_NULL_MD5", 0x0001, p--, KeyExchangeAlgorithm.K_RSA, NULL_CIPHER, MacAlg.M_MD5, PRF.P_SHA256, 0);
        RENEGOTIATION_SCSV = add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00FF, 1, KeyExchangeAlgorithm.K_SCSV,
                NULL_CIPHER, MacAlg.M_NULL, PRF.P_NONE, 0);
        // A null comparator means natural order, which is descending priority.
        ALL.sort(null);
    }

    private static CipherSuite add(String name, int id, int priority, KeyExchangeAlgorithm kx,
            BulkCipher cipher, MacAlg mac, PRF prf, int minVersion) {
        // -1 marks a row entry with no suite. Such entries return null and never reach the maps or
        // the list.
        if (id < 0) {
            return null;
        }
        CipherSuite s = new CipherSuite(name, id, priority, kx, cipher, mac, prf, minVersion, 0xffff);
        BY_ID.put(id, s);
        BY_NAME.put(name, s);
        ALL.add(s);
        return s;
    }

    static CipherSuite valueOf(String name) {
        // A null name and an unknown name both throw, so callers never get null back.
        CipherSuite s = name == null ? null : BY_NAME.get(name);
        if (s == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return s;
    }

    /* the suite of an id, null for an unknown one */
    static CipherSuite valueOf(int id1, int id2) {
        // Joins the two hello bytes big-endian: 0xC0 and 0x2F give 0xC02F, which is
        // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256. The masks stop negative bytes from spreading sign
        // bits.
        return BY_ID.get(((id1 & 0xff) << 8) | (id2 & 0xff));
    }

    /**
     * Returns the table's own list rather than a copy, so any change made through it alters the
     * table.
     */
    static Collection<CipherSuite> allSuites() {
        return ALL;
    }

    /* whether the suite can run here: the record cipher can be made and the key exchange is implemented */
    boolean isAvailable() {
        // The signalling suite and the Kerberos exchanges are never available. Any other suite
        // needs its key size within the JCE policy and a record cipher that builds in both
        // directions. The costly trial runs only once allowed is true.
        return keyExchange != KeyExchangeAlgorithm.K_SCSV && cipher.allowed && cipher.isAvailable()
                && keyExchange != KeyExchangeAlgorithm.K_KRB5 && keyExchange != KeyExchangeAlgorithm.K_KRB5_EXPORT;
    }

    /* whether the suite may be used with the given version */
    boolean supports(ProtocolVersion version) {
        // For example, a GCM suite with minVersion TLS12.value rejects TLS 1.1, whose value is
        // lower.
        return version.value >= minVersion && version.value <= maxVersion;
    }

    @Override
    public int compareTo(CipherSuite other) {
        // Subtracting in reverse puts the higher priority first. Priorities here lie between 1 and
        // 1000, so the difference cannot overflow.
        return other.priority - priority;
    }

    @Override
    public String toString() {
        return name;
    }
}
