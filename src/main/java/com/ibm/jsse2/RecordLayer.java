package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * The inbound records of an engine: whole records are taken out of the network buffer and
 * decrypted here, and their plaintext is read through the InputRecord side, as a socket's is.
 */
final class RecordLayer extends InputRecord {

    // the engine keeps the state of the connection; the record layer needs none of it
    RecordLayer(SSLEngineImpl engine) {
    }

    /* ready for the first record of a connection, which must look like TLS */
    void initialize() {
        pos = count = mark = 0;
        setAppDataValid(false);
        enableFormatChecks();
    }

    /* the size of the record at the start of src, header included; -1 before a whole header */
    int getPacketSize(ByteBuffer src) throws SSLException {
        if (src.remaining() < HEADER) {
            return -1;
        }
        int p = src.position();
        checkFormat(src.get(p), src.get(p + 1), src.get(p + 2));
        return HEADER + (((src.get(p + 3) & 0xff) << 8) | (src.get(p + 4) & 0xff));
    }

    /* takes the record at the start of src out of it, header checked */
    ByteBuffer readRecord(ByteBuffer src) throws SSLException {
        byte[] header = new byte[HEADER];
        src.duplicate().get(header);
        int len = checkHeader(header, 0);
        ByteBuffer record = src.duplicate();
        record.limit(src.position() + HEADER + len);
        src.position(record.limit());
        return record;
    }

    /*
     * Decrypts a record taken by readRecord and checks its MAC. Returns the plaintext fragment,
     * which is also what this stream reads.
     */
    ByteBuffer decrypt(CipherState mac, RecordCipher cipher, ByteBuffer record) throws BadPaddingException {
        int len = record.remaining();
        if (buf.length < len) {
            buf = Arrays.copyOf(buf, len);
        }
        record.get(buf, 0, len);
        pos = mark = HEADER;
        count = len;
        decrypt(mac, cipher);
        return ByteBuffer.wrap(buf, HEADER, count - HEADER);
    }
}
