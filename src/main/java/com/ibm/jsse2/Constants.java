package com.ibm.jsse2;

/**
 * The hello extension types this provider reads or writes.
 */
enum Constants {
    ELLIPTIC_CURVES(10),
    EC_POINT_FORMATS(11),
    SIGNATURE_ALGORITHMS(13),
    RENEGOTIATION_INFO(0xff01);

    final int id;

    Constants(int id) {
        this.id = id;
    }

    static Constants valueOf(int id) {
        for (Constants c : values()) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }
}
