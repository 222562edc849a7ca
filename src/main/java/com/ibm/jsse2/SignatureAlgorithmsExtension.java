/*
 * Carries a signature algorithm list in a hello: the outgoing constructor encodes the list as id
 * pairs inside a 16-bit length vector, and the parsing constructor decodes one, then builds that
 * same encoding from the decoded list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The signature_algorithms hello extension (RFC 5246 7.4.1.4.1).
 */
final class SignatureAlgorithmsExtension extends HelloExtension.Data {
    private final Collection<SignatureAlgorithm> algorithms;

    SignatureAlgorithmsExtension(Collection<SignatureAlgorithm> algorithms) {
        super(ExtensionType.SIGNATURE_ALGORITHMS, HandshakeMessage.vectors16(SignatureAlgorithm.toBytes(algorithms)));
        this.algorithms = algorithms;
    }

    SignatureAlgorithmsExtension(ByteSource in, int len) throws IOException {
        this(read(in, len));
    }

    private static List<SignatureAlgorithm> read(ByteSource in, int len) throws IOException {
        byte[] b = in.getBytes16();
        // The vector must fill the extension exactly and hold whole pairs: four algorithms are 8
        // bytes, so len must be 10.
        if (b.length + 2 != len || (b.length & 1) != 0) {
            throw new SSLProtocolException("Invalid signature_algorithms extension");
        }
        return SignatureAlgorithm.fromBytes(b);
    }

    /* the algorithms named, those this provider does not know left out */
    Collection<SignatureAlgorithm> getAlgorithms() {
        // Duplicates are also dropped, by fromBytes.
        return algorithms;
    }

    @Override
    public String toString() {
        return "signature_algorithms: " + algorithms;
    }
}
