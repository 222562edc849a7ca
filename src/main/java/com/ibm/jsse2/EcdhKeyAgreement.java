package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One side of an elliptic curve Diffie-Hellman key exchange (RFC 4492): an ephemeral key pair on a
 * curve, or the fixed key of a certificate, and the premaster secret agreed with the peer's point.
 * Points travel uncompressed: 0x04, then X and Y as long as the field.
 */
final class EcdhKeyAgreement {
    private final PrivateKey privateKey;
    private final ECPublicKey publicKey;

    EcdhKeyAgreement(ECParameterSpec params, SecureRandom random) {
        try {
            KeyPairGenerator g = CryptoUtil.getKeyPairGenerator("EC");
            g.initialize(params, random);
            KeyPair pair = g.generateKeyPair();
            privateKey = pair.getPrivate();
            publicKey = (ECPublicKey) pair.getPublic();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not generate ECDH key pair", e);
        }
    }

    EcdhKeyAgreement(int curveId, SecureRandom random) {
        this(CurveUtil.getParameterSpec(curveId), random);
    }

    /* the fixed key of a certificate, for static ECDH */
    EcdhKeyAgreement(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = (ECPublicKey) publicKey;
    }

    ECPublicKey getEcPublicKey() {
        return publicKey;
    }

    /* the premaster secret agreed with the peer's key: the X coordinate, whole */
    SecretKey computeSecret(PublicKey peer) throws IOException {
        try {
            KeyAgreement ka = CryptoUtil.getKeyAgreement("ECDH");
            ka.init(privateKey);
            ka.doPhase(peer, true);
            return new SecretKeySpec(ka.generateSecret(), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw new SSLException("Could not generate ECDH premaster secret", e);
        }
    }

    /* the premaster secret agreed with the peer's encoded point on this side's curve */
    SecretKey getAgreedSecret(byte[] encodedPoint) throws IOException {
        return computeSecret(decodePublicKey(encodedPoint, publicKey.getParams()));
    }

    static byte[] encodePoint(ECPublicKey key) {
        int n = fieldSize(key.getParams());
        byte[] b = new byte[2 * n + 1];
        b[0] = 4;
        fill(key.getW().getAffineX(), b, 1, n);
        fill(key.getW().getAffineY(), b, 1 + n, n);
        return b;
    }

    static ECPublicKey decodePublicKey(byte[] point, ECParameterSpec params) throws IOException {
        int n = fieldSize(params);
        if (point.length != 2 * n + 1 || point[0] != 4) {
            throw new SSLProtocolException("Unsupported EC point encoding");
        }
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, n + 1)),
                new BigInteger(1, Arrays.copyOfRange(point, n + 1, point.length)));
        try {
            return (ECPublicKey) CryptoUtil.getKeyFactory("EC").generatePublic(new ECPublicKeySpec(w, params));
        } catch (GeneralSecurityException e) {
            throw new SSLException("Invalid EC public key", e);
        }
    }

    private static int fieldSize(ECParameterSpec params) {
        return (params.getCurve().getField().getFieldSize() + 7) / 8;
    }

    /* writes a coordinate big-endian into the n bytes at off */
    private static void fill(BigInteger v, byte[] b, int off, int n) {
        byte[] m = v.toByteArray();
        int len = Math.min(m.length, n);
        System.arraycopy(m, m.length - len, b, off + n - len, len);
    }
}
