/*
 * Picks the zip handler for an archive by scanning its entry names. If any name contains
 * "IXF_Data.xml", the result is the IXF handler; otherwise it is the plain handler. A caller can
 * also ask for a handler with no file attached by passing a flag.
 */
package com.brarilio.client.api.ui.io;

import com.brarilio.client.api.ui.jexc.SmartZipException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SmartZipFactory {
    private static SmartZipFactory factory = null;

    private SmartZipFactory(){

    }

    /**
     * The factory is created on the first call and the same object is returned afterwards.
     */
    public static SmartZipFactory newInstance() {
        if(factory == null)
            factory = new SmartZipFactory();

        return factory;
    }

    /**
     * The handler returned has no zip file set, which suits createNewZip, since that method takes
     * its own target filename.
     */
    public SmartZip newSmartZipper(boolean isIXF) {
        SmartZip zip = null;

        if(isIXF)
            zip = new SmartIXFZip();
        else
            zip = new SmartPlainZip();

        return zip;
    }

    public SmartZip newSmartZipper(String zipPath) throws SmartZipException {
        return newSmartZipper(new File(zipPath));
    }

    public SmartZip newSmartZipper(File file) throws SmartZipException {
        // Checked up front so that a missing file gives ZIP_FILE_DOES_NOT_EXISTS rather than a
        // generic open failure.
        if (!file.exists()) {
            throw new SmartZipException(SmartZipException.ZIP_FILE_DOES_NOT_EXISTS);
        }

        return createSmartZipByFileType(file);
    }

    private SmartZip createSmartZipByFileType(File file) throws SmartZipException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration entEnum = zipFile.entries();

            while (entEnum.hasMoreElements()) {

                ZipEntry zipEntry = (ZipEntry) entEnum.nextElement();
                String entryName = zipEntry.getName();

                // This is a substring match, so "data/IXF_Data.xml" also counts. The first match
                // returns at once, and the finally block still closes the ZipFile.
                if (entryName.indexOf("IXF_Data.xml") > -1) {
                    return new SmartIXFZip(file);
                }
            }

            return new SmartPlainZip(file);
        } catch (IOException ioe) {
            throw new SmartZipException(ioe.getMessage(), SmartZipException.FAILED_TO_CREATE_ZIP_FILE_INSTANCE);
        } finally {
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException e) {
            }
        }
    }
}
