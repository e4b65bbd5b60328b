package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/** Defines the version of this ORB.
 */
public class Version
{
    /**
     * Project and build strings
     */
    final public static String PROJECT_NAME = "IBM Java " + "ORB";
    final public static String BUILD = "orbn1411-20040514" + " " + "141SR2b+75855+77559+76932+76883";
    
    final public static java.lang.String FULL =
    PROJECT_NAME + " build " + BUILD; 

    /**
     * Partner version string, "major(hex):minor"
     */
    final public static java.lang.String PARTNER_VERSION = 
    Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor(); 

    /**
     * Full build string including the partner version
     */
    final public static java.lang.String MAIN = 
    FULL + " version " + PARTNER_VERSION; 

    private static final String thisClassName =  "com.ibm.rmi.util.Version"; 

    /**
     * Return a description of this build.
     */
    public static String asString() {
	return FULL;
    }

    public static String getBuildLevel() {
	return BUILD;
    }

    /**
     * Return the version of this build.
     */
    public static short getVersionMajor() {
	return com.ibm.rmi.util.PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor() {
	return com.ibm.rmi.util.PartnerVersionUtil.getORB_MINOR();
    }

    /**
     * get Base version from JVM
     */
    private static String getBaseversion(){
	// doPrivileged lets the property be read without callers holding that permission under a
	// security manager.
	String baseverString  = (String) java.security.AccessController.doPrivileged(
	                                                   new java.security.PrivilegedAction() {
		public java.lang.Object run() {
		    return System.getProperty( "java.version" );
		}
	    });

        // Cuts at the second dot, so "1.4.2_05" becomes "1.4", which parses as a double. A string
        // with one dot or none is kept whole.
        int end = baseverString.indexOf('.', baseverString.indexOf('.') + 1);
        return end < 0 ? baseverString : baseverString.substring(0, end);
    }

    static private String fullversion = null;
    
    /**
     * get full version from JVM
     */
    private static String getFullversion(){
	return (String) java.security.AccessController.doPrivileged(
                                                   new java.security.PrivilegedAction(){
		public java.lang.Object run() {
		    return System.getProperty( "java.fullversion" );
		}
	    });
     }


    /**
     * Log the ORB build string and the JVM full version when trace is turned on.
     */
    public static void logVersions(){
	
                if ( ORBRas.isTrcLogging ) {
                    // The JVM full version is fetched once, and only while trace logging is on.
                    if (fullversion == null) 
	                fullversion = getFullversion();
		    ORBRas.orbTrcLogger.trace( 8208L, thisClassName, "logVersions:110", FULL);
		    ORBRas.orbTrcLogger.trace( 8208L, thisClassName, "logVersions:114", fullversion );
		 }
    }

    static 
    public void checkVersions() {

	String baseversion = getBaseversion();

	short my_major = getVersionMajor();
	short my_minor = getVersionMinor();

	// The try routes a mismatch or a non-numeric base version through the trace log and rethrows
	// it as a CORBA INITIALIZE with COMPLETED_NO.
	try {
	    double bvno = (new Double(baseversion)).doubleValue();
	
	    // Either mismatch fails startup: an ORB built for 1.4 or later on an older JDK, or the
	    // reverse. Matching pairs pass silently.
	    if (!PartnerVersionUtil.isORB14OrGreater(my_major,my_minor) && bvno >= 1.4) {		

		String reason = "Cannot use a 1.3.x ORB with a 1.4.x JDK";

		System.err.println(reason);

		throw new Exception(reason);
				
	    }
	
	    else if (PartnerVersionUtil.isORB14OrGreater(my_major,my_minor)  && bvno < 1.4) {
		
		String reason = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
		
		System.err.println(reason);

		throw new Exception(reason);

	    }
	}
	catch(Exception e) {
	  
	    ORBRas.orbTrcLogger.exception( 4104L, thisClassName, "checkVersions:149", e);
	  
	    throw new org.omg.CORBA.INITIALIZE(e.toString(), 0x4942F505, CompletionStatus.COMPLETED_NO);
	}

    } // checkVersions()


    /**
     * main
     */
    public static void main(String[] args) {
	System.out.println(MAIN);

    }




}
