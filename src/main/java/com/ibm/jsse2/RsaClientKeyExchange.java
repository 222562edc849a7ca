package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * The ClientKeyExchange of RSA key exchange: the 48-byte premaster secret, which starts with the
 * client's highest version, encrypted with the server's RSA key (PKCS #1 v1.5). TLS puts a length
 * before it, SSLv3 does not.
 */
final class RsaClientKeyExchange extends HandshakeMessage {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    SecretKey preMaster;
    private final ProtocolVersion protocolVersion;
    private final byte[] encrypted;

    /* the client's: a new premaster secret, encrypted to the server's key */
    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion maxVersion, SecureRandom random,
            PublicKey key) throws IOException {
        this.protocolVersion = protocolVersion;
        byte[] secret = newSecret(maxVersion, random);
        preMaster = new SecretKeySpec(secret, "TlsPremasterSecret");
        try {
            Cipher c = CryptoUtil.getCipher(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = c.doFinal(secret);
        } catch (GeneralSecurityException e) {
            throw new SSLException("Could not encrypt the RSA premaster secret", e);
        }
    }

    /* the server's: decrypts the premaster secret; whatever goes wrong, decryption or version, leaves
       a random one and nothing else, so that no answer tells a Bleichenbacher attacker anything */
    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion clientVersion, SecureRandom random,
            ByteSource in, int len, PrivateKey key) throws IOException {
        this.protocolVersion = protocolVersion;
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            encrypted = in.getBytes16();
        } else {
            encrypted = new byte[len];
            in.read(encrypted);
        }
        byte[] secret = newSecret(clientVersion, random);
        try {
            Cipher c = CryptoUtil.getCipher(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] s = c.doFinal(encrypted);
            ProtocolVersion v = s.length == 48 ? ProtocolVersion.valueOf(s[0], s[1]) : null;
            if (v != null && (v.equals(clientVersion) || v.equals(protocolVersion))) {
                secret = s;
            } else if (HandshakeProtocol.debug != null) {
                HandshakeProtocol.debug.println("RSA premaster secret of wrong length or version");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            if (HandshakeProtocol.debug != null) {
                HandshakeProtocol.debug.println("RSA premaster secret not decrypted: " + e);
            }
        }
        preMaster = new SecretKeySpec(secret, "TlsPremasterSecret");
    }

    private static byte[] newSecret(ProtocolVersion version, SecureRandom random) {
        byte[] s = new byte[48];
        random.nextBytes(s);
        s[0] = version.major;
        s[1] = version.minor;
        return s;
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        return protocolVersion.value >= ProtocolVersion.TLS10.value ? 2 + encrypted.length : encrypted.length;
    }

    @Override
    void send(HandshakeSocketOutputStream out) throws IOException {
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            out.writeVector16(encrypted);
        } else {
            out.write(encrypted, 0, encrypted.length);
        }
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, RSA PreMasterSecret, " + protocolVersion);
    }
}
