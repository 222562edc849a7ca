/*
 * Stand-in for the runtime's hex dump encoder: writes bytes as lines of sixteen, each line the
 * offset, the bytes in hex and their printable characters.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {
    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            b.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    b.append(String.format("%02X ", data[i] & 0xff));
                    text.append(data[i] >= 0x20 && data[i] < 0x7f ? (char) data[i] : '.');
                } else {
                    b.append("   ");
                }
                if (i == line + 7) {
                    b.append(' ');
                }
            }
            b.append(' ').append(text).append(System.lineSeparator());
        }
        out.write(b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        ByteBuffer copy = buffer.duplicate();
        byte[] data = new byte[copy.remaining()];
        copy.get(data);
        encodeBuffer(data, out);
    }
}
