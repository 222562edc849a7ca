/*
 * Declares what a handshaker calls on its connection: fatal alerts and warnings, the peer's host
 * and port, and the state a connection keeps across handshakes, such as the verify data of both
 * sides, the secure renegotiation flag, the certificate hash and the session id.
 * CustomTrustManager treats every context as either an SSLEngine or a Socket.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * What a handshaker asks of the connection it runs on, a socket or an engine.
 */
interface ConnectionContext {
    void fatal(byte description, String message) throws IOException;

    void fatal(byte description, Throwable cause) throws IOException;

    void fatal(byte description, String message, Throwable cause) throws IOException;

    void warning(byte description);

    String getPeerHost();

    int getPeerPort();

    byte[] getClientVerifyData();

    byte[] getServerVerifyData();

    void setClientVerifyData(byte[] data);

    void setServerVerifyData(byte[] data);

    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean secure);

    boolean isRenegotiating();

    byte[] getCertHash();

    void setCertHash(byte[] hash);

    String getEndpointIdentificationAlgorithm();

    SessionId getSessionId();

    void setHandshakeSession(SSLSessionImpl session);
}
