package com.ibm.jsse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.StringTokenizer;

/**
 * Path and URL helpers of the class loaders.
 */
final class JarUtil {
    /**
     * @return the loaders' URL handler factory: none, so the platform's handlers serve their
     *     file and jar URLs.
     */
    static URLStreamHandlerFactory getUrlHandlerFactory() {
        return null;
    }

    static URL toUrl(File file) throws MalformedURLException {
        return file.toURI().toURL();
    }

    /**
     * Splits a path on File.pathSeparator.
     */
    static File[] parsePath(String path) {
        StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
        File[] files = new File[tokenizer.countTokens()];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(tokenizer.nextToken());
        }
        return files;
    }
}
