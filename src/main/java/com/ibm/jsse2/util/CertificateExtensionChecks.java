package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The simple validator: checks a chain against a collection of trusted certificates, one issuer
 * after the other (names, signatures, validity dates, the CA flags of the issuers), without
 * building paths or checking revocation. Also holds the certificate extension checks.
 *
 * @see CertChainValidator#getInstance(String, String, Collection)
 */
final class CertificateExtensionChecks extends CertChainValidator {

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final Set<X509Certificate> trustedCerts = new HashSet<>();

    /**
     * Constructor.
     *
     * @param variant
     *            the usage type
     * @param trustedCerts
     *            the trusted certificates or {@code null}
     */
    CertificateExtensionChecks(String variant, Collection<?> trustedCerts) {
        super(COLLECTION_TYPE, variant);
        if (trustedCerts != null) {
            for (Object cert : trustedCerts) {
                if (cert instanceof X509Certificate) {
                    this.trustedCerts.add((X509Certificate) cert);
                }
            }
        }
    }

    /**
     * Checks an extension of a certificate: a certificate that marks the extension critical is
     * not valid for the use that checks it.
     *
     * @param cert
     *            the certificate
     * @param oid
     *            the object identifier of the extension
     *
     * @return {@code false} if the certificate has the extension as a critical one
     */
    static boolean isValid(X509Certificate cert, String oid) {
        Set<String> critical = cert.getCriticalExtensionOIDs();
        return critical == null || !critical.contains(oid);
    }

    /**
     * Checks the signature algorithm of each certificate, with its issuer's key, against
     * algorithm constraints.
     *
     * @param chain
     *            the chain, trust anchor first
     * @param constraints
     *            the algorithm constraints, or {@code null} for none
     */
    static void checkAlgorithms(X509Certificate[] chain, AlgorithmConstraints constraints)
            throws CertificateException {
        for (int i = 1; constraints != null && i < chain.length; i++) {
            if (!constraints.permits(SIGNATURE, chain[i].getSigAlgName(), chain[i - 1].getPublicKey(), null)) {
                throw new CertificateValidationException("algorithm constraints check failed: "
                        + chain[i].getSigAlgName(), CertificateValidationException.ERROR_TYPE, chain[i]);
            }
        }
    }

    /**
     * Validates a chain given end-entity first. The chain ends at its first trusted certificate,
     * or a trusted issuer of its last certificate is appended. Other certificates are not used.
     */
    @Override
    @SuppressWarnings("deprecation")
    X509Certificate[] doValidate(X509Certificate[] certs, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints preferences, Object resolvedServiceIdentity) throws CertificateException {
        if (certs == null || certs.length == 0) {
            throw new CertificateException("empty certificate chain");
        }
        List<X509Certificate> path = new ArrayList<>();
        for (X509Certificate cert : certs) {
            path.add(cert);
            if (trustedCerts.contains(cert)) {
                break;
            }
        }
        X509Certificate last = path.get(path.size() - 1);
        if (!trustedCerts.contains(last)) {
            path.add(findTrustedIssuer(last));
        }
        Collections.reverse(path);
        X509Certificate[] chain = path.toArray(EMPTY_CHAIN);

        Date now = (date != null) ? date : new Date();
        for (int i = 1; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            cert.checkValidity(now);
            if (!cert.getIssuerX500Principal().equals(chain[i - 1].getSubjectX500Principal())) {
                throw new CertificateValidationException("issuer name does not chain",
                        CertificateValidationException.ERROR_TYPE, cert);
            }
            try {
                cert.verify(chain[i - 1].getPublicKey());
            } catch (GeneralSecurityException e) {
                throw (CertificateException) new CertificateValidationException("signature check failed",
                        CertificateValidationException.ERROR_TYPE, cert).initCause(e);
            }
            boolean[] keyUsage = cert.getKeyUsage();
            // an issuer must be a CA, allowed to sign certificates, within its path length
            if (i < chain.length - 1 && (cert.getBasicConstraints() < chain.length - 2 - i
                    || keyUsage != null && (keyUsage.length < 6 || !keyUsage[5]))) {
                throw new CertificateValidationException("not a CA certificate",
                        CertificateValidationException.ERROR_TYPE, cert);
            }
        }
        checkAlgorithms(chain, preferences);
        return chain;
    }

    /**
     * Finds a trusted certificate whose subject is the issuer of a certificate.
     */
    private X509Certificate findTrustedIssuer(X509Certificate cert) throws CertificateException {
        for (X509Certificate trusted : trustedCerts) {
            if (trusted.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                return trusted;
            }
        }
        throw new CertificateValidationException("no trusted certificate found",
                CertificateValidationException.ERROR_TYPE, cert);
    }

    @Override
    public Collection<X509Certificate> getTrustAnchors() {
        return Collections.unmodifiableCollection(trustedCerts);
    }
}
