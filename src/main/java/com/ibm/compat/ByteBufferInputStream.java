/*
 * Presents one ByteBuffer as an InputStream, so reads, skips, mark and reset act directly on the
 * buffer's own position and mark. Data runs from the buffer's current position to its limit, and
 * bytes taken here are consumed for anyone else holding the same buffer.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.nio.ByteBuffer;

public class ByteBufferInputStream extends java.io.InputStream {
    protected ByteBuffer buffer;

    private final static int EOF = -1;
    // string table, decoded when the class is loaded
    private static final String[] strings = new String[] { xorToString(preXor("")), xorToString(preXor("")) };
    private final static Debug debug = Debug.getInstance(strings[0], xorToString(preXor("")));
public ByteBufferInputStream(ByteBuffer buffer){
    this.buffer = buffer;
}

/**
 * Clamps to the limit, so a request to skip 10 with 4 bytes left moves the position to the limit
 * and returns 4.
 */
public long skip(long numBytes) {
    long skippedpos = 0;

    if (numBytes >= buffer.remaining()) {
        skippedpos = buffer.limit();
    } else {
        skippedpos = buffer.position() + numBytes;
    }
    int start = buffer.position();
    buffer.position((int) skippedpos);
    return skippedpos - start;
}

public int available(){
    return buffer.remaining();
}

public int	read(){
    int value = 0;

    try{
        // Masking with 0xff turns a signed byte such as -1 into 255, so data never collides with
        // the -1 end-of-stream result.
        value = buffer.get() & 0xff;
    } catch (java.nio.BufferUnderflowException e){
        //if underflow, then we are finished processing
        value = EOF;
    }

        return value;
}

/**
 * Without an earlier mark, this rewinds to index zero and marks there, which can lie before where
 * reading began.
 */
public void reset(){
    try {
        buffer.reset();
    }catch (java.nio.InvalidMarkException e) {
        buffer.position(0);
        buffer.mark();
    }
}

public void close() throws java.io.IOException{
}

public boolean markSupported(){
    return true;
}

/**
 * The readlimit is ignored; the buffer keeps the mark until it is dropped by moving the position
 * below it.
 */
public void mark(int readlimit){
    buffer.mark();
}

/**
 * Copies at most what remains: asking for 100 with 30 left copies 30 and returns 30, and an empty
 * buffer returns -1.
 */
public int read(byte b[], int off, int len){
    int retVal;

    int size = buffer.remaining();
    if(size > 0){
        if (len > size) {
            len = size;
        }
        buffer.get(b, off, len);
        retVal = len;
    } else {
        if(debug != null) {
            if(Debug.isOn(strings[0]))
                debug.println(strings[1]);
        }
        retVal = EOF;
    }
    return retVal;
}
public int read(byte b[]) throws java.io.IOException{
    return read(b, 0, b.length);
}

/**
 * ByteBuffer hashing and equality use the remaining bytes, so both results change as the stream is
 * read.
 */
public int hashCode(){
    return buffer.hashCode();
}

public boolean equals(Object other){
    return other instanceof ByteBufferInputStream && buffer.equals(((ByteBufferInputStream) other).buffer);
}

public String toString(){
    return buffer.toString();
}

private static char[] preXor(String s) {
    char[] chars = s.toCharArray();
    // single-character strings get an extra xor on their only character
    if (chars.length == 1) {
        chars[0] ^= 8;
    }
    return chars;
}

private static String xorToString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
            case 0:
                key = 2;
                break;
            case 1:
                key = 127;
                break;
            case 2:
                key = 18;
                break;
            case 3:
                key = 41;
                break;
            default:
                key = 8;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
}
}
