/*
 * Carries the client's ECDH point as the bytes of its uncompressed encoding, made from this side's
 * key or read from the peer as an 8-bit-length vector, and sends it back out in the same vector
 * form.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.interfaces.ECPublicKey;

/**
 * The ClientKeyExchange of ECDH key exchange: the client's public point (RFC 4492 5.7).
 */
final class EcdhClientKeyExchange extends HandshakeMessage {
    private final byte[] point;

    EcdhClientKeyExchange(ECPublicKey key) {
        this.point = EcdhKeyAgreement.encodePoint(key);
    }

    EcdhClientKeyExchange(ByteSource in) throws IOException {
        // Read as it comes; length and leading byte are checked only when
        // EcdhKeyAgreement.decodePublicKey decodes the point.
        this.point = in.getBytes8();
    }

    byte[] getEncodedPoint() {
        return point;
    }

    @Override
    int messageType() {
        // 16 is the TLS handshake type of client_key_exchange.
        return 16;
    }

    @Override
    int messageLength() {
        // One length byte plus the point; a secp256r1 point of 65 bytes gives 66.
        return 1 + point.length;
    }

    @Override
    void send(HandshakeSocketOutputStream out) throws IOException {
        out.writeVector8(point);
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, ECDH, point of " + point.length + " bytes");
    }
}
