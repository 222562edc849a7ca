package com.ibm.jsse2;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * What the handshakers ask of Kerberos: the subjects and keys of the calling context, and
 * names and permissions for Kerberos principals. Implemented by
 * {@link com.ibm.jsse2.kerberos.KerberosSubjectSource}.
 */
@SuppressWarnings("removal")
public interface KerberosSubjectSourceApi {

    /** The Subject of the calling context for the initiating (client) side, or null. */
    Subject getInitiatorSubject(AccessControlContext acc) throws LoginException;

    /** The Subject of the calling context for the accepting (server) side, or null. */
    Subject getAcceptorSubject(AccessControlContext acc) throws LoginException;

    /** The Kerberos keys the calling context's Subject holds, or null if it holds none. */
    SecretKey[] getKeys(AccessControlContext acc) throws LoginException;

    /** The name of the principal a Kerberos key belongs to. */
    String getPrincipalName(SecretKey key);

    /** The second name component of a principal (the host of "service/host@REALM"), or null. */
    String getServiceName(Principal princ);

    /** A Kerberos service permission for the given principal name and action. */
    Permission createServicePermission(String principalName, String action);
}
