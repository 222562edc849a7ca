/*
 * Holds renegotiation_info data, which is empty, a copy of given bytes, client verify data
 * followed by server verify data, or bytes read from a hello. On the wire the data goes as a
 * one-byte length and then the bytes. The extension length field is therefore dataLength + 1, and
 * the whole entry takes 5 + dataLength bytes. HelloExtensions builds the parsed form and checks
 * that its encodedLength equals dataLength + 1.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * The renegotiation_info hello extension: the verify data of the last handshake, if any.
 */

final class RenegotiationInfoExtension extends HelloExtension {
    /**
     * Length value written after the extension type.
     */
    final int encodedLength;
    /**
     * Null for EMPTY and for a parsed zero length; the byte[] constructors hold an array even when
     * it is empty.
     */
    final byte[] data;
    final int dataLength;

    /**
     * Shared empty instance: dataLength 0, data null, encodedLength 1, five bytes on the wire.
     */
    static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension((byte)0);
    /**
     * Constructs a RenegotiationInfoExtension without a payload.
     */
    private RenegotiationInfoExtension(byte length) {
        super(ExtensionType.RENEGOTIATION_INFO);
        dataLength = length;
        data = null;
        encodedLength = dataLength + 1;
    }

    /*
     * Constructs a RenegotiationInfoExtension with an arbitrary payload.
     */
    RenegotiationInfoExtension(final byte[] data) {
        super(ExtensionType.RENEGOTIATION_INFO);
        dataLength = data.length;
        // Copied, so later changes to the caller's array do not alter this extension.
        this.data = new byte[dataLength];
        System.arraycopy(data, 0, this.data, 0, data.length);
        encodedLength = dataLength + 1;
    }

    /*
     * Constructs a RenegotiationInfoExtension with a payload which consists of
     * the concatenation of {@code clientVerifyData} followed by
     * {@code serverVerifyData}.
     */
    RenegotiationInfoExtension(
            final byte[] clientVerifyData, final byte[] serverVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO);
        // E.g. 12 bytes from each side give dataLength 24, encodedLength 25 and getEncodedLength
        // 29.
        dataLength = clientVerifyData.length + serverVerifyData.length;
        this.data = new byte[dataLength];
        System.arraycopy(clientVerifyData, 0, this.data, 0, clientVerifyData.length);
        System.arraycopy(
                serverVerifyData, 0, this.data, clientVerifyData.length, serverVerifyData.length);
        encodedLength = dataLength + 1;
    }

    RenegotiationInfoExtension(
            final ByteSource byteSource,
            final int length) throws IOException {
        super(ExtensionType.RENEGOTIATION_INFO);
        // Keeps the extension length as read from the hello rather than deriving it;
        // HelloExtensions rejects it unless it equals dataLength + 1.
        encodedLength = length;
        dataLength = byteSource.readLength();
        // A zero inner length leaves data null, as in EMPTY.
        if (dataLength != 0) {
            data = new byte[dataLength];
            byteSource.read(data);
        } else {
            data = null;
        }
    }
    
    @Override
    int getEncodedLength() {
    	// 2 type bytes + 2 length bytes + 1 inner length byte, then the data;
    	// HelloExtensions.length sums this value.
    	return 5 + dataLength;
    }
    
    @Override
    void writeTo(HandshakeSocketOutputStream s) throws IOException {
        s.writeUint16(type.id);
        s.writeUint16(encodedLength);
        s.writeUint8(dataLength);
        // Data is written only when non-empty because it may be null.
        if (dataLength != 0) {
        	s.write(data);
        }
    }
    
    @Override
    protected  void writeTo(HandshakeRecordOutputStream s) throws IOException {
        // Same layout as the socket form.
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
            // Each result is interned and kept by index for toString.
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Joins fixed STRINGS pieces with the type and dataLength, then appends STRINGS[4] when
        // there is no data, or else each byte with STRINGS[0] between bytes, and closes with
        // STRINGS[2].
        b.append(STRINGS[3] + type +
                STRINGS[5] + dataLength + STRINGS[1]);
        if (data == null) {
            b.append(STRINGS[4]);
        } else {
            for (int i = 0; i < data.length; ++i) {
                if (i != 0) b.append(STRINGS[0]);
                // Masking prints bytes as 0 to 255, so 0xFF shows as 255, not -1.
                b.append(data[i] & 0xFF);
            }
        }
        b.append(STRINGS[2]);
        return b.toString();
    }

}
