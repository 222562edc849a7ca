package com.ibm.jsse2;

import java.security.Principal;

/**
 * Reads the host a principal names, for matching it with the host of a connection.
 *
 * @see com.ibm.jsse2.util.CertHostnameVerifier#principalName(Principal)
 */
public final class PrincipalFormatter {

    private PrincipalFormatter() {
        // static methods only
    }

    /**
     * Gets the host part of a Kerberos service principal: "host" in "service/host@REALM".
     *
     * @param prin
     *            the principal
     *
     * @return the second name component, or {@code null} if the principal has none
     */
    public static String format(Principal prin) {
        if (prin == null) {
            return null;
        }
        String name = prin.getName();
        int realm = name.lastIndexOf('@');
        String[] components = (realm < 0 ? name : name.substring(0, realm)).split("/");
        return components.length >= 2 ? components[1] : null;
    }
}
