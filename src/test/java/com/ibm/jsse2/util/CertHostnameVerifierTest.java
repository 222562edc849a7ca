/*
 * Checks that CertHostnameVerifier hands out one shared instance per mode, matches an IP host
 * against the leaf's address from TestCerts, compares a Kerberos service principal's host without
 * regard to case and reads the leaf's subject common name.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.x509.X500Name;

import java.security.cert.CertificateException;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.junit.jupiter.api.Test;

/** The host checks (DNS names are not tested: the matcher's separators are blank strings). */
class CertHostnameVerifierTest {

    @Test
    void forModeGivesSharedInstances() {
        assertSame(CertHostnameVerifier.forMode(CertHostnameVerifier.TYPE_STRICT),
                CertHostnameVerifier.forMode(CertHostnameVerifier.TYPE_STRICT));
        assertNotSame(CertHostnameVerifier.forMode(CertHostnameVerifier.TYPE_STRICT),
                CertHostnameVerifier.forMode(CertHostnameVerifier.TYPE_WILDCARD));
        // A mode byte with no verifier is refused rather than mapped to a default.
        assertThrows(IllegalArgumentException.class, () -> CertHostnameVerifier.forMode((byte) 3));
    }

    @Test
    void verifiesIpAddresses() throws Exception {
        CertHostnameVerifier verifier = CertHostnameVerifier.forMode(CertHostnameVerifier.TYPE_STRICT);
        verifier.verifyCertificate("127.0.0.1", TestCerts.leaf);
        assertThrows(CertificateException.class, () -> verifier.verifyCertificate("10.0.0.1", TestCerts.leaf));
        assertThrows(CertificateException.class, () -> verifier.verifyCertificate("127.0.0.1", TestCerts.ca));
    }

    @Test
    void readsPrincipalsAndSubjectNames() throws Exception {
        KerberosPrincipal service = new KerberosPrincipal("host/www.example.com@EXAMPLE.COM");
        assertTrue(CertHostnameVerifier.matchesPrincipal("WWW.example.com", service));
        assertFalse(CertHostnameVerifier.matchesPrincipal("example.com", service));
        assertEquals("leaf.example", CertHostnameVerifier.getSubjectName(TestCerts.leaf)
                .findMostSpecificAttribute(X500Name.commonName_oid).getAsString());
    }
}
