package com.ibm.jsse2;

import java.io.IOException;

/**
 * A hello extension: its type, then its data after a two-byte length.
 */
abstract class HelloExtension {
    final ExtensionType type;

    HelloExtension(ExtensionType type) {
        this.type = type;
    }

    /* the bytes the extension takes in a hello: type, length and data */
    abstract int getEncodedLength();

    abstract void writeTo(HandshakeSocketOutputStream s) throws IOException;

    protected abstract void writeTo(HandshakeRecordOutputStream s) throws IOException;

    /** An extension whose data is held encoded. */
    static class Data extends HelloExtension {
        private final byte[] data;

        Data(ExtensionType type, byte[] data) {
            super(type);
            this.data = data;
        }

        @Override
        int getEncodedLength() {
            return 4 + data.length;
        }

        @Override
        void writeTo(HandshakeSocketOutputStream s) throws IOException {
            s.writeUint16(type.id);
            s.writeVector16(data);
        }

        @Override
        protected void writeTo(HandshakeRecordOutputStream s) throws IOException {
            s.writeUint16(type.id);
            s.writeVector16(data);
        }

        @Override
        public String toString() {
            return type + ", " + data.length + " bytes";
        }
    }
}
