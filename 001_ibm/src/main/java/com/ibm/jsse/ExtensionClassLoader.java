/*
 * Builds a URLClassLoader over every entry of a set of directories named in a system property.
 * createExtensionLoader gets the directories from getExtensionFiles, hands them to
 * ExtensionLoaderAction run under AccessController.doPrivileged, and rethrows a wrapped failure as
 * IOException; the constructor turns the directories into URLs through collectJarUrls.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;
import java.util.Vector;

class ExtensionClassLoader extends URLClassLoader {
  private File[] directories;

  public static ExtensionClassLoader createExtensionLoader() throws IOException {
    File[] extensionFiles = getExtensionFiles();
    try {
      PrivilegedExceptionAction action = new ExtensionLoaderAction(extensionFiles);
      return (ExtensionClassLoader)AccessController.doPrivileged(action);
    } catch (PrivilegedActionException e) {
      throw (IOException)(e.getException());
    }
  }

  public ExtensionClassLoader(File[] directories) throws IOException {
    // A null parent makes this loader delegate only to the bootstrap loader, not to the
    // application class path.
    super(collectJarUrls(directories), null, JarUtil.getUrlHandlerFactory());
    this.directories = directories;
  }

  /**
   * Retrieve extension directories from a system property.
   */
  private static File[] getExtensionFiles() {
    String override = System.getProperty(xorDecode(""));
    File[] result;
    if (override != null) {
      // StringTokenizer drops empty tokens, so with ':' as separator "a::b" yields two
      // directories, and an empty property value yields none.
      StringTokenizer tokenizer = new StringTokenizer(override, File.pathSeparator);
      int c = tokenizer.countTokens();
      result = new File[c];
      for (int i = 0; i < c; ++i) {
        result[i] = new File(tokenizer.nextToken());
      }
    } else {
      result = new File[0];
    }
    return result;
  }

  /**
   * Read extension class loader directories to generate URL list.
   */
  private static URL[] collectJarUrls(File[] directories) throws IOException {
    Vector files = new Vector();
    for (int i=0; i < directories.length; i++) {
      // list() answers null for a missing or unreadable directory, which is then skipped; every
      // entry found, jar or not, becomes a URL.
      String[] jarList = directories[i].list();
      if (jarList != null) {
        for (int j=0; j < jarList.length; j++) {
          files.add(JarUtil.toUrl(new File(directories[i], jarList[j])));
        }
      }
    }
    URL[] urlList = new URL[files.size()];
    files.copyInto(urlList);
    return urlList;
  }
  private static String xorDecode(String param) {
	// Each character is XORed with one of five keys chosen by its index mod 5, so applying the
	// method twice restores the input.
	char [] myChars=param.toCharArray();
	for (int i = 0, max = myChars.length; i < max; i++) {
		switch (i % 5) {
			case 0: myChars[i] = (char) (myChars[i] ^ 16); break;
			case 1: myChars[i] = (char) (myChars[i] ^ 23); break;
			case 2: myChars[i] = (char) (myChars[i] ^ 105); break;
			case 3: myChars[i] = (char) (myChars[i] ^ 'S'); break;
			default: myChars[i] = (char) (myChars[i] ^ 34);
		}
	}
	return new String(myChars);
	}

}
