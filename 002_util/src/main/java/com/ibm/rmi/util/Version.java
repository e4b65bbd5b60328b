package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * A Version class for a component.
 */
public class Version {
    public static final String PROJECT_NAME = "IBM Java ORB";
    
    public static final String BUILD = "ca1411sr2bifx-20041119"
        + " 141SR2b+75855+77559+76932+76883";
    
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    
    /**
     * Major is written in hex and minor in decimal, so major 20 with minor 3 gives "14:3". This
     * runs during class initialization.
     */
    public static final String PARTNER_VERSION =
        Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    
    /**
     * Must stay declared after PARTNER_VERSION, which is not a compile-time constant; declared
     * earlier, it would read null.
     */
    public static final String MAIN =
        FULL
            + " version "
            + PARTNER_VERSION
    ;
    
    private static final String thisClassName =
        "com.ibm.rmi.util.Version";
    
    /**
     * asString
     * @return String representation of version
     */
    public static String asString() {
        return FULL;
    }
    
    /**
     * getBuildLevel
     * @return String representation of build level
     */
    public static String getBuildLevel() {
        return BUILD;
    }
    
    /**
     * getVersionMajor
     * @return short major component of version.
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }
    
    /**
     * getVersionMinor
     * @return short minor component of version.
     */
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }
    
    /**
     * getBaseversion
     * @return String - version String extracted from System properties.
     */
    private static String getBaseversion() {
        String version =
            (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.version") ;
                }
            }) ;
        
        // Cuts at the second dot: "1.4.2_05" has dots at 1 and 3, giving "1.4". A version with
        // fewer dots is kept whole.
        int firstdot = version.indexOf('.') ;
        int seconddot = version.indexOf('.', firstdot + 1) ;
        return seconddot < 0 ? version : version.substring(0, seconddot) ;
    } // getBaseversion

    private static String fullversion = null ;
    private static String getFullversion() {
        String version =
            (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.fullversion") ;
                }
            }) ;
        return version ;
    } // getFullversion

    public static void logVersions() {
        if (ORBRas.isTrcLogging) {
            // Fetched once, and only when trace logging is enabled.
            if (fullversion == null) {
                fullversion = getFullversion() ;
            }
            ORBRas.orbTrcLogger.trace(8208L,
                thisClassName, "logVersions:110",
                Version.FULL
                );
            ORBRas.orbTrcLogger.trace(8208L,
                thisClassName, "logVersions:114",
                fullversion
                );
        }
    }

    public static void checkVersions() {
        // Check if the version # of the ORB is compatible
        // with the version # of the JDK (Java Platform).
        String baseversion = getBaseversion();

        short major = Version.getVersionMajor();
        short minor = Version.getVersionMinor();

        // Rejects a pre-1.4 ORB on a 1.4+ platform and a 1.4+ ORB on an older one. Base version
        // "1.4" itself counts as 1.4+.
        try {
            Double value = new Double(baseversion);

            if (! PartnerVersionUtil
                        .isORB14OrGreater(major, minor)
                    && (value.doubleValue() >= 1.4)) {
                String msg =
                    "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            } else if (PartnerVersionUtil
                           .isORB14OrGreater(major, minor)
                    && (value.doubleValue() < 1.4)) {
                String msg =
                    "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }
        } catch (Exception e) {
            // We need to translate the exception from Java
            // world to CORBA world and throw a system exception.
            ORBRas.orbTrcLogger.exception(
                4104L,
                thisClassName, "checkVersions:149", e);
            // Every failure above, including the two mismatch messages already printed to stderr,
            // reaches callers as INITIALIZE with COMPLETED_NO.
            throw new INITIALIZE(e.toString(),
                    1229124869,
                    CompletionStatus.COMPLETED_NO);
        }
    }
    
    public static void main(String[] args ) {
        System.out.println(MAIN);
    }
}
