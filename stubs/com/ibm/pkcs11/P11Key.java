/*
 * Stand-in for a key held on a PKCS#11 token: such a key is removed from the token when the
 * record cipher that used it is disposed. No token is attached here.
 */
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {
    /** Removes the key from its token. */
    void rm();
}
