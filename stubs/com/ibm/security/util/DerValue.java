/*
 * Stand-in for the runtime's DER value (com.ibm.security.util.DerValue), with the member
 * CertHostnameVerifier calls: an attribute value of a name, as the JDK's LdapName decoded it
 * (a string, or the bytes of a value that has no string form).
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

    private final Object value;

    /**
     * Wraps a decoded attribute value.
     *
     * @param value
     *            a {@code String}, or the {@code byte[]} encoding of a value that is not a string
     */
    public DerValue(Object value) {
        this.value = value;
    }

    /**
     * Gets the value as a string.
     *
     * @throws IOException
     *             if the value is not a string
     */
    public String getAsString() throws IOException {
        if (value instanceof String) {
            return (String) value;
        }
        throw new IOException("not a string value");
    }
}
