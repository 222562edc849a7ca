package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A record of an engine: it is protected into a buffer of its own for the engine's queue, or,
 * for application data, straight into the destination of a wrap.
 */
final class EngineOutputRecord extends OutputRecord {
    private final SSLEngineImpl engine;
    // the record holds the Finished message that ends the handshake
    private boolean finishedMsg;

    EngineOutputRecord(byte type, SSLEngineImpl engine) {
        super(type);
        this.engine = engine;
    }

    byte recordType() {
        return contentType();
    }

    /* the next flush carries the last Finished message of the handshake */
    void prepareFlush() {
        finishedMsg = true;
    }

    /* true once, for the record that carries the last Finished message */
    boolean takeFinished() {
        boolean f = finishedMsg;
        finishedMsg = false;
        return f;
    }

    /* protects the record and returns it as a buffer of its own; the record is empty afterwards */
    ByteBuffer seal(CipherState mac, RecordCipher cipher) {
        protect(mac, cipher);
        ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(buf, count));
        reset();
        return b;
    }

    private void protect(CipherState mac, RecordCipher cipher) {
        addMac(mac);
        encrypt(cipher);
        writeHeader();
    }

    /*
     * Protects application data from the wrap's sources into its destination: one record, or
     * a record of one byte and one of the rest when the engine splits CBC records (1/n-1).
     */
    void wrapAppData(IoBuffers bufs, CipherState mac, RecordCipher cipher) {
        int left = bufs.appRemaining();
        if (left > 1 && engine.shouldSplitRecord(cipher, version)) {
            putRecord(bufs, 1, mac, cipher);
            left--;
        }
        putRecord(bufs, Math.min(left, bufs.dest.remaining() - HEADER - MAX_TRAILER), mac, cipher);
    }

    private void putRecord(IoBuffers bufs, int len, CipherState mac, RecordCipher cipher) {
        if (len <= 0) {
            return;
        }
        reset();
        bufs.getAppData(this, Math.min(len, MAX_DATA));
        protect(mac, cipher);
        bufs.dest.put(buf, 0, count);
        reset();
    }
}
