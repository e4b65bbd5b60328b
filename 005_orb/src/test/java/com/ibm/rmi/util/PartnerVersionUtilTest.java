/*
 * Checks the 1.4 boundary: major 0x1400 passes and 0x13FF fails even with minor 9, since only the
 * major is compared.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PartnerVersionUtilTest {
    @Test
    public void orb14StartsAtMajor1400() {
        assertTrue(PartnerVersionUtil.isORB14OrGreater((short) 0x1400, (short) 0));
        assertFalse(PartnerVersionUtil.isORB14OrGreater((short) 0x13FF, (short) 9));
    }
}
