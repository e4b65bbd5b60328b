/*
 * Checks that constructing the provider sets its static registered flag and that the provider can
 * then be installed and found by its name.
 */
package com.ibm.jsse;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.Security;

import org.junit.Test;

public class IBMJSSEProviderTest {
    @Test
    public void providerStartsWithItsRegistrarRun() {
        IBMJSSEProvider provider = new IBMJSSEProvider();
        assertTrue(IBMJSSEProvider.registered);
        try {
            assertTrue(Security.addProvider(provider) > 0);
            assertSame(provider, Security.getProvider(provider.getName()));
        } finally {
            // Removing the provider leaves the JVM-wide provider list as the other tests expect
            // it.
            Security.removeProvider(provider.getName());
        }
    }
}
