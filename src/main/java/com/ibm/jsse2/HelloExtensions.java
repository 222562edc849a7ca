/*
 * Parses the extensions block of a hello into a list, keeping renegotiation_info,
 * signature_algorithms and elliptic_curves entries and skipping the rest. It also writes the
 * extensions it holds back out. The parsing constructor or add fills the list, and get finds an
 * entry by type. length and write must agree, since write emits length() minus its own two-byte
 * field before the entries.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The extensions of a ClientHello or ServerHello. Those this provider reads are kept; any other is
 * skipped.
 */
final class HelloExtensions {
    private final List<HelloExtension> list = new ArrayList<>();

    HelloExtensions() {
    }

    /* reads the extensions block, len bytes with its own length */
    HelloExtensions(ByteSource in, int len) throws IOException {
        // len counts the two-byte length field too, so the value read must be exactly len - 2;
        // e.g. len 9 gives left 7, room for one extension with n = 3.
        int left = in.getInt16();
        if (left != len - 2) {
            throw new SSLProtocolException("Invalid hello extensions length");
        }
        while (left > 0) {
            int id = in.getInt16();
            int n = in.getInt16();
            // Each entry costs its 4-byte type and length header plus n data bytes; going below
            // zero means an entry runs past the block.
            left -= 4 + n;
            if (left < 0) {
                throw new SSLProtocolException("Invalid hello extension length");
            }
            ExtensionType type = ExtensionType.valueOf(id);
            if (type == ExtensionType.RENEGOTIATION_INFO) {
                // An empty renegotiation_info is rejected as null, and its inner length plus that
                // length's own byte must fill the n bytes exactly.
                RenegotiationInfoExtension info = n == 0 ? null : new RenegotiationInfoExtension(in, n);
                if (info == null || info.dataLength + 1 != n) {
                    throw new SSLProtocolException("Invalid renegotiation_info extension");
                }
                list.add(info);
            } else if (type == ExtensionType.SIGNATURE_ALGORITHMS) {
                list.add(new SignatureAlgorithmsExtension(in, n));
            } else if (type == ExtensionType.ELLIPTIC_CURVES) {
                list.add(new CurveUtil(in, n));
            } else {
                // Unrecognised types are consumed so that the next entry's header is read in
                // place.
                in.skip(n);
            }
        }
    }

    /**
     * Returns the first entry of that type; add does not check for duplicates, so a later entry of
     * the same type is never found.
     */
    HelloExtension get(ExtensionType type) {
        for (HelloExtension e : list) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }

    void add(HelloExtension extension) {
        list.add(extension);
    }

    /**
     * Returns the list itself, so a caller's changes alter what length and write see.
     */
    List<HelloExtension> list() {
        return list;
    }

    /* the bytes the block takes in a hello: none at all without extensions */
    int length() {
        if (list.isEmpty()) {
            return 0;
        }
        // Two bytes for the block length, then each entry's full size; e.g. only
        // RenegotiationInfoExtension.EMPTY gives 2 + 5 = 7.
        int n = 2;
        for (HelloExtension e : list) {
            n += e.getEncodedLength();
        }
        return n;
    }

    void write(HandshakeSocketOutputStream s) throws IOException {
        if (!list.isEmpty()) {
            // The block length excludes its own field: 7 - 2 = 5 in that example.
            s.writeUint16(length() - 2);
            for (HelloExtension e : list) {
                e.writeTo(s);
            }
        }
    }

    void print(PrintStream s) {
        for (HelloExtension e : list) {
            s.println("Extension " + e);
        }
    }
}
