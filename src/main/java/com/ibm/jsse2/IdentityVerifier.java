package com.ibm.jsse2;

import com.ibm.jsse2.util.CertHostnameVerifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Endpoint identification. A trust manager of this type checks the server's identity
 * itself, so it never accepts an anonymous server.
 */
interface IdentityVerifier {

    /* checks that the certificate names the host, by the rules of an identification algorithm */
    static void checkIdentity(String hostname, X509Certificate cert, String algorithm)
            throws CertificateException {
        byte mode;
        if (algorithm.equalsIgnoreCase("HTTPS")) {
            mode = CertHostnameVerifier.TYPE_STRICT;
        } else if (algorithm.equalsIgnoreCase("LDAP") || algorithm.equalsIgnoreCase("LDAPS")) {
            mode = CertHostnameVerifier.TYPE_WILDCARD;
        } else {
            throw new CertificateException("Unknown identification algorithm: " + algorithm);
        }
        if (hostname == null) {
            throw new CertificateException("No peer host to identify");
        }
        if (hostname.startsWith("[") && hostname.endsWith("]")) {
            hostname = hostname.substring(1, hostname.length() - 1);
        }
        CertHostnameVerifier.forMode(mode).verifyCertificate(hostname, cert);
    }
}
