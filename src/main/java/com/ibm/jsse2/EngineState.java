package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * The outbound side of an engine: the protected handshake, ChangeCipherSpec and alert records
 * waiting for a wrap, each wrap taking one; application data goes out when none is waiting.
 */
final class EngineState {
    // protected records, and FINISHED after the record that ends the handshake
    private final LinkedList<Object> queue = new LinkedList<>();
    private boolean closed;

    synchronized boolean needsWrap() {
        return !queue.isEmpty();
    }

    /* closed, and every record sent */
    synchronized boolean isClosed() {
        return closed && queue.isEmpty();
    }

    synchronized void close() {
        closed = true;
    }

    /* protects the record with the current write state and queues it */
    synchronized void writeRecord(EngineOutputRecord record, CipherState mac, RecordCipher cipher) throws IOException {
        if (record.isEmpty()) {
            return;
        }
        if (closed) {
            throw new IOException("The write side was already closed");
        }
        boolean finished = record.takeFinished();
        queue.add(record.seal(mac, cipher));
        if (finished) {
            queue.add(HandshakeStatus.FINISHED);
        }
    }

    /*
     * Puts one queued record into the destination, or else protects the available application
     * data once the connection has its keys. Returns FINISHED when the record put out ended the
     * handshake, NEED_WRAP when more records wait, otherwise null.
     */
    synchronized HandshakeStatus wrap(EngineOutputRecord appRecord, IoBuffers bufs, CipherState mac, RecordCipher cipher) {
        if (!queue.isEmpty()) {
            bufs.dest.put((ByteBuffer) queue.removeFirst());
            if (queue.isEmpty()) {
                return null;
            }
            if (queue.getFirst() == HandshakeStatus.FINISHED) {
                queue.removeFirst();
                return HandshakeStatus.FINISHED;
            }
            return HandshakeStatus.NEED_WRAP;
        }
        if (!closed && mac != CipherState.NULL && bufs.appRemaining() > 0) {
            appRecord.wrapAppData(bufs, mac, cipher);
        }
        return null;
    }
}
