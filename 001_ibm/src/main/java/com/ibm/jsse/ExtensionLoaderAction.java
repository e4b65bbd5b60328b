package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/**
 * Privileged action making an {@link ExtensionClassLoader} over the jars of the given directories.
 */
final class ExtensionLoaderAction implements PrivilegedExceptionAction {
    private final File[] directories;

    ExtensionLoaderAction(File[] directories) {
        this.directories = directories;
    }

    public Object run() throws Exception {
        return new ExtensionClassLoader(directories);
    }
}
