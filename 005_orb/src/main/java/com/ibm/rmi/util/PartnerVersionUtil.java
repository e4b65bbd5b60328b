package com.ibm.rmi.util;

/**
 * The partner version of this ORB, and the rules that compare partner versions.
 */
public class PartnerVersionUtil {
    /** Major of this release, written in hex as the ORB level: 0x1410 is 1.4.1. */
    private static final short ORB_MAJOR = 0x1410;

    /** Minor of this release: its service refresh. */
    private static final short ORB_MINOR = 2;

    /**
     * getORB_MAJOR
     * @return short major component of the ORB version.
     */
    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    /**
     * getORB_MINOR
     * @return short minor component of the ORB version.
     */
    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /**
     * isORB14OrGreater
     * @return true for an ORB at level 1.4.0 (major 0x1400) or later.
     */
    public static boolean isORB14OrGreater(short major, short minor) {
        return major >= 0x1400;
    }
}
