/*
 * Stand-in for the runtime's Kerberos GSS utility class (com.ibm.security.jgss.mech.krb5.Krb5Util),
 * with the members KerberosSubjectSource calls. It contacts no KDC and performs no login: the
 * credentials are those the Subject of the calling context holds (javax.security.auth).
 * Caller codes, as the callers use them: 3 = initiator (TLS client), 4 = acceptor (TLS server).
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginException;

@SuppressWarnings("removal")
public final class Krb5Util {

    private Krb5Util() {
    }

    /** The Subject associated with the given context, or null if there is none. */
    public static Subject getSubject(int caller, AccessControlContext acc) throws LoginException {
        return acc == null ? null : Subject.getSubject(acc);
    }

    /**
     * The live Kerberos keys of the context's Subject that belong to serverPrincipal
     * (all of them when serverPrincipal is null), or null if there are none.
     */
    public static KerberosKey[] getKeys(int caller, String serverPrincipal, AccessControlContext acc)
            throws LoginException {
        Subject subject = getSubject(caller, acc);
        if (subject == null) {
            return null;
        }
        List<KerberosKey> keys = new ArrayList<>();
        for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
            if (!key.isDestroyed()
                    && (serverPrincipal == null || serverPrincipal.equals(key.getPrincipal().getName()))) {
                keys.add(key);
            }
        }
        return keys.isEmpty() ? null : keys.toArray(new KerberosKey[0]);
    }
}
