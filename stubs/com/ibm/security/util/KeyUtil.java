/*
 * Stand-in for the runtime's key helper (com.ibm.security.util.KeyUtil): the size in bits of
 * a key, read through the JDK's key interfaces.
 */
package com.ibm.security.util;

import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;

public final class KeyUtil {
    private KeyUtil() {
    }

    /* the key size in bits, -1 when it can't be told */
    public static int getKeySize(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getOrder().bitLength();
        }
        if (key instanceof DSAKey) {
            DSAParams params = ((DSAKey) key).getParams();
            return params == null ? -1 : params.getP().bitLength();
        }
        if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        }
        if (key instanceof SecretKey && "RAW".equals(key.getFormat()) && key.getEncoded() != null) {
            return key.getEncoded().length * 8;
        }
        return -1;
    }
}
