/*
 * Stand-in for the runtime's Kerberos principal name (com.ibm.security.krb5.PrincipalName), with
 * the members KerberosSubjectSource calls: it parses "comp1/comp2/...@REALM" (backslash escapes
 * '/', '@' and '\') into its name components. The name type is accepted but, unlike the runtime,
 * no host name is canonicalised through DNS.
 */
package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.List;

public final class PrincipalName {

    private final String[] nameStrings;

    public PrincipalName(String name, int type) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '@') {
                break; // the rest is the realm
            } else if (c == '/') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c == '\\' && i + 1 < name.length() ? name.charAt(++i) : c);
            }
        }
        parts.add(part.toString());
        for (String s : parts) {
            if (s.isEmpty()) {
                throw new IllegalArgumentException("empty component in principal name: " + name);
            }
        }
        nameStrings = parts.toArray(new String[0]);
    }

    /** The name components, without the realm. */
    public String[] getNameStrings() {
        return nameStrings.clone();
    }
}
