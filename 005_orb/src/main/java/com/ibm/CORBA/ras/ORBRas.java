package com.ibm.CORBA.ras;

/**
 * The ORB's trace switch and trace logger. Records go to System.err, one a line.
 */
public class ORBRas {
    /** True when the system property com.ibm.CORBA.Debug is "true" at start. */
    public static boolean isTrcLogging = "true".equals(System.getProperty("com.ibm.CORBA.Debug"));

    /** The ORB's trace logger. */
    public static final ORBRas orbTrcLogger = new ORBRas();

    /**
     * Writes a trace record while trace logging is on: type in hex, class, method and message.
     */
    public void trace(long type, String className, String methodName, String message) {
        if (isTrcLogging) {
            System.err.println(Long.toHexString(type) + " " + className + " " + methodName + " " + message);
        }
    }

    /**
     * Writes a trace record of an exception while trace logging is on.
     */
    public void exception(long type, String className, String methodName, Exception e) {
        trace(type, className, methodName, e.toString());
    }
}
