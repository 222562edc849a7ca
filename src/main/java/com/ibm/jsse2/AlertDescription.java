/*
 * Maps TLS alert description codes to their names and turns an alert into the matching
 * SSLException subtype, with an optional cause attached.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Alert descriptions and the exceptions they turn into.
 */
final class AlertDescription {
    private AlertDescription() {
    }

    static String getDescription(byte description) {
        switch (description) {
        case 0: return "close_notify";
        case 10: return "unexpected_message";
        case 20: return "bad_record_mac";
        case 21: return "decryption_failed";
        case 22: return "record_overflow";
        case 30: return "decompression_failure";
        case 40: return "handshake_failure";
        case 41: return "no_certificate";
        case 42: return "bad_certificate";
        case 43: return "unsupported_certificate";
        case 44: return "certificate_revoked";
        case 45: return "certificate_expired";
        case 46: return "certificate_unknown";
        case 47: return "illegal_parameter";
        case 48: return "unknown_ca";
        case 49: return "access_denied";
        case 50: return "decode_error";
        case 51: return "decrypt_error";
        case 60: return "export_restriction";
        case 70: return "protocol_version";
        case 71: return "insufficient_security";
        case 80: return "internal_error";
        case 90: return "user_canceled";
        case 100: return "no_renegotiation";
        case 110: return "unsupported_extension";
        // Descriptions are signed bytes; the mask prints them as 0..255, so an unknown code of 200
        // shows as 200 rather than -56.
        default: return "<UNKNOWN ALERT: " + (description & 0xff) + ">";
        }
    }

    static SSLException createSSLException(byte description, String reason) {
        return createSSLException(description, null, reason);
    }

    static SSLException createSSLException(byte description, Throwable cause, String reason) {
        // With no reason, the cause's toString becomes the message, or the empty string when there
        // is no cause either.
        if (reason == null) {
            reason = cause != null ? cause.toString() : "";
        }
        SSLException e;
        // Codes 40 to 49 (handshake_failure through access_denied) become SSLHandshakeException,
        // and unexpected_message and decode_error become SSLProtocolException. Every other code
        // becomes a plain SSLException, including close_notify and negative byte values such as
        // 200.
        if (description >= 40 && description <= 49) {
            e = new SSLHandshakeException(reason);
        } else if (description == 10 || description == 50) {
            e = new SSLProtocolException(reason);
        } else {
            e = new SSLException(reason);
        }
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
