package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake input stream: the bytes of the handshake records received so far, read as TLS
 * integers and vectors. What has been read is added to the handshake hash by {@link #digestNow}.
 */
final class ByteSource extends InputStream {
    private final HandshakeHash hash;
    private byte[] buf = new byte[1024];
    private int pos;
    private int count;
    private int hashed;
    private int markPos;

    ByteSource(HandshakeHash hash) {
        this.hash = hash;
    }

    /* appends the rest of a handshake record */
    void incomingRecord(InputStream record) throws IOException {
        if (pos == count) {
            pos = count = hashed = markPos = 0;
        }
        int n = record.available();
        if (count + n > buf.length) {
            byte[] nb = new byte[Math.max(buf.length * 2, count + n)];
            System.arraycopy(buf, 0, nb, 0, count);
            buf = nb;
        }
        count += record.read(buf, count, n);
    }

    @Override
    public int available() {
        return count - pos;
    }

    @Override
    public int read() throws IOException {
        if (pos >= count) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        return buf[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len > available()) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        return read(new byte[(int) n], 0, (int) n);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int limit) {
        markPos = pos;
    }

    @Override
    public void reset() {
        pos = markPos;
    }

    int getInt8() throws IOException {
        return read();
    }

    int getInt16() throws IOException {
        return (read() << 8) | read();
    }

    int getInt24() throws IOException {
        return (read() << 16) | (read() << 8) | read();
    }

    /* the length byte of a short opaque vector */
    int readLength() throws IOException {
        return getInt8();
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    private byte[] getBytes(int len) throws IOException {
        byte[] b = new byte[len];
        read(b, 0, len);
        return b;
    }

    /* adds the bytes read so far to the handshake hash */
    void digestNow() {
        if (pos > hashed) {
            hash.update(buf, hashed, pos - hashed);
            hashed = pos;
        }
    }

    /* passes over the bytes read so far without hashing them */
    void skipHash() {
        hashed = pos;
    }
}
