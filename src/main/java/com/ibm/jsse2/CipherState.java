package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of one direction of a connection and its record sequence number. TLS uses the HMAC of
 * seq || type || version || length || fragment; SSLv3 its own keyed digest without the version.
 */
final class CipherState {
    // no MAC: the state before the first ChangeCipherSpec
    static final CipherState NULL = new CipherState();

    private final CipherSuite.MacAlg alg;
    private final ProtocolVersion version;
    private final SequenceCounter sequence = new SequenceCounter();
    private final Mac mac;
    // SSLv3: the digest, the MAC secret and the two pads
    private final MessageDigest md;
    private final byte[] secret;
    private final byte[] pad1;
    private final byte[] pad2;

    private CipherState() {
        alg = CipherSuite.MacAlg.M_NULL;
        version = ProtocolVersion.DEFAULT;
        mac = null;
        md = null;
        secret = pad1 = pad2 = null;
    }

    CipherState(CipherSuite.MacAlg alg, ProtocolVersion version, SecretKey macKey)
            throws GeneralSecurityException {
        this.alg = alg;
        this.version = version;
        if (alg.size == 0) {
            mac = null;
            md = null;
            secret = pad1 = pad2 = null;
        } else if (version.value >= ProtocolVersion.TLS10.value) {
            mac = CryptoUtil.getMac(alg.hmac);
            mac.init(macKey);
            md = null;
            secret = pad1 = pad2 = null;
        } else {
            mac = null;
            md = CryptoUtil.getMessageDigest(alg.digest());
            secret = macKey.getEncoded();
            int padLen = alg == CipherSuite.MacAlg.M_MD5 ? 48 : 40;
            pad1 = new byte[padLen];
            pad2 = new byte[padLen];
            Arrays.fill(pad1, (byte) 0x36);
            Arrays.fill(pad2, (byte) 0x5c);
        }
    }

    /* the length of the MAC in bytes */
    int size() {
        return alg.size;
    }

    /* the MAC of the next record's fragment; moves on to the next sequence number */
    byte[] compute(byte type, byte[] buf, int off, int len) {
        if (alg.size == 0) {
            return new byte[0];
        }
        byte[] seq = sequence.getSequence();
        sequence.increment();
        byte[] head = version.value >= ProtocolVersion.TLS10.value
                ? new byte[] {type, version.major, version.minor, (byte) (len >> 8), (byte) len}
                : new byte[] {type, (byte) (len >> 8), (byte) len};
        if (mac != null) {
            mac.update(seq);
            mac.update(head);
            mac.update(buf, off, len);
            return mac.doFinal();
        }
        md.update(secret);
        md.update(pad1);
        md.update(seq);
        md.update(head);
        md.update(buf, off, len);
        byte[] inner = md.digest();
        md.update(secret);
        md.update(pad2);
        md.update(inner);
        return md.digest();
    }

    /* the sequence number is about to wrap: the connection must not go on */
    boolean isExhausted() {
        return sequence.isExhausted();
    }

    /* the sequence number has passed 2^62: time for new keys */
    boolean needsRenegotiation() {
        return (sequence.getSequence()[0] & 0xff) >= 0x40;
    }

    void dispose() {
        if (mac != null) {
            mac.reset();
        }
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
        }
    }
}
