/*
 * Registers one SSLContext implementation class under six protocol names, so asking this provider
 * for any of those names yields the same ContextConfig class.
 */
package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider: SSLContext for SSLv3 to TLS 1.2.
 */
public final class TlsProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public TlsProvider() {
        super("TLSProvider", "1.0", "TLS provider (SSLv3 to TLS 1.2)");
        for (String protocol : new String[] {"TLS", "TLSv1", "TLSv1.1", "TLSv1.2", "SSL", "SSLv3"}) {
            put("SSLContext." + protocol, ContextConfig.class.getName());
        }
    }
}
