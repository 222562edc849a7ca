package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate that failed a validation check, with the kind of the failure.
 *
 * @see CertChainValidator
 */
public class CertificateValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /** The kind of failure: a certificate of the chain failed a check. */
    public static final int ERROR_TYPE = 1;

    /* the kind of the failure and the certificate that failed */
    final int type;
    final X509Certificate certificate;

    /**
     * Constructor.
     *
     * @param message
     *            the detail message
     * @param type
     *            the kind of the failure, such as {@link #ERROR_TYPE}
     * @param certificate
     *            the certificate that failed, or {@code null}
     */
    public CertificateValidationException(String message, int type, X509Certificate certificate) {
        super(message);
        this.type = type;
        this.certificate = certificate;
    }
}
