package com.brarilio.client.api.ui.io;

import com.brarilio.client.api.ui.jexc.SmartZipException;
import com.brarilio.framework.jutil.SmartUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * brariLio ZIP wrapper/handler class.<br>
 * Handles zip files that contain ixf data.
 */
class SmartIXFZip extends SmartZip {
    /**
     * Constructs a new SmartZip object.
     */
    public SmartIXFZip() {
    }

    public SmartIXFZip(File zip) {
        super(zip);
    }

    /**
     * Extracts zip content to local disk, to the locations given in IXF_Data.xml.
     * @param files not used
     * @param locations populated with the names of entries that IXF_Data.xml gives no location,
     *            which are extracted to the temp dir
     */
    public void extract(Set files, Map locations) throws SmartZipException {
        ZipFile zip = null;
        FileOutputStream targetOutput = null;
        try {
            zip = new ZipFile(this.zipFile);
            Enumeration entries = zip.entries();
            ZipEntry entry = null;
            String entryName = null;

            // key => entry name, value => zip entry
            Map zipFiles = new HashMap();
            // key => xml id, value => target file
            Map xmlFiles = new HashMap();

            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                entryName = entry.getName();

                if (entryName.indexOf(java.io.File.separator) > -1)
                    entryName = entryName.substring(entryName.lastIndexOf(java.io.File.separator) + 1);
                else if (entryName.indexOf("/") > -1)
                    entryName = entryName.substring(entryName.lastIndexOf("/") + 1);

                if (entryName.indexOf("IXF_Data.xml") > -1) {
                    xmlFiles = getFilesLocationsMap(new InputSource(zip.getInputStream(entry)));

                } else {
                    if (entryName.indexOf("IXF_Schema.xsd") < 0) zipFiles.put(entryName, entry);
                }
            }

            InputStream entryStream = null;
            File targetFile = null;

            for (Iterator iterator = zipFiles.keySet().iterator(); iterator.hasNext();) {
                entryName = (String) iterator.next();
                entryStream = zip.getInputStream((ZipEntry) zipFiles.get(entryName));
                targetFile = (File) xmlFiles.get(entryName);
                if (targetFile == null) {
                    targetFile = new File(SmartUtils.getTempDir(), entryName);
                    locations.put(entryName, SmartUtils.getTempDir());
                }

                if (targetFile.exists()) targetFile.delete();

                targetOutput = new FileOutputStream(targetFile);
                SmartUtils.copyStream(entryStream, targetOutput);
                entryStream.close();
                targetOutput.close();
            }
        } catch (IOException ioe) {
            throw new SmartZipException(ioe.getMessage(), SmartZipException.FAILED_TO_UNZIP_FILE);
        } finally {
            try {
                if (targetOutput != null) targetOutput.close();
                if (zip != null) zip.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Parses the given InputSource which represents IXF_Data.xml file and builds a map of
     * xml:id->file location (load location).
     * @param input content of IXF_Data.xml
     * @return Map of <String>"xml:id", <File> file location on disk
     */
    private Map getFilesLocationsMap(InputSource input) {
        HashMap map = new HashMap();

        try {
            SmartUtils.getParser().parse(input, new IXFZipHandler(this, map));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    private static class IXFZipHandler extends DefaultHandler {

        IXFZipHandler(SmartIXFZip zip, Map map) {
            this.zip = zip;
            //xml:id of file instance
            id = null;
            //current xml element
            currentElement = null;
            //path of the file
            path = null;
            //given file name, e.g. Design.pro
            fileName = null;
            //map to return.
            locationsMap = map;
        }

        public void startElement(String nameSpaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException {
            if (localName.equals("object") && nameSpaceURI.equals("http://www.ixfstd.org/std/ns/core/1.0")) this.id = attrs.getValue("", "id");
            else if (id != null) currentElement = localName;
        }

        public void characters(char ch[], int start, int length) throws SAXException {
            if (id == null || currentElement == null) return;
            if (currentElement.equals("fileName")) {
                if (fileName == null) {
                    fileName = new String(ch, start, length);
                } else {
                    fileName += new String(ch, start, length);
                }
            }
            else if (currentElement.equals("originalPath")) {
                if (path == null) {
                    path = new String(ch, start, length);
                } else {
                    path += new String(ch, start, length);
                }
            }
        }

        public void endElement(String nameSpaceURI, String localName, String qualifiedName) throws SAXException {
            //reset current element
            currentElement = null;
            if (localName.equals("object") && id !=null && nameSpaceURI.equals("http://www.ixfstd.org/std/ns/core/1.0")) {
                if (path == null || path.equals("")) {
                    path = (SmartUtils.getDefaultDir() == null) ? SmartUtils.getTempDir() : SmartUtils.getDefaultDir();
                }
                File file = new File(path, this.fileName);
                this.locationsMap.put(this.id, file);
                this.id = null;
                this.fileName = null;
                this.path = null;
            }
        }

        /**
         * xml:id of file instance
         */
        private String id;
        /**
         * current xml element
         */
        private String currentElement;
        /**
         * path of the file
         */
        private String path;
        /**
         * given file name, e.g. Design.pro
         */
        private String fileName;
        /**
         * map to return.
         */
        private Map locationsMap;
        /**
         * local reference to outer SmartZip instance.
         */
        private final SmartIXFZip zip;


    }
}
