package com.ibm.jsse2;

import java.io.IOException;

/**
 * A handshake message that carries an opaque payload.
 */

final class OpaqueMessage extends HandshakeMessage2 {
    /**
     * Length value written after the message type.
     */
    final int encodedLength;
    final byte[] data;
    final int dataLength;

    static final OpaqueMessage EMPTY = new OpaqueMessage((byte)0);
    /**
     * Constructs an OpaqueMessage without a payload.
     */
    private OpaqueMessage(byte length) {
        super(Constants.RENEGOTIATION_INFO);
        dataLength = length;
        data = null;
        encodedLength = dataLength + 1;
    }

    /*
     * Constructs an OpaqueMessage with an arbitrary payload.
     */
    OpaqueMessage(final byte[] data) {
        super(Constants.RENEGOTIATION_INFO);
        dataLength = data.length;
        this.data = new byte[dataLength];
        System.arraycopy(data, 0, this.data, 0, data.length);
        encodedLength = dataLength + 1;
    }

    /*
     * Constructs an OpaqueMessage with a payload which consists of
     * the concatenation of {@code threeBytes} followed by
     * {@code variableData}.
     */
    OpaqueMessage(
            final byte[] threeBytes, final byte[] variableData) {
        super(Constants.RENEGOTIATION_INFO);
        dataLength = threeBytes.length + variableData.length;
        this.data = new byte[dataLength];
        System.arraycopy(threeBytes, 0, this.data, 0, threeBytes.length);
        System.arraycopy(
                variableData, 0, this.data, threeBytes.length, variableData.length);
        encodedLength = dataLength + 1;
    }

    OpaqueMessage(
            final ByteSource byteSource,
            final int length) throws IOException {
        super(Constants.RENEGOTIATION_INFO);
        encodedLength = length;
        dataLength = byteSource.readLength();
        if (dataLength != 0) {
            data = new byte[dataLength];
            byteSource.read(data);
        } else {
            data = null;
        }
    }
    
    @Override
    int getEncodedLength() {
    	return 5 + dataLength;
    }
    
    @Override
    void writeTo(HandshakeSocketOutputStream s) throws IOException {
        s.writeUint16(type.id);
        s.writeUint16(encodedLength);
        s.writeUint8(dataLength);
        if (dataLength != 0) {
        	s.write(data);
        }
    }
    
    @Override
    protected  void writeTo(HandshakeRecordOutputStream s) throws IOException {
        s.writeUint16(type.id);
        s.writeUint16(encodedLength);
        s.writeUint8(dataLength);
        if (dataLength != 0) {
        	s.write(data);
        }
    }

    private static final String[] STRINGS;

    // The strings are stored XOR-encoded with a five character key.
    static {
        String[] encoded = { "", "", "", "", "", "" };
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(STRINGS[3] + type +
                STRINGS[5] + dataLength + STRINGS[1]);
        if (data == null) {
            b.append(STRINGS[4]);
        } else {
            for (int i = 0; i < data.length; ++i) {
                if (i != 0) b.append(STRINGS[0]);
                b.append(data[i] & 0xFF);
            }
        }
        b.append(STRINGS[2]);
        return b.toString();
    }

}
