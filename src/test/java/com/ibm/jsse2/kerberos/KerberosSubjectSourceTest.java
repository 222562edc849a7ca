/*
 * Runs KerberosSubjectSource against a Subject built in memory: with no Subject on the access
 * control context the lookups give null, and inside Subject.doAs that one Subject serves as both
 * initiator and acceptor, and its Kerberos key is found and named.
 */
package com.ibm.jsse2.kerberos;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.ServicePermission;

import org.junit.jupiter.api.Test;

@SuppressWarnings("removal")
class KerberosSubjectSourceTest {
    private final KerberosSubjectSource source = new KerberosSubjectSource();

    @Test
    void subjectsAndKeysOfTheCallingContext() throws Exception {
        KerberosPrincipal principal = new KerberosPrincipal("svc/host@REALM");
        KerberosKey key = new KerberosKey(principal, new byte[16], 17, 1);
        Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        subject.getPrivateCredentials().add(key);

        // AccessController.getContext() outside doAs carries no Subject, so both lookups are
        // expected to return null rather than throw.
        assertNull(source.getInitiatorSubject(AccessController.getContext()));
        assertNull(source.getKeys(AccessController.getContext()));

        // Subject.doAs binds subject to the context that the lambda reads.
        Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
            assertSame(subject, source.getInitiatorSubject(AccessController.getContext()));
            assertSame(subject, source.getAcceptorSubject(AccessController.getContext()));
            SecretKey[] keys = source.getKeys(AccessController.getContext());
            assertArrayEquals(new SecretKey[] {key}, keys);
            assertEquals("svc/host@REALM", source.getPrincipalName(keys[0]));
            return null;
        });
    }

    @Test
    void serviceNamesAndPermissions() {
        assertEquals("host", source.getServiceName(new KerberosPrincipal("svc/host@REALM")));
        // A principal with a single name component has no host part, so no service name is
        // expected; null input also gives null.
        assertNull(source.getServiceName(new KerberosPrincipal("user@REALM")));
        assertNull(source.getServiceName(null));

        ServicePermission permission =
                (ServicePermission) source.createServicePermission("svc/host@REALM", "accept");
        assertEquals("svc/host@REALM", permission.getName());
        assertEquals("accept", permission.getActions());
        // The permission implies the same action on the same principal but not initiate, so accept
        // and initiate stay apart.
        assertTrue(permission.implies(new ServicePermission("svc/host@REALM", "accept")));
        assertFalse(permission.implies(new ServicePermission("svc/host@REALM", "initiate")));
    }
}
