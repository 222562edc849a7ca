package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The PKIX validator: builds and validates a path from the end-entity certificate to a trust
 * anchor with the JDK's PKIX CertPathBuilder.
 *
 * @see CertChainValidator#getInstance(String, String, PKIXBuilderParameters)
 */
final class PkixChainValidator extends CertChainValidator {

    /* the parameters of each build; null when there is no trust anchor */
    private final PKIXBuilderParameters parameters;
    private final Set<X509Certificate> trustedCerts = new HashSet<>();

    /**
     * Constructor for a collection of trusted certificates; revocation is not checked.
     *
     * @param variant
     *            the usage type
     * @param trustedCerts
     *            the trusted certificates or {@code null}
     */
    PkixChainValidator(String variant, Collection<?> trustedCerts) {
        super(PKIX_TYPE, variant);
        Set<TrustAnchor> anchors = new HashSet<>();
        if (trustedCerts != null) {
            for (Object cert : trustedCerts) {
                if (cert instanceof X509Certificate) {
                    this.trustedCerts.add((X509Certificate) cert);
                    anchors.add(new TrustAnchor((X509Certificate) cert, null));
                }
            }
        }
        PKIXBuilderParameters params = null;
        if (!anchors.isEmpty()) {
            try {
                params = new PKIXBuilderParameters(anchors, null);
                params.setRevocationEnabled(false);
            } catch (InvalidAlgorithmParameterException e) {
                throw new IllegalArgumentException(e);
            }
        }
        parameters = params;
    }

    /**
     * Constructor for PKIX builder parameters, used as given (the validator's date aside).
     *
     * @param variant
     *            the usage type
     * @param params
     *            the PKIX builder parameters
     */
    PkixChainValidator(String variant, PKIXBuilderParameters params) {
        super(PKIX_TYPE, variant);
        parameters = params;
        for (TrustAnchor anchor : params.getTrustAnchors()) {
            if (anchor.getTrustedCert() != null) {
                trustedCerts.add(anchor.getTrustedCert());
            }
        }
    }

    /**
     * Validates a chain given end-entity first, building the path from the chain and the other
     * certificates. A trusted end-entity certificate is a chain of its own.
     */
    @Override
    @SuppressWarnings("deprecation")
    X509Certificate[] doValidate(X509Certificate[] certs, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints preferences, Object resolvedServiceIdentity) throws CertificateException {
        if (certs == null || certs.length == 0) {
            throw new CertificateException("empty certificate chain");
        }
        if (trustedCerts.contains(certs[0])) {
            return new X509Certificate[] { certs[0] };
        }
        if (parameters == null) {
            throw new CertificateValidationException("no trust anchors",
                    CertificateValidationException.ERROR_TYPE, certs[0]);
        }
        PKIXCertPathBuilderResult result;
        try {
            PKIXBuilderParameters params = (PKIXBuilderParameters) parameters.clone();
            Date validationDate = date;
            if (validationDate != null) {
                params.setDate(validationDate);
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(certs[0]);
            params.setTargetCertConstraints(target);
            List<X509Certificate> pool = new ArrayList<>(Arrays.asList(certs));
            if (otherCerts != null) {
                pool.addAll(otherCerts);
            }
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
            result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
        } catch (CertPathBuilderException | InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            throw (CertificateException) new CertificateValidationException("PKIX path building failed: " + e,
                    CertificateValidationException.ERROR_TYPE, certs[0]).initCause(e);
        }
        X509Certificate anchor = result.getTrustAnchor().getTrustedCert();
        if (anchor == null) {
            throw new CertificateValidationException("trust anchor is not a certificate",
                    CertificateValidationException.ERROR_TYPE, certs[0]);
        }
        // the path lists the end entity first and leaves out the anchor
        List<? extends Certificate> path = result.getCertPath().getCertificates();
        X509Certificate[] chain = new X509Certificate[path.size() + 1];
        chain[0] = anchor;
        for (int i = 0; i < path.size(); i++) {
            chain[chain.length - 1 - i] = (X509Certificate) path.get(i);
        }
        CertificateExtensionChecks.checkAlgorithms(chain, preferences);
        return chain;
    }

    @Override
    public Collection<X509Certificate> getTrustAnchors() {
        return Collections.unmodifiableCollection(trustedCerts);
    }
}
