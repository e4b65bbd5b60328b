package com.ibm.tools.rmic.iiop;

/**
 * The complete name and build number of this program.
 */
public class Version {
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    public static final String BUILD = "ca1411sr2bifx-20041119";
    /**
     * Joins the two with " build " between them, so changing either changes asString().
     */
    public static final String FULL  = PROJECT_NAME + " build " + BUILD;

    private static String runtimeBuildLevel = null;
    private static short runtimeVersionMajor = 0;
    private static short inlineVersionMajor = 5136;

    static {
        try {
            // Probe for the runtime class first; if it is missing, the catch below leaves
            // runtimeBuildLevel null and the calls that follow are never reached.
            Class.forName("com.ibm.rmi.util.Version");

            try {
                runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
            } catch (NoSuchMethodError e) {
	        // A non-null value must be set here or the
                // runtimeIsLoadable() method will return false
		runtimeBuildLevel = "unknown";
            }
            try {
                runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
            } catch (NoSuchMethodError e) {
	        // Runtime without getVersionMajor(); the runtime
		// major version stays 0
            }
        } catch (ClassNotFoundException e) {
            // No runtime is available.
	    runtimeBuildLevel = null;
        }
    }

    /**
     * Return the full name and version as a string.
     */
    public static String asString() {
        return FULL;
    }

    /**
     * Return the build level as a string.
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
     * Return the runtime build level as a string.
     * If there isn't a loaded Runtime, return null.
     */
    public static String getRuntimeBuildLevel() {
        return runtimeBuildLevel;
    }

    /**
     * Return true if we're running against a loadable runtime.
     */
    public static boolean runtimeIsLoadable() {
        // Null only when the runtime class could not be found; a runtime without getBuildLevel()
        // still counts as loadable.
        return (runtimeBuildLevel != null);
    }

    /**
     * Return true if we're running against a compatible runtime.
     */
    public static boolean runtimeAndToolsAreCompatible() {
        // With no runtime, or one lacking getVersionMajor(), runtimeVersionMajor stays 0, so this
        // returns false.
        return (runtimeVersionMajor == inlineVersionMajor);
    }

    public static short getVersionMajor() {
        return inlineVersionMajor;
    }

    /**
     * Return the version of the runtime we're running against.
     */
    public static short getRuntimeVersionMajor() {
        return runtimeVersionMajor;
    }

    /**
     * Print the version and build.
     */
    public static void main(String[] args) {
        System.out.println(asString());
    }
}
