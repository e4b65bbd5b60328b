package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Privileged action making a {@link RestrictedClassLoader} over the entries of a path.
 */
final class RestrictedLoaderAction implements PrivilegedAction {
    private final URL[] urls;

    private final ClassLoader parent;

    /**
     * @param path the path the entries were read from
     * @param entries the path's directories and jars
     * @param parent the loader's parent
     */
    RestrictedLoaderAction(String path, File[] entries, ClassLoader parent) throws IOException {
        urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = JarUtil.toUrl(entries[i]);
        }
        this.parent = parent;
    }

    public Object run() {
        return new RestrictedClassLoader(urls, parent);
    }
}
