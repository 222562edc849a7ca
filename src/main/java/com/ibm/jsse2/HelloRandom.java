/*
 * Holds the 32-byte random of a hello, either generated with the time in its first four bytes or
 * read from the peer, and writes it whole.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The 32-byte random of a hello message: four bytes of time, then 28 random bytes.
 */
final class HelloRandom {
    final byte[] randomBytes = new byte[32];

    HelloRandom(SecureRandom random) {
        random.nextBytes(randomBytes);
        // Seconds since the epoch, cut to an int, overwrite bytes 0 to 3 big-endian after the
        // random fill.
        int time = (int) (System.currentTimeMillis() / 1000);
        randomBytes[0] = (byte) (time >> 24);
        randomBytes[1] = (byte) (time >> 16);
        randomBytes[2] = (byte) (time >> 8);
        randomBytes[3] = (byte) time;
    }

    HelloRandom(ByteSource input) throws IOException {
        input.read(randomBytes);
    }

    void write(HandshakeSocketOutputStream s) throws IOException {
        s.write(randomBytes, 0, 32);
    }
}
