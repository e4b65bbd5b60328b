/*
 * Checks two class loaders against jars made at run time. Each test copies a compiled test class
 * from its own class path into a fresh classes.jar in a temporary folder, then asserts which
 * loader defines the class. The restricted loader is also tried under a temporary security manager
 * that refuses one package, and that manager is removed afterwards.
 */
package com.ibm.jsse;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLoadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Makes a folder holding a jar of the named test class. */
    private File folderWithJarOf(String className) throws IOException {
        File directory = folder.newFolder();
        // A class name maps to its entry path, so loadable.First becomes loadable/First.class. The
        // class must be on the test class path, or getResourceAsStream yields null and transferTo
        // throws.
        String entry = className.replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(directory, "classes.jar")));
                InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return directory;
    }

    @Test
    public void extensionLoaderLoadsFromTheJarsOfEachFolder() throws Exception {
        ExtensionClassLoader loader = new ExtensionClassLoader(
                new File[] {folderWithJarOf("loadable.First"), folderWithJarOf("loadable.Second")});
        // The defining loader must be this loader itself, so the check fails if another loader
        // supplied the class.
        assertSame(loader, loader.loadClass("loadable.First").getClassLoader());
        assertSame(loader, loader.loadClass("loadable.Second").getClassLoader());
    }

    @Test
    public void restrictedLoaderLoadsOnlyWhereThePackageMayBeReached() throws Exception {
        URL jar = new File(folderWithJarOf("loadable.First"), "classes.jar").toURI().toURL();
        RestrictedClassLoader loader = new RestrictedClassLoader(new URL[] {jar}, null);
        assertSame(loader, loader.loadClass("loadable.First").getClassLoader());
        // checkPermission accepts everything so that setSecurityManager(null) in the finally block
        // is allowed; only the loadable package is refused.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkPackageAccess(String pkg) {
                if (pkg.equals("loadable")) {
                    throw new SecurityException(pkg);
                }
            }
        });
        try {
            // The class was already loaded once before the manager was set, yet this second call
            // is expected to be refused.
            loader.loadClass("loadable.First");
            fail();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
    }
}
