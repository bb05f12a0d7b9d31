package com.dorrano.basic.conf;

import com.dorrano.cache.utils.IOUtils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads XML config files from the classpath.
 */
public class ConfigReader {

    /**
     * Root element of the resource; a missing or malformed file throws IllegalArgumentException.
     */
    public static Dom getDom(String resource) {
        InputStream is = ConfigReader.class.getClassLoader().getResourceAsStream(resource);
        if (is == null) {
            throw new IllegalArgumentException("Config not found on classpath - " + resource);
        }
        try {
            return new Dom(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read config - " + resource, e);
        } finally {
            // The stream is closed here whether parsing returned or threw, so a bad file never
            // leaves it open.
            IOUtils.closeStream(is);
        }
    }

    /**
     * Text of the element reached from the root through the child names of path, or null when
     * one of them is missing.
     */
    public static String getConfig(String resource, String[] path) {
        Dom dom = getDom(resource);
        // Only the names before the last are walked as elements; the last is read as text. For
        // {"a", "b", "c"} this steps into a, then b, and returns the text of c. An empty path
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < path.length - 1 && dom != null; i++) {
            dom = dom.element(path[i]);
        }
        return dom == null ? null : dom.elementText(path[path.length - 1]);
    }
}
