package com.ibm.jsse2;

/**
 * The hello extension types this provider reads or writes.
 */
enum ExtensionType {
    ELLIPTIC_CURVES(10),
    EC_POINT_FORMATS(11),
    SIGNATURE_ALGORITHMS(13),
    RENEGOTIATION_INFO(0xff01);

    final int id;

    ExtensionType(int id) {
        this.id = id;
    }

    static ExtensionType valueOf(int id) {
        for (ExtensionType c : values()) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }
}
