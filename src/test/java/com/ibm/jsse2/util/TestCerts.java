/*
 * Builds the test certificates at class load: DER bytes are assembled by hand, signed with freshly
 * generated EC keys and parsed through CertificateFactory. ca signs intermediate, which signs
 * leaf; otherCa is self-signed and signs nothing else. Validity is fixed from the clock at load
 * time, so tests measure later dates from that moment.
 */
package com.ibm.jsse2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/** A CA, an intermediate CA and a leaf (IP address 127.0.0.1), valid from yesterday for a year. */
final class TestCerts {

    static final long DAY = 24 * 3600 * 1000L;
    static final X509Certificate ca, intermediate, leaf, otherCa;

    /**
     * The same algorithm identifier goes inside the signed part and beside the signature, matching
     * the SHA256withECDSA signature made below.
     */
    private static final byte[] ECDSA_SHA256 = der(0x30, new byte[] {6, 8, 0x2a, (byte) 0x86, 0x48,
            (byte) 0xce, 0x3d, 4, 3, 2});
    /**
     * Incremented on each call to cert, so ca, otherCa, intermediate and leaf get serials 1 to 4
     * in the static initialiser's order.
     */
    private static int serial = 1;

    static {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            KeyPair caKeys = gen.generateKeyPair(), intKeys = gen.generateKeyPair(), otherKeys = gen.generateKeyPair();
            ca = cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), null);
            otherCa = cert("CN=Other CA", otherKeys.getPublic(), "CN=Other CA", otherKeys.getPrivate(), null);
            intermediate = cert("CN=Test Intermediate", intKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), null);
            leaf = cert("CN=leaf.example, O=Test", gen.generateKeyPair().getPublic(), "CN=Test Intermediate",
                    intKeys.getPrivate(), new byte[] {127, 0, 0, 1});
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Issues a CA certificate, or a leaf certificate naming an IP address if {@code ip} is given. */
    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, byte[] ip)
            throws Exception {
        long now = System.currentTimeMillis();
        // A null ip gives the extension the CA certificates carry; otherwise the extension wraps
        // the ip bytes as the address the leaf names.
        byte[] extension = (ip == null)
                ? der(0x30, new byte[] {6, 3, 0x55, 0x1d, 0x13}, der(1, new byte[] {-1}), der(4, der(0x30, der(1, new byte[] {-1}))))
                : der(0x30, new byte[] {6, 3, 0x55, 0x1d, 0x11}, der(4, der(0x30, der(0x87, ip))));
        // Fields in certificate order: version, serial, algorithm, issuer, validity from a day ago
        // to 365 days ahead, subject, the key's encoded form and the extensions.
        byte[] tbs = der(0x30, der(0xa0, der(2, new byte[] {2})), der(2, new byte[] {(byte) serial++}), ECDSA_SHA256,
                new X500Principal(issuer).getEncoded(), der(0x30, time(now - DAY), time(now + 365 * DAY)),
                new X500Principal(subject).getEncoded(), key.getEncoded(), der(0xa3, der(0x30, extension)));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer);
        signature.update(tbs);
        // The signature sits one byte in, leaving a leading zero as the bit string's count of
        // unused bits.
        byte[] sig = signature.sign(), bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(der(0x30, tbs, ECDSA_SHA256, der(3, bits))));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes());
    }

    /** A DER element: tag, length, then the parts. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int n = body.size();
        out.write(tag);
        // Lengths up to 127 take one byte, 128 to 255 get the 0x81 prefix and larger ones 0x82
        // plus two bytes, so a 300-byte body writes 0x82, 0x01, 0x2C, since write keeps only the
        // low eight bits of n.
        if (n > 255) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n > 127) {
            out.write(0x81);
        }
        out.write(n);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
