package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * The ClientKeyExchange of Diffie-Hellman key exchange: the client's public value, or nothing when
 * the value is in the client's certificate (implicit).
 */
final class DhClientKeyExchange extends HandshakeMessage {
    private final byte[] publicValue;

    DhClientKeyExchange(BigInteger publicValue) {
        this.publicValue = toBytes(publicValue);
    }

    /* the implicit form */
    DhClientKeyExchange() {
        this.publicValue = null;
    }

    DhClientKeyExchange(ByteSource in) throws IOException {
        this.publicValue = in.getBytes16();
    }

    BigInteger getClientPublicKey() {
        return new BigInteger(1, publicValue);
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        return publicValue == null ? 0 : 2 + publicValue.length;
    }

    @Override
    void send(HandshakeSocketOutputStream out) throws IOException {
        if (publicValue != null) {
            out.writeVector16(publicValue);
        }
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, DH" + (publicValue == null ? ", implicit" : ", Yc " + getClientPublicKey()));
    }
}
