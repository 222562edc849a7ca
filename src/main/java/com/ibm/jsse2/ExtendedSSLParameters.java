package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import javax.net.ssl.SSLParameters;

/**
 * SSL parameters with the connection's endpoint identification algorithm and algorithm
 * constraints.
 */
final class ExtendedSSLParameters extends SSLParameters {
    private AlgorithmConstraints constraints;

    ExtendedSSLParameters(SSLParameters params) {
        setCipherSuites(params.getCipherSuites());
        setProtocols(params.getProtocols());
        if (params.getNeedClientAuth()) {
            setNeedClientAuth(true);
        } else {
            setWantClientAuth(params.getWantClientAuth());
        }
        setEndpointIdentificationAlgorithm(params.getEndpointIdentificationAlgorithm());
        setAlgorithmConstraints(params.getAlgorithmConstraints());
        setServerNames(params.getServerNames());
        setSNIMatchers(params.getSNIMatchers());
        setUseCipherSuitesOrder(params.getUseCipherSuitesOrder());
        if (params instanceof ExtendedSSLParameters) {
            constraints = ((ExtendedSSLParameters) params).constraints;
        }
    }

    /* kept as the endpoint identification algorithm of the parameters */
    void setIdentificationAlgorithm(String algorithm) {
        setEndpointIdentificationAlgorithm(algorithm);
    }

    String getIdentificationAlgorithm() {
        return getEndpointIdentificationAlgorithm();
    }

    /* also the parameters' algorithm constraints, which ConnectionConstraints reads */
    void setConstraints(AlgorithmConstraints constraints) {
        this.constraints = constraints;
        setAlgorithmConstraints(constraints);
    }

    AlgorithmConstraints getConstraints() {
        return constraints;
    }
}
