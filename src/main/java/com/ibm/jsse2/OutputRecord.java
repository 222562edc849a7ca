package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One record to send: the fragment is written after room for the 5-byte header, then MACed,
 * encrypted and sent. The record is reused once sent. A handshake record feeds the handshake
 * messages written into it to the handshake hash.
 */
class OutputRecord extends ByteArrayOutputStream {
    static final int HEADER = 5;
    static final int MAX_DATA = 16384;
    // room after the fragment for the largest MAC, an explicit IV and the padding
    static final int MAX_TRAILER = 48 + 16 + 16;
    private static final Debug debug = Debug.getInstance("record");

    private final byte type;
    ProtocolVersion version = ProtocolVersion.DEFAULT;
    private ProtocolVersion helloVersion;
    private HandshakeHash hash;
    private int lastHashed = HEADER;
    // -1 until the first record is protected, then 1 if that record starts with a ClientHello
    private int clientHello = -1;

    OutputRecord(byte type) {
        super(type == 23 || type == 22 ? HEADER + MAX_DATA + MAX_TRAILER : 64);
        this.type = type;
        count = HEADER;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    /* the record version of a ClientHello */
    void setHelloVersion(ProtocolVersion version) {
        helloVersion = version;
    }

    /* the handshake hash this record feeds */
    void setHandshakeHash(HandshakeHash hash) {
        this.hash = hash;
    }

    /* adds the handshake bytes written since the last call to the handshake hash */
    void doHashes() {
        if (type == 22 && hash != null && count > lastHashed) {
            hash.update(buf, lastHashed, count - lastHashed);
        }
        lastHashed = count;
    }

    int freeSpace() {
        return HEADER + MAX_DATA - count;
    }

    @Override
    public synchronized void reset() {
        count = HEADER;
        lastHashed = HEADER;
    }

    byte contentType() {
        return type;
    }

    boolean isEmpty() {
        return count == HEADER;
    }

    boolean isAlert(byte description) {
        return type == 21 && count > HEADER + 1 && buf[HEADER + 1] == description;
    }

    void addMac(CipherState mac) {
        doHashes();
        clientHello = clientHello < 0 && type == 22 && count > HEADER && buf[HEADER] == 1 ? 1 : 0;
        if (mac.size() > 0) {
            byte[] m = mac.compute(type, buf, HEADER, count - HEADER);
            write(m, 0, m.length);
            lastHashed = count;
        }
    }

    void encrypt(RecordCipher cipher) {
        if (buf.length < count + MAX_TRAILER) {
            buf = Arrays.copyOf(buf, count + MAX_TRAILER);
        }
        count = HEADER + cipher.encrypt(buf, HEADER, count - HEADER, type);
    }

    /* fills in the header of the protected record; a ClientHello goes with the hello version */
    void writeHeader() {
        ProtocolVersion v = version;
        if (clientHello == 1 && helloVersion != null && helloVersion.major == 3) {
            v = helloVersion;
        }
        int len = count - HEADER;
        buf[0] = type;
        buf[1] = v.major;
        buf[2] = v.minor;
        buf[3] = (byte) (len >> 8);
        buf[4] = (byte) len;
        if (debug != null) {
            System.out.println(Thread.currentThread().getName() + ", WRITE: " + v + " type " + type + ", length = " + len);
        }
    }

    /*
     * Sends the protected record, or adds it to the held bytes when it is held; held bytes go
     * out in front of the next record sent. The record is empty afterwards.
     */
    void send(OutputStream out, boolean holdRecord, ByteArrayOutputStream heldBytes) throws IOException {
        writeHeader();
        try {
            if (holdRecord && heldBytes != null) {
                heldBytes.write(buf, 0, count);
            } else if (heldBytes != null && heldBytes.size() > 0) {
                heldBytes.write(buf, 0, count);
                heldBytes.writeTo(out);
                heldBytes.reset();
                out.flush();
            } else {
                out.write(buf, 0, count);
                out.flush();
            }
        } finally {
            reset();
        }
    }
}
