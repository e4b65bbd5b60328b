/*
 * Tests the rmic tools' Version class: its main output, and its probes of the ORB runtime. The
 * probes are checked twice, once with the runtime on the test class path and once through a loader
 * that sees only the tools' own classes, where each probe should report no runtime.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class VersionTest {
    @Test
    public void mainPrintsFullString() {
        PrintStream out = System.out;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("IBM Compiler for RMI over IIOP build ca1411sr2bifx-20041119" + System.lineSeparator(),
                outBytes.toString());
    }

    @Test
    public void probesTheRuntimeOnTheClassPath() {
        assertTrue(Version.runtimeIsLoadable());
        assertEquals(com.ibm.rmi.util.Version.BUILD, Version.getRuntimeBuildLevel());
        // 5136 is 0x1410, the ORB_MAJOR value in PartnerVersionUtil.
        assertEquals(5136, Version.getRuntimeVersionMajor());
        assertTrue(Version.runtimeAndToolsAreCompatible());
    }

    @Test
    public void findsNoRuntimeThroughALoaderOfItsOwnClassesOnly() throws Exception {
        URL classes = Version.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent, only bootstrap classes and the tools' class location are visible, so
        // the probes are expected to find no runtime.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            Class c = loader.loadClass(Version.class.getName());
            assertFalse((Boolean) c.getMethod("runtimeIsLoadable").invoke(null));
            assertNull(c.getMethod("getRuntimeBuildLevel").invoke(null));
            // The result comes back boxed as a Short, so it must be compared with (short) 0 rather
            // than the int 0.
            assertEquals((short) 0, c.getMethod("getRuntimeVersionMajor").invoke(null));
            assertFalse((Boolean) c.getMethod("runtimeAndToolsAreCompatible").invoke(null));
        }
    }
}
