package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.nio.ByteBuffer;

public class ByteBufferArrayInputStream extends java.io.InputStream {
    protected ByteBuffer[] buffers;
    private int index = 0;
    private int markIndex = 0;

    private final static int EOF = -1;
    // string table, decoded when the class is loaded
    private static final String[] strings = new String[] { xorToString(preXor("")), xorToString(preXor("")) };
    private final static Debug debug = Debug.getInstance(strings[1], xorToString(preXor("")));
    public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public long skip(long numBytes) {
        long skipped = 0;
        //loop through all available buffers determining what is available
        //to skip while also skipping within the buffers

        for (int i=index; i < buffers.length; i++) {
            if ( numBytes <= buffers[i].remaining()) {
                skipped += numBytes;
                buffers[i].position(buffers[i].position() + (int) numBytes);
                index = i;
                break;
            } else {
                numBytes -= buffers[i].remaining();
                skipped += buffers[i].remaining();
                buffers[i].position(buffers[i].limit());
            }
        }

        return skipped;
    }

    public int available(){
        int available = 0;
        //find the available bytes in all the buffers
        for (int i=index; i < buffers.length; i++) {
            available += buffers[i].remaining();
        }

        return available;
    }

    public int read() {
        int value = 0;

        for (int count = index; count < buffers.length; count++) {
            try {
                value = buffers[count].get() & 0xff;
                index = count;
                break;
            } catch (java.nio.BufferUnderflowException e){
                //if underflow is on the last buffer, then we are finished processing
                if (count == (buffers.length -1)) {
                    value = EOF;
                    index = count;

                }
            }
        }
        return value;
    }

    public int read(byte[] b, int off, int len) {
            int size = 0;
            int bytesRead = 0;
            int retVal = 0;

            //first check if we are on the last buffer in the array
            if (index == (buffers.length - 1)) {
                size = buffers[index].remaining();
                if(size > 0){
                    if (len > size) {
                        len = size;
                    }
                    buffers[index].get(b, off, len);
                    retVal = len;
                } else {
                    if(debug != null) {
                        if(Debug.isOn(strings[1]))
                            debug.println(strings[0]);
                    }
                    retVal = EOF;
                }
            } else {
                //we are not on the last buffer
                for (int count = index; count < buffers.length; count++) {
                    size = buffers[count].remaining();
                    //if all the bytes requested are in this buffer, then process
                    if (len <= size) {
                        buffers[count].get(b, off, len);
                        index = count;
                        retVal = bytesRead + len;
                        break;
                    } else if ((size == 0) && (count == (buffers.length -1))){
                        //if the size is zero, and it is the last buffer, then set
                        //the index and break
                        index = count;
                        retVal = bytesRead > 0 ? bytesRead : EOF;
                        break;
                    } else if (size != 0){
                        //if size is not zero, then get the data and
                        //update the length still needed, the offset in
                        //the array, and the bytes read
                        buffers[count].get(b, off, size);
                        // increment off by the amount of data read from the buffer
                        off += size;
                        bytesRead += size;
                        len -= size;
                        retVal = bytesRead;
                    }
                }
            }

        return retVal;
    }

    public void reset(){
        for (int count = markIndex; count < buffers.length; count++) {
            try {
                buffers[count].reset();
            }catch (java.nio.InvalidMarkException e) {
                buffers[count].position(0);
                buffers[count].mark();
            }
        }
        index = markIndex;
    }

    public void close() throws java.io.IOException {
    }

    public boolean markSupported(){
        return true;
    }

    public void mark(int readlimit){
        markIndex = index;
        for (int count = index; count < buffers.length; count++) {
            buffers[count].mark();
        }
    }

    public int read(byte[] b) throws java.io.IOException{
        return read(b, 0, b.length);
    }

    public int hashCode(){
        return buffers.hashCode();
    }

    public boolean equals(Object other){
        return other instanceof ByteBufferArrayInputStream && buffers.equals(((ByteBufferArrayInputStream) other).buffers);
    }

    public String toString(){
        return buffers.toString();
    }

    private static char[] preXor(String s) {
        char[] chars = s.toCharArray();
        // single-character strings get an extra xor on their only character
        if (chars.length == 1) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
