/*
 * Stand-in for the runtime's X.500 distinguished name (com.ibm.security.x509.X500Name), with the
 * members CertHostnameVerifier calls: it is built from a DER encoded name and finds the most
 * specific value of an attribute. The parsing is the JDK's: X500Principal decodes the name and
 * LdapName splits its RFC 2253 form into relative distinguished names.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name {

    /**
     * The common name attribute (OID 2.5.4.3), keyed as X500Principal's RFC 2253 form names it.
     */
    public static final String commonName_oid = "CN";

    /* the relative distinguished names, the most specific one last */
    private final List<Rdn> rdns;

    /**
     * Decodes a name.
     *
     * @param encoded
     *            the DER encoding of the name
     *
     * @throws IOException
     *             if the encoding is not a valid name
     */
    public X500Name(byte[] encoded) throws IOException {
        try {
            rdns = new LdapName(new X500Principal(encoded).getName(X500Principal.RFC2253)).getRdns();
        } catch (IllegalArgumentException | InvalidNameException e) {
            throw new IOException(e);
        }
    }

    /**
     * Finds the value of an attribute in the most specific name component that has it.
     *
     * @param type
     *            the attribute type, such as {@link #commonName_oid}
     *
     * @return the value, or {@code null} if no component has the attribute
     */
    public DerValue findMostSpecificAttribute(String type) {
        for (int i = rdns.size() - 1; i >= 0; i--) {
            Attribute attribute = rdns.get(i).toAttributes().get(type);
            if (attribute != null) {
                try {
                    return new DerValue(attribute.get());
                } catch (NamingException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
