/*
 * Stand-in for the runtime's algorithm constraints type: the JDK's own
 * java.security.AlgorithmConstraints under the name the provider imports.
 */
package com.ibm.security.util;

public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}
