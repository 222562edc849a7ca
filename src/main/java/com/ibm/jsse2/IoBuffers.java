package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The buffers of one wrap or unwrap call: the network buffer (the source of an unwrap, the
 * destination of a wrap) and the application buffers, with their starting positions so that
 * the bytes used can be counted and a failed call undone.
 */
final class IoBuffers {
    // the network data of an unwrap, null for a wrap
    final ByteBuffer source;
    // the network buffer of a wrap, null for an unwrap
    final ByteBuffer dest;
    private final ByteBuffer net;
    private final ByteBuffer[] app;
    private final int netPos;
    private final int netLimit;
    private final int[] appPos;
    private final int[] appLimit;

    /* for unwrap: network data in, application data out */
    IoBuffers(ByteBuffer src, ByteBuffer[] dsts, int off, int len) {
        this(src, null, dsts, off, len);
    }

    /* for wrap: application data in, network data out */
    IoBuffers(ByteBuffer[] srcs, int off, int len, ByteBuffer dst) {
        this(null, dst, srcs, off, len);
    }

    private IoBuffers(ByteBuffer source, ByteBuffer dest, ByteBuffer[] bufs, int off, int len) {
        if ((source == null && dest == null) || bufs == null) {
            throw new IllegalArgumentException("Buffer is null");
        }
        if (off < 0 || len < 0 || off > bufs.length - len) {
            throw new IndexOutOfBoundsException();
        }
        this.source = source;
        this.dest = dest;
        net = source != null ? source : dest;
        netPos = net.position();
        netLimit = net.limit();
        app = new ByteBuffer[len];
        appPos = new int[len];
        appLimit = new int[len];
        for (int i = 0; i < len; i++) {
            app[i] = bufs[off + i];
            if (app[i] == null) {
                throw new IllegalArgumentException("Buffer " + (off + i) + " is null");
            }
            appPos[i] = app[i].position();
            appLimit[i] = app[i].limit();
        }
    }

    /* the application bytes left: room for an unwrap, data for a wrap */
    int appRemaining() {
        int n = 0;
        for (ByteBuffer b : app) {
            n += b.remaining();
        }
        return n;
    }

    /* the network bytes consumed or produced so far */
    int netBytes() {
        return net.position() - netPos;
    }

    /* the application bytes produced or consumed so far */
    int appBytes() {
        int n = 0;
        for (int i = 0; i < app.length; i++) {
            n += app[i].position() - appPos[i];
        }
        return n;
    }

    /* copies the plaintext of an unwrapped record into the application buffers */
    void putAppData(ByteBuffer data) {
        for (int i = 0; i < app.length && data.hasRemaining(); i++) {
            int n = Math.min(app[i].remaining(), data.remaining());
            ByteBuffer part = data.duplicate();
            part.limit(part.position() + n);
            app[i].put(part);
            data.position(data.position() + n);
        }
        if (data.hasRemaining()) {
            throw new IllegalStateException("No room for " + data.remaining() + " bytes of application data");
        }
    }

    /* moves up to len application bytes into the record */
    void getAppData(OutputRecord r, int len) {
        byte[] tmp = null;
        for (int i = 0; i < app.length && len > 0; i++) {
            int n = Math.min(app[i].remaining(), len);
            if (app[i].hasArray()) {
                r.write(app[i].array(), app[i].arrayOffset() + app[i].position(), n);
                app[i].position(app[i].position() + n);
            } else {
                if (tmp == null || tmp.length < n) {
                    tmp = new byte[n];
                }
                app[i].get(tmp, 0, n);
                r.write(tmp, 0, n);
            }
            len -= n;
        }
    }

    /* undoes a failed call: every buffer back where it started */
    void reset() {
        net.position(netPos);
        for (int i = 0; i < app.length; i++) {
            app[i].position(appPos[i]);
        }
    }

    /* gives the buffers back to the caller with the limits they came with */
    void release() {
        net.limit(netLimit);
        for (int i = 0; i < app.length; i++) {
            app[i].limit(appLimit[i]);
        }
    }
}
