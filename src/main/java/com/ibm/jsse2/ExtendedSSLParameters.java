/*
 * Copies an application's SSLParameters into a subclass and stores the provider's own constraint
 * type in the inherited algorithm-constraints slot. Because setAlgorithmConstraints accepts it,
 * com.ibm.security.util.AlgorithmConstraints must be a subtype of
 * java.security.AlgorithmConstraints. setConstraints unwraps an AppConstraints before storing it,
 * and getConstraints returns a stored provider-type value as it is but wraps a plain JDK one in
 * AppConstraints. A set followed by a get therefore never stacks one wrapper on another.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLParameters;

/**
 * SSL parameters with the connection's endpoint identification algorithm and algorithm
 * constraints.
 */
final class ExtendedSSLParameters extends SSLParameters {
    ExtendedSSLParameters(SSLParameters params) {
        setCipherSuites(params.getCipherSuites());
        setProtocols(params.getProtocols());
        // SSLParameters clears want when need is set, and clears need when want is set, so only
        // one of the two calls is made; setting want after need would undo a required client auth.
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
    }

    /* kept as the algorithm constraints of the parameters, which ConnectionConstraints reads */
    void setConstraints(AlgorithmConstraints constraints) {
        // Unwrapping stores the application's own object again, so a later getConstraints wraps it
        // once rather than wrapping an AppConstraints inside another.
        setAlgorithmConstraints(constraints instanceof AppConstraints ? ((AppConstraints) constraints).app : constraints);
    }

    AlgorithmConstraints getConstraints() {
        java.security.AlgorithmConstraints c = getAlgorithmConstraints();
        // Null stays null. A value that is already the provider type is returned as it is, and a
        // plain JDK constraints object is adapted on each call.
        return c == null || c instanceof AlgorithmConstraints ? (AlgorithmConstraints) c : new AppConstraints(c);
    }

    /* constraints an application set through setAlgorithmConstraints */
    private static final class AppConstraints implements AlgorithmConstraints {
        /**
         * The application's constraints; each permits method below forwards to this object
         * unchanged.
         */
        final java.security.AlgorithmConstraints app;

        AppConstraints(java.security.AlgorithmConstraints app) {
            this.app = app;
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            return app.permits(primitives, algorithm, parameters);
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return app.permits(primitives, key);
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                AlgorithmParameters parameters) {
            return app.permits(primitives, algorithm, key, parameters);
        }
    }
}
