/*
 * Hands out cached key pairs in two sizes, 512 and 1024 bits, each kept in its own slot of a
 * shared array. A caller asks getKeyPair for a size, and the slot's CachedKeyPair gives out its
 * pair until it has been used 200 times or an hour has passed since it was made. After that the
 * slot is refilled with a freshly generated pair. Lookup and refill happen while holding the lock
 * on the cache array.
 */
package com.ibm.jsse2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class KeyPairCache {

    static private final String[] decodedStrings;
    /**
     * Returns the array unchanged unless it holds exactly one character; that character is first
     * XORed with 0x5e and then goes on to decodeString.
     */
    static private final char[] decodeChars(String value) {
        char chars[] = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // a single character gets an extra mask before decodeString
        chars[0] ^= 0x5e;
        return chars;
    }
    /**
     * XORs each character in place with a key picked by its position modulo 5, then interns the
     * result. For example, index 7 gives 7 % 5 = 2, so it uses key 0x5f.
     */
    static private final String decodeString(char[] chars) {
        char[] array2 = chars;
        int j = chars.length;
        int i = 0;
        while (i < j) {
            int key;
            switch(i%5) {
                 case 0: key = 6; break;
                 case 1: key = 39; break;
                 case 2: key = 0x5f; break;
                 case 3: key = 72; break;
                 default: key = 0x5e; break;
            }
            array2[i] ^= key;
            ++i;
        }
        return new String(array2).intern();
    }
    static {
        String[] s = new String[4];
        s[0]=decodeString(decodeChars(""));
        s[1]=decodeString(decodeChars(""));
        s[2]=decodeString(decodeChars(""));
        s[3]=decodeString(decodeChars(""));
decodedStrings=s;
    }
    /**
     * May be null; the debug print in getKeyPair checks for that before using it.
     */
    static private final Debug debug = Debug.getInstance(decodeString(decodeChars("")));

    private final static int SIZE_512_INDEX = 0;
    private final static int SIZE_1024_INDEX = 1;

    /**
     * Holds one generated pair along with a use counter and an expiry time measured from when it
     * was built.
     */
    private static class CachedKeyPair {
        private static final long LIFETIME_MS = 60 * 60 * 1000L;  // pairs valid for 1 hour
        private static final int MAX_USES = 200;  // maximum number of times a pair may be used
        private long expiresAt;
        private int useCount;
        private KeyPair keyPair;

        private CachedKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            this.expiresAt = System.currentTimeMillis() + LIFETIME_MS;
        }

        /**
         * All three conditions must hold, so the pair becomes unusable once it is null, once 200
         * takes have happened, or once the hour has passed.
         */
        private boolean isUsable() {
            return this.keyPair != null
                && this.useCount < MAX_USES
                && System.currentTimeMillis() < this.expiresAt;
        }

        /**
         * Returns null when the pair is no longer usable and drops its reference, so every later
         * call also returns null until the slot is replaced.
         */
        private KeyPair take() {
            KeyPair toReturn = null;
            if (isUsable()) {
                this.useCount++;
                toReturn = this.keyPair;
            }
            else
                this.keyPair = null;
            return toReturn;
        }
    }

    /**
     * The slots start with a null pair, so the first request for each size always generates a new
     * pair.
     */
    private final CachedKeyPair cache[] = {new CachedKeyPair(null), new CachedKeyPair(null)};

    KeyPair getKeyPair(boolean use512, SecureRandom random) {
        int size = 1024;
        int cacheIndex = SIZE_1024_INDEX;
        KeyPair want;
        if (use512) {
            size = 512;
            cacheIndex = SIZE_512_INDEX;
        }

        // Holding the lock means only one thread can find an exhausted slot and refill it, and the
        // counter is never increased at the same moment by two threads.
        synchronized (cache) {
            want = cache[cacheIndex].take();
            if (want==null) {
                try {
                    KeyPairGenerator g = CryptoUtil.getKeyPairGenerator(decodedStrings[0]);
                    g.initialize(size, random);

                    if ((debug != null) && Debug.isOn(decodedStrings[2])) {
                        System.out.println(decodedStrings[3] + g.getProvider());
                    }
                    cache[cacheIndex] = new CachedKeyPair(g.genKeyPair());
                    // A freshly built pair is usable, so this take succeeds and counts as its
                    // first use.
                    want = cache[cacheIndex].take();
                } catch (Exception e) {
                    // Any failure, whether looking up the generator, initialising it or generating
                    // the pair, is turned into an unchecked exception.
                    throw new RuntimeException(decodedStrings[1] + e);
                }
            }
        }
        return want;
    }
}
