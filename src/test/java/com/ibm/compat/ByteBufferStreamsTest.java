/*
 * Tests the input streams over one ByteBuffer and over an array of ByteBuffers. Bytes come back
 * unsigned, and reads and skips cross buffer boundaries. At the end, reads give -1 and skips give
 * 0. Reset returns to the marked byte even in an earlier buffer. The buffers helper splits six
 * bytes into two buffers of three, so every multi-buffer case has its boundary after the third
 * byte.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ByteBufferStreamsTest {

    @Test
    void readsUnsignedBytesThenMinusOneAtTheEnd() throws Exception {
        ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(bytes(0x7F, 0x80, 0xFF, 1, 2, 3)));
        // 0x80 and 0xFF come back as 128 and 255, not as negative bytes, which leaves -1 free to
        // mean end of stream.
        assertEquals(0x7F, in.read());
        assertEquals(0x80, in.read());
        assertEquals(0xFF, in.read());
        byte[] b = new byte[2]; // smaller than the data left
        assertEquals(2, in.read(b));
        assertArrayEquals(bytes(1, 2), b);
        // Only one byte is left, so the read returns 1 and fills b[0] alone.
        assertEquals(1, in.read(b));
        assertEquals(3, b[0]);
        assertEquals(-1, in.read(b));
        assertEquals(-1, in.read(b, 0, 1));
        assertEquals(-1, in.read());

        ByteBufferArrayInputStream two = new ByteBufferArrayInputStream(buffers(0x7F, 0x80, 0xFF, 1, 2, 3));
        assertEquals(0x7F, two.read());
        b = new byte[4];
        // Starting after the first byte, the four bytes take the last two of the first buffer and
        // the first two of the second.
        assertEquals(4, two.read(b, 0, 4)); // across the two buffers
        assertArrayEquals(bytes(0x80, 0xFF, 1, 2), b);
        assertEquals(3, two.read());
        assertEquals(-1, two.read());
        assertEquals(-1, two.read(b, 0, 1));

        two = new ByteBufferArrayInputStream(buffers(1, 2, 3, 4, 5, 6));
        b = new byte[8];
        assertEquals(6, two.read(b)); // asks for more than there is
        assertEquals(-1, two.read(b));
        assertEquals(-1, two.read());
    }

    @Test
    void skipAnswersTheNumberOfBytesSkipped() {
        ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(bytes(1, 2, 3, 4, 5, 6)));
        assertEquals(1, in.read());
        assertEquals(2, in.skip(2));
        assertEquals(4, in.read());
        // At position 4 of 6, skip(10) skips the two bytes left. At the end, skip returns 0 rather
        // than -1.
        assertEquals(2, in.skip(10));
        assertEquals(0, in.skip(1));
        assertEquals(-1, in.read());

        ByteBufferArrayInputStream two = new ByteBufferArrayInputStream(buffers(1, 2, 3, 4, 5, 6));
        assertEquals(2, two.skip(2));
        // Moving from position 2 to 4 crosses the boundary after the third byte, so the next read
        // gives 5.
        assertEquals(2, two.skip(2)); // across the two buffers
        assertEquals(5, two.read());
        assertEquals(1, two.skip(5));
        assertEquals(0, two.available());
        assertEquals(-1, two.read());
    }

    @Test
    void resetGoesBackToTheMarkedByte() throws Exception {
        ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(bytes(1, 2, 3, 4, 5, 6)));
        in.read();
        in.read();
        // Three bytes are consumed past this mark (one read and skip(2)), yet reset still returns
        // to it, so the limit is not enforced.
        in.mark(1); // the read limit is not a position
        assertEquals(3, in.read());
        in.skip(2);
        in.reset();
        assertEquals(3, in.read());

        ByteBufferArrayInputStream two = new ByteBufferArrayInputStream(buffers(1, 2, 3, 4, 5, 6));
        assertEquals(1, two.read());
        two.mark(1);
        byte[] b = new byte[3];
        assertEquals(3, two.read(b, 0, 3));
        assertArrayEquals(bytes(2, 3, 4), b);
        two.reset(); // back into the first buffer
        assertEquals(2, two.read());
        assertEquals(3, two.read());
        // After 1, 2 and 3 the first buffer is used up. The mark set here must survive running off
        // the end of the second buffer.
        two.mark(100); // at the end of the first buffer
        assertEquals(3, two.skip(4)); // only three bytes are left
        assertEquals(-1, two.read());
        two.reset();
        // Reset restores the position before byte 4, so three bytes are available again.
        assertEquals(3, two.available());
        assertEquals(4, two.read());
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static ByteBuffer[] buffers(int... values) {
        byte[] b = bytes(values);
        // slice gives each buffer its own index 0 and a limit of 3, so the stream sees two
        // separate buffers rather than one view of the array.
        return new ByteBuffer[] {ByteBuffer.wrap(b, 0, 3).slice(), ByteBuffer.wrap(b, 3, 3).slice()};
    }
}
