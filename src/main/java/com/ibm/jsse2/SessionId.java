/*
 * Wraps session id bytes with content-based equals and hashCode, so ids serve as map keys; the
 * bytes are cloned on the way in and out.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A session identifier of up to 32 bytes.
 */
final class SessionId {
    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    SessionId(boolean isRejoinable, SecureRandom random) {
        // A non-rejoinable id is empty, so nextBytes fills nothing.
        this.id = new byte[isRejoinable ? 32 : 0];
        random.nextBytes(this.id);
    }

    byte[] getId() {
        return id.clone();
    }

    int length() {
        return id.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionId && Arrays.equals(id, ((SessionId) o).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < id.length; i++) {
            // Unsigned values, e.g. bytes 0x01 and 0xff print as {1, 255}.
            b.append(i == 0 ? "" : ", ").append(id[i] & 0xff);
        }
        return b.append('}').toString();
    }
}
