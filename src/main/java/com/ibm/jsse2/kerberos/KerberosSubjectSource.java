/*
 * Connects the KerberosSubjectSourceApi interface to the Krb5Util and PrincipalName helpers.
 * Subjects and keys come from Krb5Util, with the initiator and acceptor lookups passing different
 * integer selectors. Names are taken from KerberosKey principals, and the service component is
 * parsed out of a host-based principal name.
 */
package com.ibm.jsse2.kerberos;

import com.ibm.jsse2.KerberosSubjectSourceApi;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.ServicePermission;
import javax.security.auth.login.LoginException;

public class KerberosSubjectSource implements KerberosSubjectSourceApi {

    public KerberosSubjectSource() { /* empty */ }

    @Override
	public Subject getInitiatorSubject(AccessControlContext acc) throws LoginException {
    	return Krb5Util.getSubject(3, acc);
    }

    @Override
	public Subject getAcceptorSubject(AccessControlContext acc) throws LoginException {
    	return Krb5Util.getSubject(4, acc);
    }

    @Override
	public SecretKey[] getKeys(AccessControlContext acc)  throws LoginException {
        // Uses the same selector as getAcceptorSubject and passes null as the second argument.
        return Krb5Util.getKeys(4, null, acc);
    }

    @Override
	public String getPrincipalName(SecretKey key) {
        // The key must be a KerberosKey; any other SecretKey causes a ClassCastException.
        return ((KerberosKey)key).getPrincipal().getName();
    }

    /*
     * Extract the second name component (the server part) from a principal name
     */
    @Override
	public String getServiceName(Principal princ) {
        if (princ == null) {
            return null;
        }
        String servername = null;

        try {
            // Parses the name as a service/host principal. A name with components svc and node
            // gives the array [svc, node], and this method returns node.
            final String realname[]=new PrincipalName(princ.getName(), KerberosPrincipal.KRB_NT_SRV_HST).getNameStrings();
            if (realname.length>=2) {                        
                servername = realname[1];
            }
        } catch (Exception e) {
        }
        return servername;
    }

    @Override
	public Permission createServicePermission(String principalName, String action) {
    	return new ServicePermission(principalName, action);
    }
}
