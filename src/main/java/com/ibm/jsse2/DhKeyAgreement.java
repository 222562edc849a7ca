package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * One side of an ephemeral Diffie-Hellman key exchange: a key pair in the group of the server,
 * and the premaster secret agreed with the peer's public value.
 */
final class DhKeyAgreement {
    private final PrivateKey privateKey;
    private final DHPublicKey publicKey;

    /* a key pair in the server's group, for a client */
    DhKeyAgreement(BigInteger modulus, BigInteger base, SecureRandom random) {
        this(new DHParameterSpec(modulus, base), 0, random);
    }

    /* a key pair in a group of the given size, for a server */
    DhKeyAgreement(int keySize, SecureRandom random) {
        this(null, keySize, random);
    }

    private DhKeyAgreement(DHParameterSpec params, int keySize, SecureRandom random) {
        try {
            KeyPairGenerator g = CryptoUtil.getKeyPairGenerator("DH");
            if (params != null) {
                g.initialize(params, random);
            } else {
                g.initialize(keySize, random);
            }
            KeyPair pair = g.generateKeyPair();
            privateKey = pair.getPrivate();
            publicKey = (DHPublicKey) pair.getPublic();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not generate DH key pair", e);
        }
    }

    BigInteger getModulus() {
        return publicKey.getParams().getP();
    }

    BigInteger getBase() {
        return publicKey.getParams().getG();
    }

    BigInteger getPublicValue() {
        return publicKey.getY();
    }

    /* the premaster secret: the agreed value without its leading zero bytes (RFC 5246 8.1.2);
       a peer value not checked yet is checked first */
    SecretKey getAgreedSecret(BigInteger peerValue, boolean checked) throws IOException {
        try {
            if (!checked) {
                checkPublicValue(peerValue, getModulus());
            }
            KeyAgreement ka = CryptoUtil.getKeyAgreement("DH");
            ka.init(privateKey);
            ka.doPhase(CryptoUtil.getKeyFactory("DH").generatePublic(
                    new DHPublicKeySpec(peerValue, getModulus(), getBase())), true);
            byte[] s = ka.generateSecret();
            int i = 0;
            while (i < s.length - 1 && s[i] == 0) {
                i++;
            }
            return new SecretKeySpec(s, i, s.length - i, "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw new SSLException("Could not generate DH premaster secret", e);
        }
    }

    /* refuses a public value outside 2 .. p - 2 */
    static void checkPublicValue(BigInteger y, BigInteger p) throws InvalidKeyException {
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
        }
    }
}
