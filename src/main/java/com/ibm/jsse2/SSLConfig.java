package com.ibm.jsse2;

/**
 * The provider's settings.
 */
final class SSLConfig {
    // 0 keeps the client's order of suites, 1 and 2 order them by strength
    static int cipherOrderMode = 0;
    // split the first application record of CBC suites up to TLS 1.0
    static boolean splitEnabled = false;
    // 0: no Suite B profile, 1: 128-bit, 2: 192-bit
    static int suiteBProfile = 0;

    private SSLConfig() {
    }
}
