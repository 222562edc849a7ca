/*
 * Hands out JCE objects by algorithm name, leaving provider choice to the JCE, and adjusts their
 * exceptions for callers. getCipher folds NoSuchPaddingException into NoSuchAlgorithmException so
 * callers catch one type; getMessageDigest turns a missing algorithm into an unchecked exception.
 * getKeySize and isCurveAvailable report on keys and curves without throwing.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * Access to the JCE: the providers installed in the Java runtime do the cryptography.
 */
final class CryptoUtil {
    /**
     * One generator shared by every caller of getSecureRandom.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }
    }

    /* the digest of a peer certificate kept to compare across renegotiations */
    static MessageDigest getDigest() {
        return getMessageDigest("SHA-256");
    }

    static MessageDigest getMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, so getDigest and other callers need no throws clause; SHA-256 is a digest
            // every Java SE runtime must provide.
            throw new RuntimeException("Algorithm " + algorithm + " not available", e);
        }
    }

    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        return Mac.getInstance(algorithm);
    }

    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static SecureRandom getSecureRandom() {
        return RANDOM;
    }

    /* the size in bits of an RSA, DSA or EC key, -1 when unknown */
    static int getKeySize(Key key) {
        if (key instanceof RSAKey) {
            // RSA size is the modulus length; a 2048-bit modulus gives 2048.
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof ECKey) {
            // EC size is the bit length of the group order; secp256r1 gives 256.
            return ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return ((DSAKey) key).getParams().getP().bitLength();
        }
        return -1;
    }

    /**
     * Accepts whatever ECGenParameterSpec accepts, such as an OID; any failure, checked or
     * runtime, gives false rather than an exception.
     */
    static boolean isCurveAvailable(String oid) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(oid));
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
