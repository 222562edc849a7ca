/*
 * Tests BufferChunk, which exposes a ByteBuffer's bytes as an array with an offset and length and
 * feeds them to digests, MACs, ciphers and signatures. One case feeds a direct buffer to each
 * engine and compares the result with feeding the plain array. The other case checks wrapping,
 * allocating copies and copying a buffer into a smaller array.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BufferChunkTest {
    /**
     * Thirty-two bytes fill exactly two AES blocks, which the NoPadding cipher needs. Each byte is
     * i*7 cut to a byte, so the data is not all alike.
     */
    private final byte[] data = new byte[32];

    BufferChunkTest() {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
    }

    @Test
    void updatesFromADirectBufferMatchTheArray() throws Exception {
        ByteBuffer direct = BufferChunk.allocate(data, true);
        assertTrue(direct.isDirect());
        BufferChunk chunk = BufferChunk.of(direct);
        assertEquals(data.length, chunk.length);
        // Making the chunk doesn't consume the buffer, so the same buffer can be fed to each
        // engine below.
        assertEquals(0, direct.position());

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        chunk.update(md, direct);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), md.digest());

        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        chunk.update(mac, direct);
        byte[] macOfBuffer = mac.doFinal();
        assertArrayEquals(mac.doFinal(data), macOfBuffer);

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] expected = cipher.doFinal(data);
        ByteBuffer out = ByteBuffer.allocateDirect(64);
        // updateCipher reports 32 output bytes, and update then encrypts the same data again. Out
        // therefore ends with two copies of the ECB output, checked after the flip.
        assertEquals(32, chunk.updateCipher(cipher, direct, out));
        chunk.update(cipher, direct, out);
        // no whole block: the cipher gives back no array at all
        assertEquals(0, chunk.updateCipher(cipher, ByteBuffer.allocate(0), out));
        chunk.update(cipher, ByteBuffer.allocate(0), out);
        // Two full passes of 32 bytes and two empty passes give 64.
        assertEquals(64, out.position());
        byte[] got = new byte[64];
        out.flip().get(got);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(expected, java.util.Arrays.copyOfRange(got, 32 * i, 32 * (i + 1)));
        }

        // The signature is made over the array and verified over the chunk, so it verifies only if
        // the chunk hands over the same 32 bytes.
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(pair.getPublic());
        chunk.update(verifier, direct);
        assertTrue(verifier.verify(signature));
    }

    @Test
    void wrapAndAllocate() {
        BufferChunk chunk = BufferChunk.of(BufferChunk.wrap(data, 4, 8));
        assertSame(data, chunk.array);
        assertEquals(4, chunk.offset);
        assertEquals(8, chunk.length);

        ByteBuffer heap = BufferChunk.allocate(data, 2, 4, false);
        assertFalse(heap.isDirect());
        // allocate copies 4 bytes from index 2 and leaves the buffer ready to read, so it compares
        // equal to a wrap of that range.
        assertEquals(ByteBuffer.wrap(data, 2, 4), heap); // ready to read
        // Offset 30 plus length 4 runs past the end of the 32-byte array.
        assertThrows(IllegalArgumentException.class, () -> BufferChunk.allocate(data, 30, 4, false));

        ByteBuffer source = ByteBuffer.wrap(data);
        byte[] small = new byte[10];
        // Copying stops when the 10-byte array is full, and the source position advances by
        // exactly that much.
        assertEquals(10, BufferChunk.of(source, small).length); // no more than the array holds
        assertEquals(10, source.position());
        assertArrayEquals(java.util.Arrays.copyOf(data, 10), small);
    }
}
