/*
 * Checks the ORB runtime's Version class against the exact text it writes to System.out and to a
 * buffered System.err. The tests set java.version and the static ORBRas.isTrcLogging, so the
 * after-method resets both and restores System.err, which keeps one test's state from leaking into
 * the next. Expected trace records follow ORBRas.trace: hex type, class, method and message.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.CORBA.ras.ORBRas;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class VersionTest {
    private static final String NL = System.lineSeparator();
    /**
     * Saved before captureErr swaps streams, so restore has the original to put back.
     */
    private final PrintStream err = System.err;
    private final String javaVersion = System.getProperty("java.version");
    private final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();

    @Before
    public void captureErr() {
        // With autoflush on, each println reaches errBytes before the assertions read it.
        System.setErr(new PrintStream(errBytes, true));
    }

    @After
    public void restore() {
        System.setErr(err);
        System.setProperty("java.version", javaVersion);
        // isTrcLogging is static and shared; leaving it true would make later tests emit trace
        // records.
        ORBRas.isTrcLogging = false;
    }

    @Test
    public void mainPrintsBuildAndPartnerVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The trailing "1410:2" is ORB_MAJOR in hex, then ORB_MINOR, as PartnerVersionUtil defines
        // them.
        assertEquals("IBM Java ORB build orbn1411-20040514 141SR2b+75855+77559+76932+76883 version 1410:2" + NL,
                outBytes.toString());
    }

    @Test
    public void checkVersionsAcceptsThisJdkAndOneWithoutDots() {
        Version.checkVersions();
        System.setProperty("java.version", "17");
        Version.checkVersions();
        assertEquals("", errBytes.toString());
    }

    @Test
    public void checkVersionsRejectsPre14JdkThroughTheTraceLog() {
        ORBRas.isTrcLogging = true;
        System.setProperty("java.version", "1.3.1");
        try {
            Version.checkVersions();
            fail();
        } catch (INITIALIZE e) {
            assertEquals(0x4942F505, e.minor);
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
        String msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
        // The expected output is the message as a plain line, then an exception trace record
        // carrying Exception.toString, which is the class name, a colon and the message.
        assertEquals(msg + NL + "1008 com.ibm.rmi.util.Version checkVersions:149 java.lang.Exception: " + msg + NL,
                errBytes.toString());
    }

    @Test(expected = INITIALIZE.class)
    public void checkVersionsTurnsMalformedVersionIntoInitialize() {
        System.setProperty("java.version", "abc");
        Version.checkVersions();
    }

    @Test
    public void logVersionsWritesTwoRecordsOnlyWhileTracing() {
        Version.logVersions();
        assertEquals("", errBytes.toString());
        ORBRas.isTrcLogging = true;
        Version.logVersions();
        assertEquals("2010 com.ibm.rmi.util.Version logVersions:110 " + Version.FULL + NL
                + "2010 com.ibm.rmi.util.Version logVersions:114 " + System.getProperty("java.fullversion") + NL,
                errBytes.toString());
    }
}
