package com.ibm.jsse2;

/**
 * What a handshaker asks of its engine next.
 */
final class ProtoSSLEngineResult {
    enum Status {
        OK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK, HS_FINISHED
    }

    private ProtoSSLEngineResult() {
    }
}
