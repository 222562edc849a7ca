/*
 * Builds a sorted, duplicate-free list of protocol versions from names, keeping the lowest and
 * highest as min and max. The supported and default name tables feed the two factories.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ordered set of protocol versions with its lowest and highest member.
 */
final class ProtocolList {
    private static final String[] SUPPORTED = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
    private static final String[] DEFAULT = {"TLSv1", "TLSv1.1", "TLSv1.2"};

    private final List<ProtocolVersion> protocols = new ArrayList<>();
    final ProtocolVersion min;
    final ProtocolVersion max;

    ProtocolList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Protocols may not be null");
        }
        for (String name : names) {
            // Unknown names throw IllegalArgumentException here; "SSL" and "TLS" both become
            // TLSv1.2, so {"TLSv1.2", "TLS"} keeps one entry.
            ProtocolVersion v = ProtocolVersion.valueOf(name);
            if (v != ProtocolVersion.SSL20Hello && !protocols.contains(v)) {
                protocols.add(v);
            }
        }
        // Natural order by wire value, so min, max and toStringArray are ascending; e.g.
        // {"TLSv1.2", "TLSv1"} gives min TLSv1 and max TLSv1.2.
        protocols.sort(null);
        // An empty or SSLv2Hello-only list gets NONE for both bounds.
        min = protocols.isEmpty() ? ProtocolVersion.NONE : protocols.get(0);
        max = protocols.isEmpty() ? ProtocolVersion.NONE : protocols.get(protocols.size() - 1);
    }

    static ProtocolList getDefault(boolean client) {
        // Both sides get the same DEFAULT table; the flag does not change the result.
        return new ProtocolList(DEFAULT);
    }

    static ProtocolList getSupported() {
        return new ProtocolList(SUPPORTED);
    }

    /* whether the list is the default one, which follows a change of side */
    static boolean isDefault(ProtocolList list, boolean server) {
        // Compares sorted member lists, so the order in which the names were passed does not
        // matter.
        return list.protocols.equals(getDefault(!server).protocols);
    }

    boolean contains(ProtocolVersion v) {
        return protocols.contains(v);
    }

    Collection<ProtocolVersion> collection() {
        return protocols;
    }

    String[] toStringArray() {
        String[] names = new String[protocols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = protocols.get(i).name;
        }
        return names;
    }

    @Override
    public String toString() {
        return protocols.toString();
    }
}
