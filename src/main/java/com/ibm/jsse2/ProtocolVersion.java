/*
 * Maps between a protocol's two-byte wire value, its major and minor bytes and its name. Shared
 * instances exist for SSLv3 through TLS 1.2, SSLv2Hello and NONE. Lookups by value return a shared
 * instance or a new named one. Lookups by name accept only known names or the generic SSL and TLS.
 * Equality, hashing and ordering all go by value alone.
 */
package com.ibm.jsse2;

/**
 * A protocol version as it travels in records and hellos: SSLv3 to TLS 1.2.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {
    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    private static final ProtocolVersion[] KNOWN = {SSL30, TLS10, TLS11, TLS12, SSL20Hello};

    static final ProtocolVersion DEFAULT = TLS12;
    // record splitting applies up to this version
    static final ProtocolVersion LEGACY = TLS10;

    final int value;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        this.name = name;
        // The high byte is major and the low byte minor; 0x0303 gives 3 and 3, and NONE's -1 gives
        // 0xff for both.
        this.major = (byte) (value >>> 8);
        this.minor = (byte) value;
    }

    static ProtocolVersion valueOf(int major, int minor) {
        // Masking makes signed record bytes count as 0 to 255, so bytes 3 and 1 give 0x0301,
        // TLSv1.
        return valueOf(((major & 0xff) << 8) | (minor & 0xff));
    }

    static ProtocolVersion valueOf(int value) {
        for (ProtocolVersion v : KNOWN) {
            if (v.value == value) {
                return v;
            }
        }
        // Unlisted values get a fresh instance, e.g. 0x0304 becomes "Unknown-3.4"; it still equals
        // any other instance with that value.
        return new ProtocolVersion(value, "Unknown-" + (value >>> 8) + "." + (value & 0xff));
    }

    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion v : KNOWN) {
            // Names match exactly and case-sensitively.
            if (v.name.equals(name)) {
                return v;
            }
        }
        if ("SSL".equals(name) || "TLS".equals(name)) {
            return TLS12;
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        // Values lie between -1 and 0xffff, so the subtraction cannot overflow, and NONE sorts
        // before every version.
        return value - other.value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolVersion && ((ProtocolVersion) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
