package com.ibm.jsse2;

import javax.net.ssl.ExtendedSSLSession;

/**
 * A session as the trust checks see it: the public session with the signature
 * algorithms the peer accepts (TLS 1.2).
 */
abstract class ProtocolSession extends ExtendedSSLSession {

    /* names of the signature algorithms the peer accepts, empty when it sent none */
    abstract String[] getPeerSignatureAlgorithms();

    @Override
    public String[] getPeerSupportedSignatureAlgorithms() {
        return getPeerSignatureAlgorithms();
    }
}
