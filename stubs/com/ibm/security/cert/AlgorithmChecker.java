/*
 * Stand-in for the runtime's certificate algorithm checker (com.ibm.security.cert.AlgorithmChecker):
 * a certificate path checker, run from the trust anchor side to the target, that refuses a
 * certificate whose signature algorithm (with its issuer's key) or public key the given
 * constraints forbid.
 */
package com.ibm.security.cert;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public final class AlgorithmChecker extends PKIXCertPathChecker {
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final AlgorithmConstraints constraints;
    // the public key of the certificate checked last: the issuer of the next one
    private PublicKey issuerKey;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
            throw new CertPathValidatorException("forward checking not supported");
        }
        issuerKey = null;
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        if (!(cert instanceof X509Certificate)) {
            return;
        }
        X509Certificate x509 = (X509Certificate) cert;
        String sigAlg = x509.getSigAlgName();
        PublicKey key = x509.getPublicKey();
        if (!constraints.permits(SIGNATURE, key)) {
            throw new CertPathValidatorException("Algorithm constraints check failed on key " + key.getAlgorithm());
        }
        boolean permitted = issuerKey == null ? constraints.permits(SIGNATURE, sigAlg, null)
                : constraints.permits(SIGNATURE, sigAlg, issuerKey, null);
        if (!permitted) {
            throw new CertPathValidatorException("Algorithm constraints check failed on signature algorithm " + sigAlg);
        }
        issuerKey = key;
    }
}
