package com.brarilio.framework.jutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Static helpers shared by the applets, the file streamer, the zips and the IXF generator.
 */
public final class SmartUtils {
    /** Folder where an IXF download puts a file that has no original folder. */
    private static String defaultDir = null;

    /** Held here so that the level set on it is not lost with the logger. */
    private static Logger rootLogger = null;

    private SmartUtils() {
    }

    /**
     * @return the JVM's temp folder.
     */
    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * @return the default folder, or null until one is set.
     */
    public static String getDefaultDir() {
        return defaultDir;
    }

    /**
     * Sets the folder where an IXF download puts a file that has no original folder.
     */
    public static void setDefaultDir(String theDir) {
        defaultDir = theDir;
    }

    /**
     * Returns the given path in this system's form: '/' and '\' both become its separator.
     */
    public static String fixPath(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * Copies every byte of the input to the output, closing neither.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * @return the logger named after the caller's class.
     */
    public static Logger getLogger(Object caller) {
        return Logger.getLogger(caller.getClass().getName());
    }

    /**
     * Sets the com.brarilio loggers to FINE, the level at which the transfers log their steps.
     */
    public static void setLoggerLevel() {
        rootLogger = Logger.getLogger("com.brarilio");
        rootLogger.setLevel(Level.FINE);
    }

    /**
     * @return a new namespace-aware SAX parser.
     */
    public static SAXParser getParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser();
    }

    /**
     * Escapes the given value for XML text; null gives an empty string.
     */
    public static String EscapeValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
