package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the trusted certificates of a key store.
 *
 * @see CertChainValidator
 */
final class KeyStoreCerts {

    private KeyStoreCerts() {
        // static methods only
    }

    /**
     * Gets the X.509 certificates of a key store: those of its certificate entries, and the
     * end-entity certificate of each key entry.
     *
     * @param keyStore
     *            the key store, or {@code null}
     *
     * @return the certificates; empty for a {@code null} or an unloaded key store
     */
    static Collection<X509Certificate> getCertificates(KeyStore keyStore) {
        if (keyStore == null) {
            return Collections.emptySet();
        }
        Set<X509Certificate> certs = new HashSet<>();
        try {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                Certificate cert = keyStore.getCertificate(aliases.nextElement());
                if (cert instanceof X509Certificate) {
                    certs.add((X509Certificate) cert);
                }
            }
        } catch (KeyStoreException e) {
            // not loaded: no certificates
        }
        return certs;
    }
}
