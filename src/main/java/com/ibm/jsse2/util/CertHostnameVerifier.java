package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalFormatter;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * Checks a certificate for a specific host name.
 * 
 * @see CertChainValidator
 */
public class CertHostnameVerifier {

    public static final byte TYPE_STRICT = 1;
    public static final byte TYPE_WILDCARD = 2;

    private static final String[] messages = new String[] {decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")};

    // subject alternative name type tags
    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_NAME_TYPE = 7;

    private static final CertHostnameVerifier strictChecker = new CertHostnameVerifier(TYPE_STRICT);
    private static final CertHostnameVerifier wildcardChecker = new CertHostnameVerifier(TYPE_WILDCARD);

    private final byte mode;

    private CertHostnameVerifier(byte mode) {
        this.mode = mode;
    }

    /**
     * Reverses the XOR obfuscation applied to the stored message texts.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Gets an instance of a verifier
     *
     * @param mode
     *          an algorithm constant
     * @return
     *          an shared, immutable instance
     *
     * @throws IllegalArgumentException
     *          if the mode is not recognized
     */
    public static CertHostnameVerifier forMode(byte mode) {
        if (mode == TYPE_STRICT) {
            return strictChecker;
        }
        if (mode == TYPE_WILDCARD) {
            return wildcardChecker;
        }
        throw new IllegalArgumentException(messages[0] + mode);
    }

    /**
     * Verifies the host of an X.509 certificate.
     *
     * @param host
     *        the host of the connection
     * @param cert
     *        the certificate to check
     *
     *  @throws CertificateException
     *              if the match fails
     */
    public void verifyCertificate(String host, X509Certificate cert) throws CertificateException {
        if (isIpLiteral(host)) {
            verifyIpAddress(host, cert);
        } else {
            verifyHostname(host, cert);
        }
    }

    /**
     * Checks if the host of this connection matches the name of the principal, ignoring case.
     *
     * @param host
     *            the host of the connection
     * @param prin
     *            the principal to check
     *
     * @return {@code true} if the host matched the principal
     */
    public static boolean matchesPrincipal(String host, Principal prin) {
        return host.equalsIgnoreCase(principalName(prin));
    }

    /**
     * Gets a string value from a principal.
     *
     * @param prin
     *            the principal to check
     */
    public static String principalName(Principal prin) {
        return PrincipalFormatter.format(prin);
    }

    /**
     * Verifies this literal is an IP address (i.e. not an Internet domain name)
     *
     * @param host
     *      the (literal) host string
     *
     * @return
     *      {@code true} if the textual form of the host is an address
     */
    private static boolean isIpLiteral(String host) {
        return  IPAddressUtil.isIPv4LiteralAddress(host) || IPAddressUtil.isIPv6LiteralAddress(host);
    }

    /**
     * For IP address literals, compares the address with the IP address entries of the subject
     * alternative names, ignoring case.
     *
     * @param address
     *            the IP address( could be IPv4 or IPv6 )
     * @param cert
     *            the certificate to check
     *
     * @throws CertificateException
     *             if the match fails
     */
    private static void verifyIpAddress(String address, X509Certificate cert)
            throws CertificateException {
        Collection altNames = cert.getSubjectAlternativeNames();
        if (altNames == null) {
            throw new CertificateException(messages[5]);
        }

        Iterator i = altNames.iterator();
        while (i.hasNext()) {
            List altName = (List) i.next();
            if (((Integer) altName.get(0)).intValue() == IP_NAME_TYPE) {
                if (address.equalsIgnoreCase((String) altName.get(1))) {
                    return;
                }
            }
        }
        // fall through means nothing matched
        throw new CertificateException(messages[6] + address + messages[2]);
    }

    /**
     * Verifies a host against certificate names.
     *
     * @param host
     *            the host of the connection
     * @param cert
     *            the certificate to check
     *
     * @throws CertificateException
     *             if the match fails
     */
    private void verifyHostname(String host, X509Certificate cert)
            throws CertificateException {
        Collection altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            // remembers whether any DNS name was present
            boolean dnsNameFound = false;
            Iterator i = altNames.iterator();
            while (i.hasNext()) {
                List altName = (List)i.next();
                if (((Integer)altName.get(0)).intValue() == DNS_NAME_TYPE) {
                    dnsNameFound = true; // this verifier looks only for DNS names
                     if (matchesHost(host, (String)altName.get(1))) {
                     return;
                     } else {
                         continue;
                    }
                }
            }
            // fall through means nothing matched
            if (dnsNameFound) {
                throw new CertificateException(messages[4] + host + messages[1]);
            }
        }

        // no DNS name among the alternative names, check the common name
        X500Name subjectName = getSubjectName(cert);
        DerValue name = subjectName.findMostSpecificAttribute(X500Name.commonName_oid);
        if (name != null) {
            try {
                if (matchesHost(host, name.getAsString())) {
                    return;
                }
            } catch (IOException ioe) {
                // treated as no match
            }
        }
        throw new CertificateException(messages[3] + host + messages[2]);
    }

    /**
     * Obtains the subject name from the certificate as an X500Name object
     *
     * @param cert
     *      the certificate to read
     */
    public static X500Name getSubjectName(X509Certificate cert) throws CertificateParsingException {
        try {
            Principal subjectDN = cert.getSubjectDN();
            if (subjectDN instanceof X500Name) {
                return (X500Name) subjectDN;
            } else {
                X500Principal subjectX500 = cert.getSubjectX500Principal();
                return new X500Name(subjectX500.getEncoded());
            }
        } catch (IOException e) {
           throw (CertificateParsingException) new CertificateParsingException().initCause(e);
        }
    }


    /**
     * Checks the target host name against a host pattern, which may contain wildcards.
     *
     * @param host
     *            the target host
     * @param pattern
     *            the host pattern
     */
    private boolean matchesHost(String host, String pattern) {
        if (mode == TYPE_STRICT) {
            return matchesTokens(host, pattern);
        }
        if (mode == TYPE_WILDCARD) {
            return matchesWildcard(host, pattern);
        }
        return false; // never reached
    }

    /**
     * Compares two strings, tokenizing them into subcomponents.
     * <p>
     * Both must have the same number of subcomponents and each pair of subcomponents must match.
     *
     * @param host
     *      the host name
     * @param pattern
     *      the pattern
     */
    private static boolean matchesTokens(String host, String pattern) {
        host = host.toLowerCase();
        pattern = pattern.toLowerCase();
        StringTokenizer hostTokens = new StringTokenizer(host, ""); //$NON-NLS-1$
        StringTokenizer patternTokens = new StringTokenizer(pattern, ""); //$NON-NLS-1$
        if (hostTokens.countTokens() == patternTokens.countTokens()) {
            while (hostTokens.hasMoreTokens()) {
                if (!matchesSubstrings(hostTokens.nextToken(), patternTokens.nextToken())) {
                    return false;
                }
            }
            return true;
        } else {
            return false; // number of tokens differ, cannot be a match
        }
    }

    /**
     * Compares a host to a pattern allowing for wildcards in the lowest component.
     *
     * @param host
     *            the name of the target host
     * @param pattern
     *            the name from the certificate, which may contain a wildcard in the first component
     * @return <code>{@code true}</code> if there was a match
     */
    private static boolean matchesWildcard(String host, String pattern) {
        // the first components are matched with wildcards, the remainders must be equal
        host = host.toLowerCase();
        pattern = pattern.toLowerCase();
        int pLoc = pattern.indexOf(""); //$NON-NLS-1$
        int hLoc = host.indexOf(""); //$NON-NLS-1$
        if (pLoc == -1) {
            pLoc = pattern.length();
        }
        if (hLoc == -1) {
            hLoc = host.length();
        }
        if (matchesSubstrings(host.substring(0, hLoc), pattern.substring(0, pLoc))) {
            return pattern.substring(pLoc).equals(host.substring(hLoc));
        } else {
            return false;
        }
    }

    /**
     * Compares 2 names subcomponent, allowing that components may embed the wildcard character to
     * match any sequence of characters.
     *
     * @param host
     *            the first name
     * @param pattern
     *            the second name
     */
    private static boolean matchesSubstrings(String host, String pattern) {
        int pLoc = pattern.indexOf(""); //$NON-NLS-1$
        if (pLoc == -1) {
            return host.equals(pattern);
        } else {
            boolean first = true;
            String precSubstr = ""; //$NON-NLS-1$
            String currSubstr = pattern;
            while (pLoc != -1) {
                precSubstr = currSubstr.substring(0, pLoc);
                currSubstr = currSubstr.substring(pLoc+1);
                int hLoc = host.indexOf(precSubstr);
                if (hLoc == -1) {
                    return false;
                } else if (first && hLoc != 0) {  // the first segment must start the host
                    return false;
                } else {
                    first = false;
                    host = host.substring(hLoc + precSubstr.length());
                }
                pLoc = currSubstr.indexOf("");
            }
            return host.endsWith(currSubstr);
        }
    }
}
