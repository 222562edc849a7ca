/*
 * Checks an X.509 certificate against a usage string given when the validator is created. validate
 * compares that usage with the decoded strings and sends it to one of four checks, or returns at
 * once for one usage. It throws for any usage it does not know. Each check tests key usage bits
 * and extended key usage, and may call CertificateExtensionChecks for one more extension. It then
 * removes the critical extension OIDs it recognises, and removeOptionalOid rejects the certificate
 * if any critical OID is left.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificateUsageValidator {

    static private final String[] decodedStrings;
    /**
     * Returns the array unchanged unless it holds exactly one character; that character is first
     * XORed with 0x28.
     */
    static private final char[] decodeChars(String value) {
        char chars[] = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // a single character gets an extra mask before decodeString
        chars[0] ^= 0x28;
        return chars;
    }
    /**
     * Returns the empty string straight away for empty input. Otherwise it XORs each character
     * with a key chosen by position modulo 5; index 3, for example, uses key 30.
     */
    static private final String decodeString(char[] chars) {
        char[] array2 = chars;
        int j = chars.length;
        int i = 0;
        if (j == 0) { return ""; }
        do {
            int key;
            switch(i%5) {
                 case 0: key = 115; break;
                 case 1: key = 116; break;
                 case 2: key = 0x2c; break;
                 case 3: key = 30; break;
                 default: key = 0x28; break;
            }
            array2[i] ^= key;
            ++i;
        } while (i < j);
        return new String(array2).intern();
    }

	private final String name;
	/**
	 * Chooses which check validate runs; it is compared against the entries of decodedStrings.
	 */
	private final String usage;

    /**
     * In validateTlsServerCert, a userType found in this list requires the digital signature key
     * usage bit.
     */
    private static final Collection<String> SIGNATURE_CERT_TYPES;

    private static final Collection<String> KEY_ENCIPHERMENT_TYPES;

    private static final Collection<String> KEY_AGREEMENT_TYPES;

    private static final String SUBJECT_KEY_OID;

    private static final String POLICY_CONSTRAINTS_OID;

    private static final String NAME_CONSTRAINTS_OID;

    private static final String ANY_EXTENDED_KEY_USAGE_OID;

    private static final String CLIENT_AUTH_OID;

    private static final String CODE_SIGNING_OID;

    private static final String SERVER_AUTH_OID;

    private static final String TIME_STAMPING_OID;

    private static final String IPSEC_END_SYSTEM_OID;

    private static final String IPSEC_TUNNEL_OID;

    /**
     * Positions in the boolean array returned by getKeyUsage, following the bit order of the X.509
     * KeyUsage extension.
     */
    private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
    private static final int KEY_USAGE_KEY_ENCIPHERMENT = 2;
    private static final int KEY_USAGE_KEY_AGREEMENT = 4;


	private static final String CRITICAL_OID_BASIC_CONSTRAINTS;

    static {
        ANY_EXTENDED_KEY_USAGE_OID = decodeString(decodeChars(""));
        SUBJECT_KEY_OID = decodeString(decodeChars(""));
        POLICY_CONSTRAINTS_OID = decodeString(decodeChars(""));
        CLIENT_AUTH_OID = decodeString(decodeChars(""));
        NAME_CONSTRAINTS_OID = decodeString(decodeChars(""));
        SERVER_AUTH_OID = decodeString(decodeChars(""));
        IPSEC_END_SYSTEM_OID = decodeString(decodeChars(""));
        CRITICAL_OID_BASIC_CONSTRAINTS = decodeString(decodeChars(""));
        IPSEC_TUNNEL_OID = decodeString(decodeChars(""));
        CODE_SIGNING_OID = decodeString(decodeChars(""));
        TIME_STAMPING_OID = decodeString(decodeChars(""));

        // Each index is referenced directly by the methods below, so changing the order changes
        // which usage is matched and which message is used.
        String[] s = new String[23];
        s[0]=decodeString(decodeChars(""));
        s[1]=decodeString(decodeChars(""));
        s[2]=decodeString(decodeChars(""));
        s[3]=decodeString(decodeChars(""));
        s[4]=decodeString(decodeChars(""));
        s[5]=decodeString(decodeChars(""));
        s[6]=decodeString(decodeChars(""));
        s[7]=decodeString(decodeChars(""));
        s[8]=decodeString(decodeChars(""));
        s[9]=decodeString(decodeChars(""));
        s[10]=decodeString(decodeChars(""));
        s[11]=decodeString(decodeChars(""));
        s[12]=decodeString(decodeChars(""));
        s[13]=decodeString(decodeChars(""));
        s[14]=decodeString(decodeChars(""));
        s[15]=decodeString(decodeChars(""));
        s[16]=decodeString(decodeChars(""));
        s[17]=decodeString(decodeChars(""));
        s[18]=decodeString(decodeChars(""));
        s[19]=decodeString(decodeChars(""));
        s[20]=decodeString(decodeChars(""));
        s[21]=decodeString(decodeChars(""));
        s[22]=decodeString(decodeChars(""));
decodedStrings=s;

        // Arrays.asList gives fixed-size lists, which only ever have contains called on them.
        SIGNATURE_CERT_TYPES = Arrays.asList(
        	decodeString(decodeChars("")),
        	decodeString(decodeChars("")),
        	decodeString(decodeChars("")),
        	decodeString(decodeChars("")),
        	decodeString(decodeChars("")),
        	decodeString(decodeChars(""))
    	);

        KEY_ENCIPHERMENT_TYPES = Arrays.asList(
        	decodeString(decodeChars(""))
    	);

        KEY_AGREEMENT_TYPES = Arrays.asList(
        	decodeString(decodeChars("")),
        	decodeString(decodeChars("")),
        	decodeString(decodeChars("")),
        	decodeString(decodeChars(""))
    	);
    }

	
    private CertificateUsageValidator(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

	static CertificateUsageValidator create(String name, String usage)
    {
        return new CertificateUsageValidator(name, usage);
    }

	/**
	 * userData is cast to String only on the TLS server path, so a non-String value there throws
	 * ClassCastException. Three different usages all go to validateClientCert, which changes its
	 * own behaviour based on usage.
	 */
	void validate(final X509Certificate cert, final Object userData) throws CertificateException {
		if (usage.equals(decodedStrings[14])) {
            return;
        } else if (usage.equals(decodedStrings[17])) {
        	validateTlsServerCert(cert, (String) userData);
        } else if (usage.equals(decodedStrings[12])) {
            validateTlsClientCert(cert);
        } else if (usage.equals(decodedStrings[15])) {
            validateClientCert(cert);
        } else if (usage.equals(decodedStrings[6])) {
            validateClientCert(cert);
        } else if (usage.equals(decodedStrings[13])) {
            validateClientCert(cert);
        } else if (usage.equals(decodedStrings[16])) {
            validateTimestampCert(cert);
        } else {
            throw new CertificateException(decodedStrings[11] + usage);
        }
	}

	/**
	 * Replaces a null result with an empty set, so callers can call remove and isEmpty without
	 * checking for null.
	 */
	private Set<String> getCriticalExtensionOids(X509Certificate cert) {
	    
	    Set<String> critSet = cert.getCriticalExtensionOIDs();
	    if (critSet == null) {
	        critSet = Collections.<String>emptySet();
	    }
	
	    return critSet;
	}

	/**
	 * After removing one more OID, any critical extension still in the set has not been handled by
	 * any check, and the certificate is rejected with that set in the message.
	 */
	private void removeOptionalOid(Set<String> set) throws CertificateException
	{
		set.remove(decodedStrings[8]);
		if (!set.isEmpty()) {
			throw new CertificateException("unsupported critical extensions: " + set);
		}
	}

	/**
	 * The critSet argument is not consulted. A list that contains the any-usage OID matches every
	 * requested purpose.
	 */
	private boolean hasExtendedKeyUsage(X509Certificate cert, Set<String> critSet, String oid) throws CertificateException
	{
		List<String> ekuOids = cert.getExtendedKeyUsage();
		// If the EKU is missing, it matches all.
		if (ekuOids == null) {
			return true;
		}
		return ekuOids.contains(oid) || ekuOids.contains(ANY_EXTENDED_KEY_USAGE_OID);
	}

	/**
	 * A certificate with no key usage extension passes for every bit. A shorter array counts as
	 * unset: with length 3, bit 4 gives false.
	 */
	private boolean hasKeyUsageBit(X509Certificate cert, final int bit) throws CertificateException {
		boolean[] keyUsages = cert.getKeyUsage();
		if (keyUsages == null) {
			return true;
		} else {
			return (keyUsages.length > bit) ? keyUsages[bit] : false;
		}
	}

/**
 * Checks the digital signature bit first, then client-auth extended key usage, then the
 * name-constraints extension. Only after all three pass are the recognised critical OIDs removed.
 */
private void validateTlsClientCert(X509Certificate cert) throws CertificateException {
	Set<String> critSet = getCriticalExtensionOids(cert);
		
	if (!hasKeyUsageBit(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
	    throw new CertificateValidationException(decodedStrings[3],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
	}
	
	if (!hasExtendedKeyUsage(cert,critSet,CLIENT_AUTH_OID)) {
	    throw new CertificateValidationException(decodedStrings[1],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
	}
	
		if (!CertificateExtensionChecks.isValid(cert, NAME_CONSTRAINTS_OID)) {
	    throw new CertificateValidationException(decodedStrings[4],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
	}
	
	critSet.remove(decodedStrings[2]);
	critSet.remove(CRITICAL_OID_BASIC_CONSTRAINTS);
	critSet.remove(decodedStrings[0]);
	removeOptionalOid(critSet);
}

private void validateTlsServerCert(
    X509Certificate cert,
    String userType
)
    throws CertificateException
{
	Set<String> critSet = getCriticalExtensionOids(cert);

	// The lists are checked in this order, so a userType in more than one list is judged only
	// against the first one that contains it. A userType in no list fails with a plain
	// CertificateException rather than a CertificateValidationException.
	if (KEY_ENCIPHERMENT_TYPES.contains(userType)) {
                   if (!hasKeyUsageBit(cert, KEY_USAGE_KEY_ENCIPHERMENT)) {
                       throw new CertificateValidationException(decodedStrings[18],
                                                                CertificateValidationException.ERROR_TYPE,
                                                                cert);
                   }
               } else if (SIGNATURE_CERT_TYPES.contains(userType)) {
                   if (!hasKeyUsageBit(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
                       throw new CertificateValidationException(decodedStrings[3],
                                                                CertificateValidationException.ERROR_TYPE,
                                                                cert);
                   }
               } else if (KEY_AGREEMENT_TYPES.contains(userType)) {
                   if (!hasKeyUsageBit(cert, KEY_USAGE_KEY_AGREEMENT)) {
                       throw new CertificateValidationException(decodedStrings[22],
                                                                CertificateValidationException.ERROR_TYPE,
                                                                cert);
                   }
               } else {
                   throw new CertificateException(decodedStrings[20] + userType);
               }
 
               // One matching purpose is enough: server auth, IPsec tunnel or IPsec end system. If
               // the extension is missing, the first call already returns true.
               if (!hasExtendedKeyUsage(cert, critSet, SERVER_AUTH_OID) &&
                   !hasExtendedKeyUsage(cert, critSet, IPSEC_TUNNEL_OID) &&
                   !hasExtendedKeyUsage(cert, critSet, IPSEC_END_SYSTEM_OID)) {
                   throw new CertificateValidationException(decodedStrings[19],
                                                            CertificateValidationException.ERROR_TYPE,
                                                            cert);
               }

	if (!CertificateExtensionChecks.isValid(cert, POLICY_CONSTRAINTS_OID)) {
	    throw new CertificateValidationException(decodedStrings[21],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
	}
	
	critSet.remove(decodedStrings[2]);
	critSet.remove(CRITICAL_OID_BASIC_CONSTRAINTS );
	critSet.remove(decodedStrings[0]);
	removeOptionalOid(critSet);
}

/**
 * The code-signing extended key usage is required for every usage routed here.
 */
private void validateClientCert(X509Certificate cert) throws CertificateException {
	Set<String> critSet = getCriticalExtensionOids(cert);
	
	if (!hasKeyUsageBit(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
	    throw new CertificateValidationException(decodedStrings[3],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
	}
	
	if (!hasExtendedKeyUsage(cert,critSet, CODE_SIGNING_OID)) {
	    throw new CertificateValidationException(decodedStrings[7],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
	}
	
	// For the usage at decodedStrings[6], the subject-key check is skipped and decodedStrings[0]
	// is not removed, so that OID, if critical, reaches removeOptionalOid.
	if (!usage.equals(decodedStrings[6])) {
		if (!CertificateExtensionChecks.isValid(cert,SUBJECT_KEY_OID)) {
	    throw new CertificateValidationException(decodedStrings[5],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
		}
	
		critSet.remove(decodedStrings[0]);
	}
		
	critSet.remove(decodedStrings[2]);
	critSet.remove(CRITICAL_OID_BASIC_CONSTRAINTS);
	removeOptionalOid(critSet);
}

private void validateTimestampCert(X509Certificate cert) throws CertificateException {
	Set<String> critSet = getCriticalExtensionOids(cert);
	
	if (!hasKeyUsageBit(cert, KEY_USAGE_DIGITAL_SIGNATURE)) {
	    throw new CertificateValidationException(decodedStrings[3],
	                                             CertificateValidationException.ERROR_TYPE,
	                                             cert);
	}
    
	// Unlike the other checks, a missing extended key usage extension is rejected here before
	// hasExtendedKeyUsage is called, since that method would accept it.
	List<String> ekuOids = cert.getExtendedKeyUsage();
	if (ekuOids == null) {
		throw new CertificateValidationException(decodedStrings[10],
											     CertificateValidationException.ERROR_TYPE,
												 cert);
	} else if (!hasExtendedKeyUsage(cert,critSet, TIME_STAMPING_OID)) {
			throw new CertificateValidationException(decodedStrings[9],
												     CertificateValidationException.ERROR_TYPE,
												     cert);
	}

	// Only two OIDs are removed here before removeOptionalOid, so a critical decodedStrings[0]
	// extension is not accepted by this check.
	critSet.remove(decodedStrings[2]);
	critSet.remove(CRITICAL_OID_BASIC_CONSTRAINTS );
	removeOptionalOid(critSet);
}
}
