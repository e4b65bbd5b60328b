package com.ibm.jsse;

import java.security.AccessController;
import java.security.Provider;

/**
 * The JSSE provider: its entries are put by {@link ProviderRegistrar}.
 */
public final class IBMJSSEProvider extends Provider {
    /** Set once the registrar has put the entries. */
    static boolean registered;

    public IBMJSSEProvider() {
        super("IBMJSSE", "1.4", "JSSE provider over the sslite engine");
        AccessController.doPrivileged(new ProviderRegistrar(this));
    }

    static void setRegistered(boolean registered) {
        IBMJSSEProvider.registered = registered;
    }
}
