/*
 * Class loader that asks the installed SecurityManager to check package access before each class
 * load. createRestrictedLoader reads a path from a system property, parses it into directories
 * with JarUtil.parsePath (none when unset), and builds the loader inside RestrictedLoaderAction
 * under AccessController.doPrivileged.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * RestrictedClassLoader is a subclass of URLClassLoader that checks package access
 * with the installed SecurityManager before loading a class.
 */
class RestrictedClassLoader extends java.net.URLClassLoader {
  public static ClassLoader createRestrictedLoader(ClassLoader parent) throws IOException {
    String overridePath = System.getProperty(xorDecode(""));
    File[] dirs = (overridePath == null) ? new File[0] : JarUtil.parsePath(overridePath);

    // use privileged block when creating subject's ClassLoader
    PrivilegedAction action = new RestrictedLoaderAction(overridePath, dirs, parent);
    return (RestrictedClassLoader)AccessController.doPrivileged(action);
  }

  RestrictedClassLoader(java.net.URL[] urls, ClassLoader parent) {
    super(urls, parent, JarUtil.getUrlHandlerFactory());
  }

  public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // A name without a dot is in the unnamed package, so no check is made; for "a.b.C" the package
    // checked is "a.b".
    int pos = name.lastIndexOf('.');
    if (pos != -1) {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        sm.checkPackageAccess(name.substring(0, pos)); // may throw exception
      }
    }
    return super.loadClass(name, resolve);
  }
  private static String xorDecode(String param) {
	// Same five-key positional XOR; a second call undoes the first.
	char [] myChars=param.toCharArray();
	for (int i = 0, max = myChars.length; i < max; i++) {
		switch (i % 5) {
			case 0: myChars[i] = (char) (myChars[i] ^ 'Y'); break;
			case 1: myChars[i] = (char) (myChars[i] ^ '+'); break;
			case 2: myChars[i] = (char) (myChars[i] ^ 'f'); break;
			case 3: myChars[i] = (char) (myChars[i] ^ '&'); break;
			default: myChars[i] = (char) (myChars[i] ^ 'I');
		}
	}
	return new String(myChars);
	}

}
