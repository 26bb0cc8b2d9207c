package com.brarilio.client.api.ui.io;

import com.brarilio.client.api.ui.jexc.SmartZipException;
import com.brarilio.framework.jutil.SmartUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Abstract brariLio ZIP handler class.<br>
 * Contains basic unzip/zip functionality.
 */
public abstract class SmartZip {
    /** compression level, maximum compression by default */
    protected int compressionLevel = Deflater.BEST_COMPRESSION;
    /**
     * Zip file object.
     */
    protected File zipFile = null;

    /**
     * Constructs a new SmartZip object.
     */
    public SmartZip() {
    }

    /**
     * Constructs a new SmartZip object.
     */
    public SmartZip(File file) {
        zipFile = file;
    }

    /**
     * Creates new zip file.
     * @param filename path of the zip file to create
     * @param toZip files to put into the zip
     * @param overwrite whether an existing zip file may be replaced
     * @return zip file object
     */
    public final File createNewZip(String filename, String[] toZip, boolean overwrite) throws SmartZipException {
        if (toZip == null) {
            return null;
        }

        File newZipFile = new File(filename);

        if (newZipFile.exists() && !overwrite) {
            throw new SmartZipException(SmartZipException.ZIP_FILE_ALREADY_EXISTS);
        }

        saveZipFiles(newZipFile, toZip);

        return newZipFile;
    }

    /**
     * Extracts the zip content to local disk.
     * @param files Set of Strings in format of &lt;file name&gt;;&lt;desired dir&gt;
     * @param locations map that would be populated by this method with the locations that files were extracted to.
     */
    public abstract void extract(Set files, Map locations) throws SmartZipException;

    /**
     * gets compression level
     */
    public final int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * sets compression level (0-9)
     */
    public final void setCompressionLevel(int value) {
        if (value >= Deflater.NO_COMPRESSION && value <= Deflater.BEST_COMPRESSION) {
            compressionLevel = value;
        }
    }

    /**
     * Converts a Set in format of &lt;file name&gt;;&lt;desired dir&gt; to Map.
     * @param s set of "key;value" Strings
     * @return Map
     */
    protected final Map setToMap(Set s) {
        if (s == null) {
            return new HashMap(0);
        }

        if (s.size() <= 0) {
            return new HashMap(0);
        }

        HashMap map = new HashMap(s.size());
        String val = null;

        for (Iterator iterator = s.iterator(); iterator.hasNext();) {
            val = (String) iterator.next();
            int delim = val.indexOf(";");
            map.put(val.substring(0, delim), val.substring(delim + 1));
        }

        return map;
    }

    /**
     * Saves the content to the given zip file, that will be created.
     * @param f zip file
     * @param filesToZip files to put into the zip
     * @throws SmartZipException
     */
    protected final void saveZipFiles(File f, String[] filesToZip) throws SmartZipException {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(f));

            out.setLevel(compressionLevel);
            for (int i = 0; i < filesToZip.length; i++) {
                appendFileToZip(out, filesToZip[i]);
            }

            out.close();
        } catch (IOException ioe) {
            throw new SmartZipException(ioe.getMessage(), SmartZipException.FAILED_TO_SAVE_FILE_TO_LOCAL_STORAGE);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Appends given file to the zipped content.
     * @param out output stream to the zip file
     * @param fn file name to append
     * @throws SmartZipException
     */
    protected final void appendFileToZip(ZipOutputStream out, String fn) throws SmartZipException {
        String nameInZip = null;
        String nameInOS = null;

        if (fn.indexOf("IXF_Schema.xsd") > -1) {
            nameInZip = "IXF_Schema.xsd";
            nameInOS = fn;
        } else if (fn.indexOf("IXF_Data.xml") > -1) {
            nameInZip = "IXF_Data.xml";
            nameInOS = fn;
        } else if (fn.indexOf(";") > -1) {
            nameInZip = fn.substring(fn.lastIndexOf(";") + 1);
            nameInOS = fn.substring(0, fn.lastIndexOf(";"));
        } else {
            nameInZip = fn;
            nameInOS = fn;
        }

        ZipEntry entry = new ZipEntry(nameInZip);
        FileInputStream in = null;

        try {
            in = new FileInputStream(nameInOS);
            out.putNextEntry(entry);
            SmartUtils.copyStream(in, out);
            in.close();
        } catch (IOException ioe) {
            try {
                if(in != null) in.close();
            } catch (Exception e) {
            }
            throw new SmartZipException(ioe.getMessage(), SmartZipException.FAILED_TO_SAVE_FILE_TO_LOCAL_STORAGE);
        }
    }
}
