package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One received record: the 5-byte header and the fragment. Once decrypted, the plaintext
 * fragment is what this stream reads.
 */
class InputRecord extends ByteArrayInputStream {
    static final int HEADER = 5;
    // the largest fragment of a protected record
    static final int MAX_FRAGMENT = 16384 + 2048;
    private static final Debug debug = Debug.getInstance("record");

    private boolean appDataValid;
    private boolean formatChecks;
    private HandshakeHash handshakeHash;
    private ProtocolVersion helloVersion;
    // the bytes of the record being read, and the length of its fragment
    private int got;
    private int fragmentLength;

    InputRecord() {
        super(new byte[HEADER + 1024], 0, 0);
    }

    /*
     * Reads exactly one record from the peer. What a read timeout interrupts is kept, and the
     * next call goes on with it. The output stream would carry the reply to an SSLv2 hello, a
     * format this provider does not accept.
     */
    void fill(InputStream in, OutputStream out) throws IOException {
        if (got < HEADER) {
            pos = count = 0;
            readUpTo(in, HEADER);
            fragmentLength = checkHeader(buf, 0);
            if (buf.length < HEADER + fragmentLength) {
                buf = Arrays.copyOf(buf, HEADER + fragmentLength);
            }
        }
        readUpTo(in, HEADER + fragmentLength);
        got = 0;
        pos = mark = HEADER;
        count = HEADER + fragmentLength;
    }

    private void readUpTo(InputStream in, int end) throws IOException {
        while (got < end) {
            int n = in.read(buf, got, end - got);
            if (n < 0) {
                throw new EOFException("SSL peer shut down incorrectly");
            }
            got += n;
        }
    }

    /* checks a record header and returns the length of its fragment */
    int checkHeader(byte[] b, int off) throws SSLException {
        checkFormat(b[off], b[off + 1], b[off + 2]);
        formatChecks = false;
        int len = ((b[off + 3] & 0xff) << 8) | (b[off + 4] & 0xff);
        if (len > MAX_FRAGMENT) {
            throw new SSLProtocolException("Bad record size: " + len);
        }
        if (debug != null) {
            System.out.println(Thread.currentThread().getName() + ", READ: " + ProtocolVersion.valueOf(b[off + 1], b[off + 2])
                    + " type " + b[off] + ", length = " + len);
        }
        return len;
    }

    /* the first record after enableFormatChecks must be TLS, every record must be version 3.x */
    void checkFormat(byte type, byte major, byte minor) throws SSLException {
        if (formatChecks && (type < 20 || type > 23 || major != 3)) {
            if ((type & 0x80) != 0 && minor == 1) {
                throw new SSLException("SSLv2 ClientHello not supported");
            }
            throw new SSLException("Unrecognized SSL message, plaintext connection?");
        }
        if (major != 3) {
            throw new SSLProtocolException("Unsupported record version " + (major & 0xff) + "." + (minor & 0xff));
        }
    }

    /*
     * Decrypts the fragment, then checks and strips the MAC. A bad padding does not stop the
     * MAC from being computed, so that it takes as long as a bad MAC.
     */
    void decrypt(CipherState mac, RecordCipher cipher) throws BadPaddingException {
        byte type = contentType();
        int macLen = mac.size();
        int len = count - HEADER;
        if (cipher.isCbcMode() && !cipher.isCompleteRecord(macLen, len)) {
            throw new BadPaddingException("Invalid record length: " + len);
        }
        BadPaddingException bad = null;
        try {
            len = cipher.decrypt(buf, HEADER, len, macLen, type);
        } catch (BadPaddingException e) {
            bad = e;
        }
        if (macLen > 0) {
            int contentLen = len - macLen;
            if (contentLen < 0) {
                if (bad == null) {
                    bad = new BadPaddingException("Record shorter than its MAC");
                }
                contentLen = 0;
            }
            byte[] expected = mac.compute(type, buf, HEADER, contentLen);
            if (bad == null) {
                int diff = 0;
                for (int i = 0; i < macLen; i++) {
                    diff |= expected[i] ^ buf[HEADER + contentLen + i];
                }
                if (diff != 0) {
                    bad = new BadPaddingException("Bad record MAC");
                }
            }
            len = contentLen;
        }
        count = HEADER + len;
        if (bad != null) {
            throw bad;
        }
    }

    byte contentType() {
        return buf[0];
    }

    void setAppDataValid(boolean valid) {
        appDataValid = valid;
    }

    /* does the record hold application data the application may read? */
    boolean isReadable() {
        return appDataValid;
    }

    void setHandshakeHash(HandshakeHash hash) {
        handshakeHash = hash;
    }

    HandshakeHash getHandshakeHash() {
        return handshakeHash;
    }

    void setHelloVersion(ProtocolVersion version) {
        helloVersion = version;
    }

    ProtocolVersion getHelloVersion() {
        return helloVersion;
    }

    /* the next record must look like TLS: a known content type and version 3.x */
    void enableFormatChecks() {
        formatChecks = true;
    }

    /* drops what is left of the record */
    @Override
    public void close() {
        appDataValid = false;
        pos = count;
    }
}
