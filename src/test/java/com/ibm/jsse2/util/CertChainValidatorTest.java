/*
 * Runs the three validators that validators builds over one trust anchor against a leaf and
 * intermediate chain from TestCerts, checking that each returns the chain completed with the
 * anchor first, refuses a chain from another CA and honours the date set with setDate.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCerts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The simple and PKIX validators (all type and variant constants are blank strings). */
class CertChainValidatorTest {

    /**
     * Leaf first and without the anchor; validate is expected to add ca at the front.
     */
    private static final X509Certificate[] CHAIN = {leaf, intermediate};

    /** A simple validator over a key store, PKIX over trusted certificates, PKIX over builder parameters. */
    private static CertChainValidator[] validators(X509Certificate trusted) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty key store that can take the anchor entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("anchor", trusted);
        PKIXBuilderParameters params = new PKIXBuilderParameters(keyStore, new X509CertSelector());
        // The test certificates carry no extension beyond basic constraints or the address, so
        // revocation checking is turned off.
        params.setRevocationEnabled(false);
        return new CertChainValidator[] {
                CertChainValidator.getInstance(CertChainValidator.COLLECTION_TYPE, CertChainValidator.TRUST_TYPE, keyStore),
                new PkixChainValidator(CertChainValidator.TRUST_TYPE, List.of(trusted)),
                CertChainValidator.getInstance(CertChainValidator.PKIX_TYPE, CertChainValidator.TRUST_TYPE, params)};
    }

    @Test
    void validatesChainAnchorFirst() throws Exception {
        CertChainValidator[] validators = validators(ca);
        assertInstanceOf(CertificateExtensionChecks.class, validators[0]);
        assertInstanceOf(PkixChainValidator.class, validators[2]);
        for (CertChainValidator validator : validators) {
            assertArrayEquals(new X509Certificate[] {ca, intermediate, leaf}, validator.validate(CHAIN));
        }
        // COLLECTION_TYPE and PKIX_TYPE are both blank: a PKIX request over certificates gets the simple one
        assertInstanceOf(CertificateExtensionChecks.class,
                CertChainValidator.getInstance(CertChainValidator.PKIX_TYPE, CertChainValidator.TRUST_TYPE, List.of(ca)));
    }

    @Test
    void refusesUntrustedChain() throws Exception {
        // otherCa did not sign the intermediate, so no validator can reach an anchor.
        for (CertChainValidator validator : validators(otherCa)) {
            assertThrows(CertificateException.class, () -> validator.validate(CHAIN));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    void refusesDateOutsideValidity() throws Exception {
        for (CertChainValidator validator : validators(ca)) {
            // The certificates are valid from a day before TestCerts loaded to 365 days after, so
            // two years ahead falls past notAfter, while 100 days ahead lies inside.
            validator.setDate(new Date(System.currentTimeMillis() + 2 * 365 * DAY));
            assertThrows(CertificateException.class, () -> validator.validate(CHAIN));
            validator.setDate(new Date(System.currentTimeMillis() + 100 * DAY));
            assertEquals(3, validator.validate(CHAIN).length);
        }
    }
}
