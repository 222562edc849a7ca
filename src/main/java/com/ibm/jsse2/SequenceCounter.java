package com.ibm.jsse2;

/**
 * The 64-bit record sequence number, kept as the eight bytes that go into a MAC or nonce.
 */
final class SequenceCounter {
    private final byte[] sequence = new byte[8];

    byte[] getSequence() {
        return sequence.clone();
    }

    void increment() {
        for (int i = sequence.length - 1; i >= 0; i--) {
            if (++sequence[i] != 0) {
                break;
            }
        }
    }

    /* true once the counter is about to wrap */
    boolean isExhausted() {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] != (byte) 0xff) {
                return false;
            }
        }
        return true;
    }
}
