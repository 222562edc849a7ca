package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Common API for certificate chain validation
 */
public abstract class CertChainValidator {

    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    private static final String[] messages = new String[] { decode(""), decode("") };

    /* Data members common to all validators */
    final CertificateUsageValidator context;
    final String variant;

    /* Overridable variables */
    @Deprecated
    volatile Date date;

    public static final String COLLECTION_TYPE = decode("");
    public static final String PKIX_TYPE = decode("");
    public static final String ALGORITHM_TYPE = decode("");
    public static final String CERT_PATH_TYPE = decode("");
    public static final String TRUST_TYPE = decode("");
    public static final String ALIAS_TYPE = decode("");
    public static final String KEY_TYPE = decode("");
    public static final String PROVIDER_TYPE = decode("");
    public static final String VALIDATOR_TYPE = decode("");

    /**
     * Constructor for subclasses.
     *
     * @param type
     *      the validator type, COLLECTION_TYPE or PKIX_TYPE
     * @param variant
     *      the variant constant
     */
    CertChainValidator(String type, String variant) {
        this.variant = variant;
        context = CertificateUsageValidator.create(type, variant);
    }

    /**
     * Reverses the XOR obfuscation applied to the stored texts.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a validator with trusted certs.
     *
     * @param type
     *            a <code>String</code> value, COLLECTION_TYPE or PKIX_TYPE
     * @param usageType
     *            the usage type
     * @param trustedKeystore
     *            the trusted keystore or {@code null}
     *
     * @return a new CertChainValidator
     */
    public static CertChainValidator getInstance(String type, String usageType, KeyStore trustedKeystore) {
        return getInstance(type, usageType, KeyStoreCerts.getCertificates(trustedKeystore));
    }

    /**
     * Creates a validator with trusted certs.
     *
     * @param type
     *            a <code>String</code> value, COLLECTION_TYPE or PKIX_TYPE
     * @param variant
     *            the usage type
     * @param trustedCerts
     *            the trusted certificates or {@code null}
     *
     * @return a new CertChainValidator
     */
    public static CertChainValidator getInstance(String type, String variant, Collection trustedCerts) {
        if (type.equals(COLLECTION_TYPE)) {
            return new CertificateExtensionChecks(variant, trustedCerts);
        } else if (type.equals(PKIX_TYPE)) {
            return new PkixChainValidator(variant, trustedCerts);
        }
        throw new IllegalArgumentException(messages[0] + type);
    }

    /**
     * Creates a validator with PKIX parameters.
     *
     * @param type
     *            a <code>String</code> value, PKIX_TYPE is supported.
     * @param variant
     *            the usage type
     * @param params
     *            the PKIX builder parameters
     *
     * @return a new CertChainValidator
     */
    public static CertChainValidator getInstance(String type, String variant, PKIXBuilderParameters params) {
        if (type.equals(PKIX_TYPE)) {
            return new PkixChainValidator(variant, params);
        } else {
            throw new IllegalArgumentException(messages[1]);
        }
    }

    /**
     * Validates a certificate chain.
     *
     * @param certs
     *            a chain of certs, to be validated
     *
     * @return a chain validated certs; trust anchor cert at index = 0, end-entity cert at
     * index = length - 1
     */
    public final X509Certificate[] validate(X509Certificate[] certs) throws CertificateException {
        return validate(certs, null, null);
    }

    /**
     * Validates a certificate chain, with a collection of additional certificates.
     *
     * @param certs
     *            a chain of certs, to be validated
     * @param otherCerts
     *            additional certificates (or null)
     *
     * @return a chain validated certs; trust anchor cert at index = 0, end-entity cert at
     * index = length - 1
     */
    public final X509Certificate[] validate(X509Certificate[] certs, Collection otherCerts) throws CertificateException {
        return validate(certs, otherCerts, null);
    }

    /**
     * Validates a certificate chain, with an expectation on the target.
     *
     * @param certs
     *            a chain of certs, to be validated
     * @param otherCerts
     *            additional certificates (or null)
     * @param expectation
     *            the URL or hostname of the target
     *
     * @return a chain validated certs; trust anchor cert at index = 0, end-entity cert at
     * index = length - 1
     */
    public final X509Certificate[] validate
            (X509Certificate[] certs, Collection otherCerts, Object expectation) throws CertificateException {
        return validate(certs, otherCerts, null, expectation);
    }

    /**
     * Validates a certificate chain.
     *
     * @param certs
     *            a chain of certs, to be validated
     * @param otherCerts
     *            additional certificates (or null)
     * @param preferences
     *            the algorithm constraints
     * @param expectation
     *            the URL or hostname of the target
     *
     * @return a chain validated certs; trust anchor cert at index = 0, end-entity cert at
     * index = length - 1
     */
    public final X509Certificate[] validate
            (X509Certificate[] certs, Collection<X509Certificate> otherCerts, AlgorithmConstraints preferences,
            Object expectation) throws CertificateException {
        X509Certificate[] chain = doValidate(certs, otherCerts, preferences, expectation);
        if (chain.length > 1) {
            context.validate(chain[chain.length - 1], expectation);
        }
        return chain;
    }

    /**
     * Performs the task of a validation.
     *
     * @param certs
     *            a chain of certs, to be validated
     * @param otherCerts
     *            additional certificates (or null)
     * @param preferences
     *            the algorithm constraints
     * @param resolvedServiceIdentity
     *            the URL or hostname of the target
     *
     * @return a chain validated certs; trust anchor cert at index = 0, end-entity cert at
     * index = length - 1
     */
    abstract X509Certificate[] doValidate
            (X509Certificate[] certs, Collection<X509Certificate> otherCerts, AlgorithmConstraints preferences,
            Object resolvedServiceIdentity) throws CertificateException;

    /**
     * Obtains a collection of trusted certificates.
     *
     * @return a collection of X509Certificate(s)
     */
    public abstract Collection getTrustAnchors();

    /**
     * Uses a date other than the current time for validations.
     *
     * @param new_date
     *            the new date for validations
     *
     * @deprecated
     */
    @Deprecated
    public void setDate(Date new_date) {
        date = new_date;
    }
}
