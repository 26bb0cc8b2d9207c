/*
 * Extracts each non-directory entry of the zip into a directory the caller chooses per entry, or
 * into the temp dir when the caller gives none. The files set, in "entry name;dir" form, is turned
 * into a map by setToMap and is matched against the full entry name. Only the last path segment
 * becomes the output file name. Entries that had no mapping are reported back through locations.
 */
package com.brarilio.client.api.ui.io;

import com.brarilio.client.api.ui.jexc.SmartZipException;
import com.brarilio.framework.jutil.SmartUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * brariLio ZIP wrapper/handler class.<br>
 * Handles zip files that contain plain files.
 */
class SmartPlainZip extends SmartZip {
    /**
     * Constructs a new SmartZip object.
     */
    public SmartPlainZip() {
    }

    public SmartPlainZip(File zipFile) {
        super(zipFile);
    }

    /**
     * Extracts zip content to local disk.
     * @param files set of Strings in format of &lt;entry name&gt;;&lt;desired dir&gt;
     * @param locations populated with the names of entries that were extracted to the temp dir
     */
    public void extract(Set files, Map locations) throws SmartZipException {
        ZipFile zip = null;
        FileOutputStream targetOutput = null;
        try {
            zip = new ZipFile(this.zipFile);
            Enumeration entries = zip.entries();
            ZipEntry entry = null;
            String entryName = null;
            String dir = null;

            Map zipFiles = setToMap(files);
            InputStream entryStream = null;
            File targetFile = null;
            File newDir = null;

            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) continue;
                entryName = entry.getName();
                // The lookup uses the name as stored in the zip, path included, so "docs/a.txt"
                // needs the key "docs/a.txt"; the path is stripped only after this.
                dir = (String) zipFiles.get(entryName);

                // Keeps only the text after the last separator, so "docs/a.txt" is written as
                // "a.txt", and two entries with the same base name go to the same target file.
                if (entryName.indexOf(java.io.File.separator) > -1) entryName = entryName.substring(entryName.lastIndexOf(java.io.File.separator) + 1);
                else if (entryName.indexOf("/") > -1) entryName = entryName.substring(entryName.lastIndexOf("/") + 1);

                if (dir == null) {
                    newDir = new File(SmartUtils.getTempDir());
                    // The key is the stripped name and the value is the temp dir path string, not
                    // the full file path.
                    locations.put(entryName, SmartUtils.getTempDir());
                } else {
                    newDir = new File(dir);
                }

                // mkdirs also creates any missing parent directories of the target dir.
                if (!newDir.exists()) newDir.mkdirs();

                targetFile = new File(newDir, entryName);
                entryStream = zip.getInputStream(entry);

                targetOutput = new FileOutputStream(targetFile);
                SmartUtils.copyStream(entryStream, targetOutput);
                entryStream.close();
                targetOutput.close();
            }
        } catch (IOException ioe) {
            // Any I/O failure ends the whole extraction; entries already written stay on disk.
            throw new SmartZipException(ioe.getMessage(), SmartZipException.FAILED_TO_UNZIP_FILE);
        } finally {
            // Closes the output stream still open when a copy failed before its own close; errors
            // on closing are ignored.
            try {
                if (targetOutput != null) targetOutput.close();
                if (zip != null) zip.close();
            } catch (IOException e) {
            }
        }
    }
}
