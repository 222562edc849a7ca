package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/*
 * Encrypts and decrypts record fragments with the bulk cipher of the
 * negotiated cipher suite (stream, CBC with padding, or GCM).
 */
final class RecordCipher {

    // cipher&pad instance for cipher suites with null ciphers
    static final RecordCipher INSTANCE = new RecordCipher();

    // this is the RecordCipher used when cipher is null
    // just allow flag field and init
    private RecordCipher() {
        cipher = null;
        explicitIv = false;
        key = null;
        protocolVersion = ProtocolVersion.DEFAULT;
    }

    /*
     * Member Variables
     */

    private final ProtocolVersion protocolVersion;

    // symmetric cipher, null if none (cipher suite NULL_CIPHER)
    private final Cipher cipher;

    private final SecretKey key;

    private final boolean explicitIv;

    // blocksize in bytes. Zero if stream cipher.
    private int blockSize;

    private SecureRandom random;

    private AlgorithmParameterSpec ivSpec;

    private SequenceCounter sequenceCounter;

    // the tag length in bytes for GCM
    final static int TAG_LENGTH = 16;

    /*
     * Create a new RecordCipher for the given protocol version, bulk
     * cipher, key and IV. The shared null instance is returned for the
     * null cipher.
     */
    static RecordCipher create(ProtocolVersion protocolVersion,
            CipherSuite.BulkCipher bulkCipher, SecretKey key,
            IvParameterSpec iv, SecureRandom random,
            boolean encrypt) throws NoSuchAlgorithmException {

        if (!bulkCipher.allowed) {
            throw new NoSuchAlgorithmException(strings[19]
                                                + bulkCipher);
        }

        /*
         * Always return the RecordCipher instance when the bulkCipher is with
         * null ciphers.
         */
        if (bulkCipher == CipherSuite.NULL_CIPHER) {
            return INSTANCE;
        }
        return new RecordCipher(protocolVersion, bulkCipher, key, iv,
                random, encrypt);
    }

    private static Hashtable<Integer, IvParameterSpec> zeroIvCache;

    // lookup a zero IV in the cache and create one if not there
    private static IvParameterSpec zeroIv(int ivLen) {
        if (zeroIvCache == null) {
            zeroIvCache = new Hashtable<Integer,IvParameterSpec>(5);
        }
        IvParameterSpec ivSpec = zeroIvCache.get(ivLen);
        if (ivSpec == null) {
            ivSpec = new IvParameterSpec(new byte[ivLen]);
            zeroIvCache.put(ivLen, ivSpec);
        }
        return ivSpec;
    }

    /*
     * Create a new RecordCipher for the given parameters. The
     * IvParameterSpec may be null.
     */
    private RecordCipher(ProtocolVersion protocolVersion,
            CipherSuite.BulkCipher bulkCipher, SecretKey key, IvParameterSpec ivSpec,
            SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {

        try {
            this.protocolVersion = protocolVersion;
            cipher = CryptoUtil.getCipher(bulkCipher.transformation);

            this.key = key;

            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            explicitIv = bulkCipher.explicitIv;

            if (random == null) {
                random = CryptoUtil.getSecureRandom();
            }
            this.random = random;

            // when decrypting from TLS 1.1 on without a given IV,
            // use a zero IV of the cipher's IV size
            if (ivSpec == null && bulkCipher.ivSize != 0
                    && opmode == Cipher.DECRYPT_MODE
                    && protocolVersion.value >= ProtocolVersion.TLS11.value) {

                ivSpec = zeroIv(bulkCipher.ivSize);
            }
            this.ivSpec = ivSpec;

            if (!isGcm(cipher)) { //GCM cipher is initialized before use.

                cipher.init(opmode, key, ivSpec, random);

                if (debug != null && Debug.isOn(strings[4])) {
                    System.out.println(strings[1]
                            + bulkCipher.transformation + strings[7]
                            + cipher.getProvider());
                }
            } else {
                // placeholder parameters; GCM is initialized again for every record
                byte[] initialAad = {1, 1, 1, 1, 1, 1};
                byte[] initialIV = new byte[0];
                GCMParameterSpec s = new GCMParameterSpec(TAG_LENGTH*8, initialIV);
                s.setAAD(initialAad, 0, initialAad.length);
                cipher.init(opmode,key,s);
            }

            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;  // stream cipher
            }

            /*
             * Assign a sequence number instance for cipher suites using
             * Galois/Counter Mode (GCM).
             */
            if ((protocolVersion.value >= ProtocolVersion.TLS11.value)
                    && isGcm(cipher)) {
                sequenceCounter = new SequenceCounter();
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(strings[31]
                        + bulkCipher, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(strings[31]
                    + bulkCipher, e);
        }
    }

    /*
     * Encrypt the data in the given buffer at the given offset with length
     * len. Returns the new length which is encrypted.
     *
     * The buffer must have room for the explicit IV and the padding, or
     * for the GCM explicit nonce and tag.
     */
    int encrypt(byte[] buffer, int offset, int len, byte packet_type) {

        if (cipher == null) {
            return len;
        }
        // TLS cipher packet type required for auth calculation
        if (isGcm(cipher)) {
            return encryptGcm(buffer, offset, len, packet_type);
        }
        try {
            // if padding is required:
            //  1. if protocol version > TLS10,
            //     put a new random IV in front of the data
            //  2. add the padding
            if (blockSize != 0) {

                // check if iv is needed and create new random iv
                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {

                    byte[] newIv = new byte[this.blockSize];
                    this.random.nextBytes(newIv);
                    // Array assignment
                    System.arraycopy(buffer, offset, buffer,
                            offset+newIv.length, len);
                    System.arraycopy(newIv, 0, buffer, offset, newIv.length);
                    len += newIv.length;

                }

                // add record padding
                len = addPadding(buffer, offset, len, blockSize);
            }

            if (debug != null && Debug.isOn(strings[9])) {
                HexDumpEncoder h = new HexDumpEncoder();

                System.out.println(strings[16] + len);

                dumpRange(h, buffer, offset, len);
            }
            // PERFORM ACTUAL ENCRYPTION
            int newLen = cipher.update(buffer, offset, len, buffer, offset);
            // perform check right now, catches the most common errors
            if (newLen != len) {
                throw new RuntimeException(strings[10]
                        + cipher.getProvider().getName());
            }
            return newLen;
        } catch (ShortBufferException e) {
            // should never happen
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /*
     * Encrypt the data in the given buffer. IV and padding are added
     * as required; GCM records are handed to encryptGcmBuffer.
     *
     * The buffer must have room for the explicit IV and the padding, or
     * for the GCM explicit nonce and tag.
     */
    int encryptBuffer(ByteBuffer buffer, Byte pktType) {
        int returnLen;
        int inLen = buffer.remaining();

        if (cipher == null) {
            buffer.position(buffer.limit());
            return inLen;
        }
        // TLS cipher packet type required for auth calculation
        if (isGcm(cipher)) {
            return encryptGcmBuffer(buffer, pktType.byteValue());
        }

        try {
            // Save the start of buffer
            int srcPos = buffer.position();

            // if padding is required:
            // 1. put a new IV in front of the data if protocol version > TLS10
            // 2. add the padding in buffer
            if (blockSize != 0) {

                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {

                    byte[] newIv = new byte[blockSize];
                    random.nextBytes(newIv);
                    // Array assignment
                    byte[] tmpBuf = null;
                    int end = buffer.limit();
                    if (buffer.hasArray()) {
                        int byteOff = buffer.arrayOffset();
                        byte[] byteArray = buffer.array();
                        System.arraycopy(byteArray,
                                srcPos+byteOff,
                                byteArray,
                                srcPos+byteOff+newIv.length,
                                end - srcPos);
                        buffer.limit(end + newIv.length);
                    } else {
                        tmpBuf = new byte[end-srcPos];
                        buffer.get(tmpBuf, 0, end-srcPos);
                        buffer.position(srcPos+newIv.length);
                        buffer.limit(end+newIv.length);
                        buffer.put(tmpBuf);
                    }
                    buffer.position(srcPos);
                    buffer.put(newIv);
                    buffer.position(srcPos);
                }

                // Add record padding
                returnLen = addPaddingBuffer(buffer, blockSize);

                buffer.position(srcPos);
            } else {
                returnLen = inLen;
            }

            if (debug != null && Debug.isOn(strings[9])) {
                HexDumpEncoder h = new HexDumpEncoder();

                System.out.println(strings[16] + returnLen);

                dumpBuffer(h, buffer);
                buffer.position(srcPos);

            }

            // Cipher.update() must always consume the bytes from 'buffer' and
            // return the encrypted data
            ByteBuffer duplicated = buffer.duplicate();
            int count = cipher.update(duplicated, buffer);
            if (buffer.position() != duplicated.position()) {
                throw new RuntimeException(strings[15]);
            }
            if (count != returnLen) {
                throw new RuntimeException(strings[10]
                        + cipher.getProvider().getName());
            }
            return count;
        } catch (ShortBufferException e) {
            // should never happen
            RuntimeException rte = new RuntimeException(e.toString());
            rte.initCause(e);
            throw rte;
        }
    }

    /*
     * Encrypt the remaining data of the given buffer with GCM. The explicit
     * nonce and the ciphertext with tag replace the data. Returns the new
     * end position of the record.
     */
    int encryptGcmBuffer(ByteBuffer buffer, byte packet_type) {
        int crtPosition = buffer.position();
        int remaining = buffer.remaining();
        int crtLimit = buffer.limit();

        byte[] explicitIV = new byte[8];
        random.nextBytes(explicitIV);
        byte[] sequence = sequenceCounter.getSequence();

        //4. build AEAD associated data (aad)
        byte[] aad = buildAad(sequence, packet_type, remaining);

        //5. build the Nonce
        byte[] iv = ((IvParameterSpec)this.ivSpec).getIV();
        byte[] nonce = buildNonce(iv, explicitIV);

        //6. encrypt
        byte[] src = new byte[crtLimit-crtPosition];
        for (int i = 0; i < src.length; i++) {
            src[i] = buffer.get(crtPosition+i);
        }
        if (debug != null && Debug.isOn(strings[9])) {
            HexDumpEncoder h = new HexDumpEncoder();
            System.out.println(strings[29]);
            dumpBytes(h, nonce);
            System.out.println(strings[25]);
            dumpBytes(h, aad);
            System.out.println(strings[28] + remaining);
            dumpBytes(h, src);
        }
        byte[] dest = new byte[ src.length  + RecordCipher.TAG_LENGTH];
        GCMParameterSpec s = new GCMParameterSpec(RecordCipher.TAG_LENGTH*8, nonce);
        s.setAAD(aad, 0, aad.length);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, this.key, s);
            cipher.doFinal(src, 0, src.length, dest, 0);
            if (debug != null && Debug.isOn(strings[9])) {
                HexDumpEncoder h = new HexDumpEncoder();
                System.out.println(strings[24]);  // pretty-print
                dumpBytes(h, dest);
            }
        } catch (Exception e) {
            /* Bulk encryption failed */
            throw new RuntimeException(strings[26] + e.getMessage());
        }

        int newLen = dest.length + explicitIV.length;
        byte[] finalTxt = new byte[newLen];
        System.arraycopy(explicitIV, 0, finalTxt, 0, explicitIV.length);
        System.arraycopy(dest, 0, finalTxt, explicitIV.length, dest.length);

        sequenceCounter.increment();
        int end = crtPosition + newLen;
        buffer.limit(end);
        buffer.position(crtPosition);
        buffer.put(finalTxt, 0, newLen);
        buffer.position(end);

        return end;
    }

    /*
     * Decrypt the data in the given buffer at the given offset with length
     * len. Returns the new length which is decrypted.
     *
     * The returned value is less than or equal to len.
     */

    int decrypt(byte[] buffer, int offset, int len, int hmacLen,
            byte packet_type) throws BadPaddingException {

        if (cipher == null) {
            return len;
        }
        // TLS cipher packet type required for auth calculation

        if (isGcm(cipher)) {
            return decryptGcm(buffer, offset, len, packet_type);

        }
        try {

            // PERFORM ACTUAL DECRYPTION
            // For consistency, update() always takes two array/offset ranges.
            // The first byte[] holds the encrypted data while the second,
            // identical byte[] holds the returned decrypted data.
            // We don't allocate another array because javax.crypto.Cipher
            // supports in-place decryption.

            int newLen = cipher.update(buffer, offset, len, buffer, offset);

            // perform check right now, catches the most common errors
            if (newLen != len) {
                throw new RuntimeException(strings[10]
                        + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[9])) {
                HexDumpEncoder h = new HexDumpEncoder();

                dumpRange(h, buffer, offset, newLen);
            }

            // if padding is required, remove it.
            // omit check if no padding
            // if protocol version > TLS10, remove extra IV
            if (blockSize != 0) {
                newLen = removePadding(buffer, offset, newLen, hmacLen, blockSize, protocolVersion);

                // check if iv is present and remove it.
                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    if (newLen < blockSize) {
                        throw new BadPaddingException(strings[11]);
                    }

                    System.arraycopy(buffer, offset + blockSize, buffer, offset, ((newLen - blockSize)));
                    newLen -= blockSize;
                }
            }
            return newLen;
        } catch (ShortBufferException e) {
            // should never happen
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /*
     * Decrypt the data in the given buffer. All decrypted data
     * remains in the input 'buffer'.
     *
     * Returns the new length which is decrypted.
     *
     */
    int decryptBuffer(ByteBuffer buffer, int hmacLen, byte packet_type)
            throws BadPaddingException {
        int len = buffer.remaining();
        if (cipher == null) {
            buffer.position(buffer.limit());
            return len;
        }
        // TLS cipher packet type required for auth calculation
        if (isGcm(cipher)) {
            return decryptGcmBuffer(buffer, packet_type);
        }

        try {
            int saveStart = buffer.position();

            // Cipher.update() must always consume the bytes from 'buffer' and
            // return the decrypted data
            ByteBuffer duplicated = buffer.duplicate();
            int decrypted = cipher.update(duplicated, buffer);
            // perform check right now, catches the most common errors
            if (decrypted != len) {
                throw new RuntimeException(strings[10]
                        + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[9])) {
                try {
                    HexDumpEncoder h = new HexDumpEncoder();

                    System.out.println(strings[12] + decrypted);

                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    h.encodeBuffer(buffer.duplicate().position(saveStart), bs);
                    System.out.println(bs.toString(strings[13]));
                } catch (IOException ex) {
                }
            }

            // if padding is required, remove it.
            // omit check if no padding
            // if protocol version > TLS10, remove extra IV
            if (blockSize != 0) {
                buffer.position(saveStart);
                decrypted = removePaddingBuffer(buffer, hmacLen, blockSize, protocolVersion);

                // check if iv is present and remove it.
                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    if (decrypted < blockSize) {
                        throw new BadPaddingException(strings[11]);
                    }

                    byte[] tmpBuf = null;
                    int end = buffer.limit();
                    if (buffer.hasArray()) {
                        int byteOff = buffer.arrayOffset();
                        byte[] byteArray = buffer.array();
                        System.arraycopy(byteArray,
                                saveStart+byteOff+blockSize,
                                byteArray,
                                saveStart+byteOff,
                                ((end - saveStart) - blockSize));
                        buffer.limit(end - blockSize);
                    } else {
                        tmpBuf = new byte[(end-saveStart-blockSize)];
                        buffer.position(saveStart+blockSize);
                        buffer.get(tmpBuf);
                        buffer.position(saveStart);
                        buffer.put(tmpBuf);
                        buffer.limit(end - blockSize);
                    }
                    buffer.position(buffer.limit());
                }
            }
            return decrypted;
        } catch (ShortBufferException e) {
            // should never happen
            RuntimeException rte = new RuntimeException(e.toString());
            rte.initCause(e);
            throw rte;
        }
    }

    /*
     * Appends the padding for a multiple of blockSize and returns the
     * padded length. At least one padding byte is always added.
     */
    private static int addPadding(byte[] buffer, int offset,
            int len, int blockSize) {

        int newlen;
        newlen = len + 1;
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte padValue = (byte)(newlen - len);
        if (buffer.length < newlen + offset) {
            throw new IllegalArgumentException(strings[18]);
        }

        int base = offset + len;
        // do padding
        for (int i = 0; i < padValue; i++) {
            buffer[base++] = (byte)(padValue - 1);
        }
        return newlen;
    }

    /*
     * Appends the padding for a multiple of blockSize after the remaining
     * bytes and returns the padded length. At least one padding byte is
     * always added.
     */
    private static int addPaddingBuffer(ByteBuffer buffer, int blockSize) {
        int origLen = buffer.remaining();    // # of bytes w/o padding
        int origPosition = buffer.position();
        int newlen;
        newlen = origLen + 1;
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte padValue = (byte)(newlen - origLen);
        // do padding
        buffer.limit(origPosition + newlen);
        int base = origPosition + origLen;
        for (int i = 0; i < padValue; i++) {
            buffer.put(base++, (byte)(padValue - 1));
        }
        buffer.position(base);
        buffer.limit(base);
        return newlen;
    }

    /*
     * Returns int[2] array.
     *
     * The first entry counts the bytes that differ from the expected
     * padding value, the second the bytes that match it. The range is
     * scanned repeatedly until 257 bytes have been checked.
     */
    private static int[] scanPadding(byte[] buffer, int offset,
            int len, byte expectedPad) {

        if (len <= 0) {
            throw new RuntimeException(strings[33]);
        }

        int[] results = { 0, 0 };
        int i = 0;
        while (i <= 256) {    // a presumed maximum of padding
            for (int j = 0; j < len && i <= 256; j++, i++) {
                if (buffer[offset + j] != expectedPad) {
                    results[0] += 1;
                } else {    // no padding issue detected
                    results[1] += 1;
                }
            }
        }

        return results;
    }

    /*
     * Returns int[2] array.
     *
     * The first entry counts the bytes that differ from the expected
     * padding value, the second the bytes that match it. The remaining
     * bytes are scanned repeatedly until 257 bytes have been checked.
     */
    private static int[] scanPaddingBuffer(ByteBuffer buffer, byte expectedPad) {
        if (!buffer.hasRemaining()) {
            throw new RuntimeException(strings[23]);
        }
        int[] results = { 0, 0 };
        buffer.mark();
        int i = 0;
        while (i <= 256) {    // a presumed maximum of padding
            for (; buffer.hasRemaining() && i <= 256; i++) {
                if (buffer.get() != expectedPad) {
                    results[0] += 1;
                } else {    // no padding issue detected
                    results[1] += 1;
                }
            }
            buffer.reset();
        }
        return results;
    }

    /*
     * Removes the padding bytes, if any.
     * Also does provide a fair amount of sanity/paranoia checks
     * like verifying the padding length.
     */
    private static int removePadding(byte[] buffer, int offset, int len,
            int macLen, int blockSize,
            ProtocolVersion protocolVersion) throws BadPaddingException {

        // last byte in the buffer is (padLen - 1)

        int padOffset = offset + len - 1;
        int padLen = buffer[padOffset] & 0xff;
        int newlen = len - (padLen + 1);

        if ((newlen  - macLen) < 0) {
            scanPadding(buffer, offset, len, (byte)(padLen & 0xff));
            throw new BadPaddingException(strings[20] + padLen);
        }

        int[] results = scanPadding(buffer, offset + newlen,
                padLen + 1, (byte)(padLen & 0xff));

        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[21]);
            }
        } else { // v3.0
            // only the padding length is checked
            if (padLen > blockSize) {
                throw new BadPaddingException(strings[22]);
            }
        }

        return newlen;
    }

    /*
     * Returns the length of the given input length after padding.
     */
    int getOutputSize(int inputLen) {
        int blockSize = this.blockSize;

        if (blockSize != 0) {
            int unit = inputLen + 1;
            if (unit % blockSize != 0) {
                unit += blockSize - 1;
                unit -= unit % blockSize;
            }
            inputLen = unit;
        }

        return inputLen;
    }

    /*
     * Removes the padding bytes, if any.
     * Also does provide a fair amount of sanity/paranoia checks
     * like verifying the padding length.
     *
     * On success, position and limit of 'buffer' are both set to the
     * end of the unpadded data.
     */
    private static int removePaddingBuffer(ByteBuffer buffer,
            int macLen,
            int blockSize,
            ProtocolVersion protocolVersion)
            throws BadPaddingException {

        // last byte in the buffer is (padLen - 1)
        int len = buffer.remaining();
        int origPos = buffer.position();
        int lastByteIx = origPos + len - 1;
        int padLen = buffer.get(lastByteIx) & 0xff;
        int newlen = len - (padLen + 1);

        if ((newlen - macLen) < 0) {
            scanPaddingBuffer(buffer.duplicate(), (byte)(padLen & 0xff));

            throw new BadPaddingException(strings[20] + padLen);
        }

        int[] results = scanPaddingBuffer(buffer.duplicate().position(origPos+newlen),
                (byte)(padLen & 0xff));
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[21]);
            }
        } else { // v3.0
            // only the padding length is checked
            if (padLen > blockSize) {
                throw new BadPaddingException(strings[22]);
            }
        }

        buffer.position(origPos + newlen);
        buffer.limit(origPos + newlen);
        return newlen;
    }


    /**
     * Apply the final ciphering step. Returns null if this fails,
     * also for the null cipher.
     */
    byte[] doFinal(byte[] inputbuf) {

        try {
            return cipher.doFinal(inputbuf);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Wipe the key off.
     */
    void dispose() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
            if ((key != null) && (key instanceof P11Key)) {
                if (debug != null && Debug.isOn(strings[4])) {
                    System.out.println(strings[32]);
                }
                ((P11Key)key).rm();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Is explicit IV required
     */
    boolean isExplicitIv() {
        return explicitIv;
    }

    boolean isNull() {
        return cipher == null;
    }

    // true for a block cipher in CBC mode, whose first record may be split
    boolean isCbcMode() {
        return cipher != null && blockSize != 0 && !isGcm(cipher);
    }

    // is the given record fragment complete?
    boolean isCompleteRecord(int macLen, int fragLen) {
        if (explicitIv == false) {
            return fragLen >= macLen;
        }
        if (fragLen % blockSize != 0) {
            return false;
        }

        // add one for padLen field
        macLen++;
        int requiredLen;
        if (macLen < blockSize) {
            // CBC header must cover first block
            requiredLen = blockSize;
        } else {
            requiredLen = macLen;
        }
        if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
            // add one block for explicit IV.
            requiredLen += blockSize;
        }

        return (fragLen >= requiredLen);
    }

    //
    // private GCM helpers
    //

    private int encryptGcm(byte[] buffer, int offset, int len, byte packet_type) {
        byte[] src = new byte[len];
        System.arraycopy(buffer, offset, src, 0, len);

        byte[] explicitIV = new byte[8];
        random.nextBytes(explicitIV);
        byte[] sequence = sequenceCounter.getSequence();

        //4. build AEAD associated data (aad)
        byte[] aad = buildAad(sequence, packet_type, len);

        //5. build the Nonce
        byte[] iv = ((IvParameterSpec)this.ivSpec).getIV();
        byte[] nonce = buildNonce(iv, explicitIV);

        //6. encrypt the payload
        if (debug != null && Debug.isOn(strings[9])) {

            HexDumpEncoder h = new HexDumpEncoder();

            System.out.println(strings[29]);
            dumpBytes(h, nonce);

            System.out.println(strings[25]);
            dumpBytes(h, aad);

            System.out.println(strings[28] + len);
            dumpBytes(h, src);

        }
        byte[] dest = new byte[src.length + RecordCipher.TAG_LENGTH ];
        GCMParameterSpec s = new GCMParameterSpec(RecordCipher.TAG_LENGTH*8, nonce);
        s.setAAD(aad, 0, aad.length);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, this.key, s);

            if (debug != null && Debug.isOn(strings[4])) {
                System.out.println(strings[1]
                        + cipher.getAlgorithm() + strings[7]
                        + cipher.getProvider());
            }

            cipher.doFinal(src, 0, src.length, dest, 0);
        } catch (Exception e) {
            /* Bulk encryption failed */
            throw new RuntimeException(strings[26]+e.getMessage());
        }

        int newLen = dest.length + explicitIV.length;
        byte[] finalTxt = new byte[newLen];
        System.arraycopy(explicitIV, 0, finalTxt, 0, explicitIV.length);
        System.arraycopy(dest, 0, finalTxt, explicitIV.length, dest.length);

        System.arraycopy(finalTxt, 0, buffer, offset, finalTxt.length);

        if (debug != null && Debug.isOn(strings[9])) {

            HexDumpEncoder h = new HexDumpEncoder();

            System.out.println(strings[30] + dest.length);
            dumpBytes(h, dest);
        }
        sequenceCounter.increment();
        return newLen;
    }

    private int decryptGcmBuffer(ByteBuffer buffer, byte packetType) {
        // get explicit iv
        int crtPosition = buffer.position();
        int crtLimit = buffer.limit();
        byte[] explicitIV = new byte[8];
        for (int i = 0; i < explicitIV.length; i++) {
            explicitIV[i] = buffer.get(crtPosition+i);
        }
        //2. build nonce
        byte[] iv = ((IvParameterSpec)this.ivSpec).getIV();
        byte[] nonce = buildNonce(iv, explicitIV);

        //3. build AAD
        //seq# +  exp length
        int plainTextLen = crtLimit - crtPosition - explicitIV.length - RecordCipher.TAG_LENGTH;
        byte[] aad = buildAad(sequenceCounter.getSequence(), packetType, plainTextLen);

        byte[] src = new byte[plainTextLen + RecordCipher.TAG_LENGTH ];
        byte[] dest = new byte[plainTextLen];

        for (int i = 0; i < src.length; i++) {
            src[i] =  buffer.get(crtPosition+8+i);
        }

        try {
            GCMParameterSpec s = new GCMParameterSpec(RecordCipher.TAG_LENGTH*8, nonce);
            s.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, this.key, s);

            if (debug != null && Debug.isOn(strings[4])) {
                System.out.println(strings[1]
                        + cipher.getAlgorithm() + strings[7]
                        + cipher.getProvider());
            }

            cipher.doFinal(src, 0, src.length,  dest, 0);
        } catch (Exception e) { // also thrown when the tag does not match
            throw new RuntimeException(strings[6] + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[9])) {
                HexDumpEncoder h = new HexDumpEncoder();

                System.out.println(strings[0]);
                dumpBytes(h, nonce);

                System.out.println(strings[8]);
                dumpBytes(h, aad);

                System.out.println(strings[5] + plainTextLen);
                dumpBytes(h, dest);
        }

        buffer.put(dest, 0, plainTextLen);
        buffer.limit(crtPosition + plainTextLen);
        sequenceCounter.increment();
        return plainTextLen;
    }


    private int decryptGcm(byte[] buffer, int offset, int len, byte packet_type)
                    throws BadPaddingException {
        // get explicit iv
        byte[] src = new byte[len];
        System.arraycopy(buffer, offset, src, 0, len);

        byte[] explicitIV = new byte[8];
        System.arraycopy(src, 0,  explicitIV, 0, explicitIV.length);

        //2. build nonce
        byte[] iv = ((IvParameterSpec)this.ivSpec).getIV();
        byte[] nonce = buildNonce(iv, explicitIV);

        //3. build aad
        byte[] encText = new byte[src.length - explicitIV.length ];
        System.arraycopy(src, explicitIV.length,  encText, 0, encText.length);

        byte[] aad = buildAad(sequenceCounter.getSequence(), packet_type,
                                (encText.length - RecordCipher.TAG_LENGTH) );

        byte[] dest = new byte[encText.length - RecordCipher.TAG_LENGTH];
        int plainTextLen = dest.length;

        if (debug != null && Debug.isOn(strings[9])) {
                HexDumpEncoder h = new HexDumpEncoder();

                System.out.println(strings[0]);
                dumpBytes(h, nonce);

                System.out.println(strings[8]);
                dumpBytes(h, aad);

                System.out.println(strings[2] + encText.length);
                dumpBytes(h, encText);
        }

        try {
            GCMParameterSpec s = new GCMParameterSpec(RecordCipher.TAG_LENGTH*8, nonce);
            s.setAAD(aad, 0, aad.length);
            cipher.init(Cipher.DECRYPT_MODE, this.key, s);

            if (debug != null && Debug.isOn(strings[4])) {
                System.out.println(strings[1]
                        + cipher.getAlgorithm() + strings[7]
                        + cipher.getProvider());
            }

            cipher.doFinal(encText, 0, encText.length,  dest, 0);
        } catch (Exception e) {
              throw new RuntimeException(strings[6] + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[9])) {
                HexDumpEncoder h = new HexDumpEncoder();
                System.out.println(strings[5] + plainTextLen);

                dumpBytes(h, dest);
        }

        int newLen = len - explicitIV.length - RecordCipher.TAG_LENGTH;
        System.arraycopy(dest, 0, buffer, offset, dest.length);
        sequenceCounter.increment();
        return newLen;
    }

    private boolean isGcm(Cipher cipher) {
        return (cipher.getAlgorithm().equalsIgnoreCase(strings[14]));
    }

    /*
     *  Build AEAD aad field
     *  seq#.TLS header (TLSCipherText.type +
     *                   TLSCipherText.version +
     *                   <actual data length>
     */
    private byte[] buildAad(byte[] sequence, byte packetType, int length) {
        byte[] aad = new byte[13];
        System.arraycopy(sequence, 0, aad, 0, sequence.length);
        aad[8] = packetType;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;
        aad[aad.length - 2] = (byte) (length >> 8);
        aad[aad.length - 1] = (byte) length;

        return aad;
    }

    /*
     * build nonce from the fixed IV and the 8-byte explicit part
     */
    private byte[] buildNonce(byte[] iv, byte[] explicitIV) {

        byte[] nonce = new byte[12];
        int fixedIvField  = iv.length;
        System.arraycopy(iv, 0, nonce, 0, fixedIvField);
        System.arraycopy(explicitIV, 0, nonce, fixedIvField, 8);
        return nonce;
    }

    // Pretty-printing; this aids debugging.

    private static void dumpBytes(HexDumpEncoder encoder, byte[] toDump) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        if (toDump == null) {
            System.out.println(strings[17]);
        } else {
            try {
                encoder.encodeBuffer(toDump, bs);
                System.out.println(bs.toString(strings[13]));
                bs.reset();
            } catch (IOException ex) {
            }
        }
    }

    private static void dumpRange(HexDumpEncoder encoder, byte[] buffer,
            int offset, int len) {
        byte[] bb = new byte[len];
        System.arraycopy(buffer, offset, bb, 0, len);
        dumpBytes(encoder, bb);
    }

    private static void dumpBuffer(HexDumpEncoder encoder,
            ByteBuffer buffer) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        if (buffer.limit() == 0) {
            System.out.println(strings[17]);
        } else {
            try {
                encoder.encodeBuffer(buffer, bs);
                System.out.println(bs.toString(strings[13]));
                bs.reset();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Decoding the encrypted strings.
     */
    private static char[] decodeChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    private static String decodeString(char[] chrs) {
        int i = 0;
        if (chrs.length > 0) do {
            int m = 0;
            switch (i % 5) {
                case 0:     m = 15; break;
                case 1:     m = 121; break;
                case 2:     m = 14; break;
                case 3:     m = 127; break;
                default:    m = 68; break;
            }
            chrs[i] ^= m;
        } while (++i < chrs.length);

        return new String(chrs).intern();
    }

    private static final String[] strings;
    private static final Debug debug;
    static {
        String[] s = new String[34];
        int i = 0;
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        s[i++]=decodeString(decodeChars(""));
        strings = s;

        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
}
