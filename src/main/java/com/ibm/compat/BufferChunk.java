package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

/**
 * Class to adapt ByteBuffer to ensure that the underlying byte buffer data is
 * used.
 */
public class BufferChunk {
    /**
     * The underlying array containing the data. It may be the array allocated by the
     * user. Check the offset and length of this object.
     */
    public byte[] array;

    /**
     * The index within the array where data begins.
     */
    public int offset;

    /**
     * The number of bytes within this chunk. Note that the underlying array may have
     * a different length than a given chunk. Check the offset and length of this object.
     */
    public int length;

    public static final int NO_INDEX = -1;

    private static boolean debug = false;

    // string table, decoded when the class is loaded
    private static final String[] strings = new String[] { xorToString(""), xorToString(""), xorToString(""), xorToString("") };

    private BufferChunk() {
        //empty initialization created in order to force use of factory methods
    }

    public void update(MessageDigest md, java.nio.ByteBuffer inputBuf) {
		BufferChunk inputChunk = BufferChunk.of(inputBuf);
		md.update(inputChunk.array, inputChunk.offset, inputChunk.length);
    }

    public void update(Signature sig, java.nio.ByteBuffer inputBuf) throws SignatureException {
		BufferChunk inputChunk = BufferChunk.of(inputBuf);
		sig.update(inputChunk.array, inputChunk.offset, inputChunk.length);
    }

    public void update(Cipher c, java.nio.ByteBuffer inputBuf, java.nio.ByteBuffer outBuf)
        throws IllegalStateException, ShortBufferException {
        BufferChunk inputChunk = BufferChunk.of(inputBuf);
        byte[] outArray = c.update(inputChunk.array, inputChunk.offset, inputChunk.length);
        for(int i=0; outArray != null && i<outArray.length; i++){
            outBuf.put(outArray[i]);
        }
    }

    public int updateCipher(Cipher cipher, java.nio.ByteBuffer input, java.nio.ByteBuffer output)
        throws IllegalStateException, ShortBufferException {
        //capture output buffer position for comparison later
        int outPos = output.position();
        BufferChunk inputChunk = BufferChunk.of(input);
        byte[] outArray = cipher.update(inputChunk.array, inputChunk.offset, inputChunk.length);
        for(int i=0; outArray != null && i<outArray.length; i++){
           output.put(outArray[i]);
        }
        //return the number of bytes updated in the output buffer
        return output.position() - outPos;
    }

    public void update(Mac mac, java.nio.ByteBuffer input) throws IllegalStateException {
		BufferChunk inputChunk = BufferChunk.of(input);
		mac.update(inputChunk.array, inputChunk.offset, inputChunk.length);
    }

    public static BufferChunk of(java.nio.ByteBuffer bb) {
		BufferChunk bbc = new BufferChunk();

		//Use the array backing the buffer if there is one; otherwise
        //copy the remaining data out to a new heap array.
		if(bb.hasArray()){
			try {
				bbc.array = bb.array();
				bbc.offset = bb.arrayOffset() + bb.position();
				bbc.length = bb.remaining();
                 if(debug) {
                     System.out.println(strings[2] + bbc.length);
                     System.out.println(strings[3] + bb.arrayOffset());
                }
            } catch(Exception e){
			}
		}
		if(bbc.array == null) {
			//No usable backing array, copy the data without moving the buffer position.
			bbc.offset = 0;
			bbc.length = bb.remaining();
            if(debug){
                System.out.println(strings[1] + bbc.length);
            }

			bbc.array = new byte[bbc.length];
			if(bbc.length > 0){
				int pos = bb.position();
				bb.get(bbc.array, 0, bbc.length);
				bb.position(pos);
			}
        }

        return bbc;
    }

    public static BufferChunk of(java.nio.ByteBuffer bb, byte[] ba, int offset, int max) {
		BufferChunk bbc = new BufferChunk();

		bbc.array = ba;
		bbc.offset = offset;
		 int remaining = bb.remaining();
		 bbc.length = remaining < max ? remaining : max;
         if(debug) {
             System.out.println(strings[0] + bbc.length);
        }

		if(bbc.length > 0){
			bb.get(bbc.array, bbc.offset, bbc.length);
		}
		return bbc;
    }

    public static BufferChunk of(java.nio.ByteBuffer bb, byte[] ba){
		return BufferChunk.of(bb, ba, 0, ba.length);
    }

    public static java.nio.ByteBuffer allocate(byte[] b, boolean isDirect){
        return allocate(b, 0, b.length, isDirect);
    }

    public static java.nio.ByteBuffer allocate(byte[] b, int offset, int max, boolean isDirect) {
        java.nio.ByteBuffer bb = null;
        if ((offset < 0) || (max + offset > b.length)) {
            throw new IllegalArgumentException();
        } else {
            if (isDirect) {
                bb = java.nio.ByteBuffer.allocateDirect(max);
            } else {
                bb = java.nio.ByteBuffer.allocate(max);
            }
            bb.put(b, offset, max);
            bb.flip();
        }
        return bb;
    }

    public static ByteBuffer wrap(byte[] b){
        return wrap(b, 0, b.length);
    }

    public static ByteBuffer wrap(byte[] b, int offset, int length){
        return java.nio.ByteBuffer.wrap(b, offset, length);
    }

    private static String xorToString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
