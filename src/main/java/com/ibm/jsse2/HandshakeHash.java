package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Set;

/**
 * The running hash of the handshake messages. It keeps the messages themselves, so that any digest
 * the protocol version, the PRF or the CertificateVerify signature asks for can be taken from them.
 */
final class HandshakeHash {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private String finishedAlg;

    void update(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    void reset() {
        data.reset();
    }

    /* the messages are kept whole, so no digest depends on the version chosen */
    void setVersion(ProtocolVersion version) {
    }

    /* the hash of the TLS 1.2 PRF, for the Finished messages */
    void setFinishedAlg(String hashAlg) {
        this.finishedAlg = hashAlg;
    }

    /* the hash of the TLS 1.2 CertificateVerify signature and those allowed for it: nothing to keep,
       since every digest is taken from the messages */
    void setCertificateVerifyAlg(String hashAlg) {
    }

    void restrictCertificateVerifyAlgorithms(Set<String> hashAlgs) {
    }

    private MessageDigest digest(String alg) {
        MessageDigest md = CryptoUtil.getMessageDigest(alg);
        md.update(data.toByteArray());
        return md;
    }

    /* the MD5 digest of the messages so far, for SSLv3 to TLS 1.1 */
    MessageDigest getMd5() {
        return digest("MD5");
    }

    MessageDigest getSha() {
        return digest("SHA-1");
    }

    /* the messages themselves, which a TLS 1.2 signature covers */
    byte[] getBytes() {
        return data.toByteArray();
    }

    /* the hash a TLS 1.2 Finished message is computed over */
    byte[] getFinishedHash() {
        return digest(finishedAlg == null ? "SHA-256" : finishedAlg).digest();
    }
}
