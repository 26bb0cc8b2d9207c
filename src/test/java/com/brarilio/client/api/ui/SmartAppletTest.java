/*
 * Tests the upload and download applets end to end against a SmartFileServer on loopback. Each
 * test gets fresh served and input folders from the TemporaryFolder rule, builds an applet through
 * host(), queues files, and transfers to URLs built by url(). It then inspects the zips the server
 * stored or the files unpacked on disk. Failures are checked through the exception message alone.
 * Some tests change JVM-wide state (System.out, the proxy and java.specification.version
 * properties, the default folder, files in the JVM temp folder) and restore it in finally blocks.
 */
package com.brarilio.client.api.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarilio.client.api.ui.io.SmartZipFactory;
import com.brarilio.framework.jixf.IXFXMLGenerator;
import com.brarilio.framework.jutil.SmartUtils;
import com.brarilio.stubs.SmartFileServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the applets as a page's script does, against the stand-in file server.
 */
public class SmartAppletTest {
    /**
     * Each test gets its own root, deleted after the test, so served files and inputs do not carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SmartFileServer server;
    private File served;
    private File in;

    @Before
    public void startServer() throws IOException {
        this.served = this.temp.newFolder("served");
        this.in = this.temp.newFolder("in");
        // Port 0 lets the system choose a free port, which url() reads back through getPort().
        this.server = new SmartFileServer(0, this.served);
    }

    @After
    public void stopServer() {
        // Running in @After frees the port even when the test has failed.
        this.server.stop();
    }

    /** The files and their IXF description go up in one zip, with the session's USID and cookie. */
    @Test
    public void uploadsFilesWithTheirIxfDescription() throws Exception {
        File a = write(this.in, "a.txt", "alpha");
        // The '&' in this name checks that IXF_Data.xml escapes it as &amp;.
        File b = write(this.in, "b&c.txt", "beta");
        SmartUploadApplet applet = host(new SmartUploadApplet());
        applet.setUSID("usid-1");
        applet.AddFile(a.getPath());
        applet.AddFile(b.getPath());

        // Captures what the server prints for each request, so the USID and Cookie headers it
        // received can be checked. System.out is restored in finally even if the upload throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            applet.Upload(url("/upload?name=ixf1"));
        } finally {
            System.setOut(out);
        }

        // sid=42 is the Cookies parameter that host()'s stub returns, and the server prints the
        // path without its query.
        assertTrue(log.toString().contains("POST /upload USID=usid-1 Cookie=sid=42"));
        Map entries = entries(new File(this.served, "ixf1"));
        // Two OID_ entries plus IXF_Data.xml and IXF_Schema.xsd make the four.
        assertEquals(4, entries.size());
        assertTrue(entries.containsKey("IXF_Schema.xsd"));
        String xml = new String((byte[]) entries.get("IXF_Data.xml"), "UTF-8");
        assertTrue(xml.contains("<NS1:fileName>a.txt</NS1:fileName>"));
        assertTrue(xml.contains("<NS1:fileName>b&amp;c.txt</NS1:fileName>"));
        // originalPath holds the folder the file came from, not the file's full path.
        assertTrue(xml.contains("<tns:originalPath>" + this.in.getPath() + "</tns:originalPath>"));
        int oids = 0;
        // The files are stored under OID_ names rather than their own, so each one is matched by
        // its content.
        for (Object name : entries.keySet()) {
            if (((String) name).startsWith("OID_")) {
                String content = new String((byte[]) entries.get(name), "UTF-8");
                assertTrue(content.equals("alpha") || content.equals("beta"));
                oids++;
            }
        }
        assertEquals(2, oids);
        // The upload must leave neither its working zip nor IXF_Data.xml in the temp folder.
        assertFalse(new File(SmartUtils.getTempDir(), "ixf1.zip").exists());
        assertFalse(new File(SmartUtils.getTempDir(), "IXF_Data.xml").exists());
        // The test expects a finished upload to empty the list, so a second upload reports that
        // nothing is queued.
        assertUploadFails(applet, "NO_FILES_TO_UPLOAD_SPECIFIED");
    }

    /** A plain zip holds each file under its path, at the level chosen; other levels are ignored. */
    @Test
    public void uploadsAPlainZipAtTheChosenLevel() throws Exception {
        // 4000 identical bytes would shrink at any deflating level, so the size check below shows
        // that level 0 was kept.
        File a = write(this.in, "a.txt", repeat('a', 4000));
        SmartUploadApplet applet = host(new SmartUploadApplet());
        applet.setSupportIxfFormat(false);
        applet.setZipCompressionLevel(0);
        // 12 is outside the zip range of 0 to 9, and the test expects it to be ignored, leaving
        // level 0.
        applet.setZipCompressionLevel(12);
        applet.AddFile(a.getPath());
        applet.Upload(url("/upload?name=plain1"));

        ZipFile zip = new ZipFile(new File(this.served, "plain1"));
        // In a plain zip the entry name is the path exactly as given to AddFile.
        ZipEntry entry = zip.getEntry(a.getPath());
        assertEquals(1, zip.size());
        // A compressed size no smaller than the raw size means the data was stored rather than
        // deflated.
        assertTrue(entry.getCompressedSize() >= entry.getSize());
        assertArrayEquals(SmartFileServer.readAll(new FileInputStream(a)), SmartFileServer.readAll(zip.getInputStream(entry)));
        zip.close();
    }

    /** The list can be edited before the transfer. */
    @Test
    public void removedFilesAreNotUploaded() throws Exception {
        File a = write(this.in, "a.txt", "alpha");
        File b = write(this.in, "b.txt", "beta");
        SmartUploadApplet applet = host(new SmartUploadApplet());
        applet.setSupportIxfFormat(false);
        applet.AddFile(a.getPath());
        applet.AddFile(b.getPath());
        // The file is removed by the same path string it was added with.
        applet.RemoveFile(b.getPath());
        applet.Upload(url("/upload?name=edited"));
        assertEquals(1, entries(new File(this.served, "edited")).size());

        applet.AddFile(a.getPath());
        // A file added just before RemoveAllFiles must be dropped as well.
        applet.RemoveAllFiles();
        assertUploadFails(applet, "SmartFileStreamerException.NO_FILES_TO_UPLOAD_SPECIFIED");
    }

    /** Failures reach the page as messages that name their keys. */
    @Test
    public void failuresNameTheirKeys() throws Exception {
        SmartUploadApplet uploader = host(new SmartUploadApplet());
        uploader.AddFile(write(this.in, "a.txt", "alpha").getPath());
        // The server answers 404 for /refused, and the message must carry that code after the key.
        assertUploadFails(uploader, "SmartFileStreamerException.FAILED_TO_UPLOAD_THE_FILE respond code = 404");

        SmartDownloadApplet downloader = host(new SmartDownloadApplet());
        // A name the server doesn't hold gets 404, which a download reports as IO_FAILURE.
        assertDownloadFails(downloader, url("/download?name=missing"), "SmartFileStreamerException.IO_FAILURE");
        // A URL without a scheme must be reported as INVALID_SOURCE_URL.
        assertDownloadFails(downloader, "no-scheme/download?name=x", "SmartFileStreamerException.INVALID_SOURCE_URL");
    }

    /** Listed entries go to their folder, the others to the temp folder; folder entries are passed over. */
    @Test
    public void downloadsAZipIntoChosenFolders() throws Exception {
        // "docs/" is a folder entry with no bytes, and each of the other two entries holds its own
        // name as content.
        zip(new File(this.served, "chosen"), new String[] {"docs/", "listed.txt", "unlisted-entry.txt"});
        File out = new File(this.temp.getRoot(), "out");
        // This file lands in the JVM temp folder, which outlives the TemporaryFolder rule, so
        // finally deletes it.
        File other = new File(SmartUtils.getTempDir(), "unlisted-entry.txt");
        try {
            SmartDownloadApplet applet = host(new SmartDownloadApplet());
            applet.AddFile("listed.txt", out.getPath());
            applet.Download(true, url("/download?name=chosen"));

            assertEquals("listed.txt", readString(new File(out, "listed.txt")));
            assertEquals("unlisted-entry.txt", readString(other));
            // The working zip named Downloaded.zip must no longer be held open once it is
            // unpacked.
            assertFalse(openFiles().contains("Downloaded.zip"));
        } finally {
            other.delete();
        }
    }

    /** A plain upload, whose entries hold full paths, unpacks into the chosen folder under the file's name. */
    @Test
    public void unpacksAPlainUploadIntoTheChosenFolder() throws Exception {
        File a = write(this.in, "a.txt", "alpha");
        SmartUploadApplet uploader = host(new SmartUploadApplet());
        uploader.setSupportIxfFormat(false);
        uploader.AddFile(a.getPath());
        uploader.Upload(url("/upload?name=plain5"));
        File out = new File(this.temp.getRoot(), "out");

        SmartDownloadApplet downloader = host(new SmartDownloadApplet());
        // The file is named by its full path, matching the entry name in the plain zip, and the
        // test expects it unpacked under its bare name a.txt in out.
        downloader.AddFile(a.getPath(), out.getPath());
        downloader.Download(true, url("/download?name=plain5"));

        assertEquals("alpha", readString(new File(out, "a.txt")));
    }

    /**
     * An IXF zip restores each file to its original folder, or to the default folder; an entry
     * that IXF_Data.xml doesn't describe goes to the temp folder, and a folder that is gone is reported.
     */
    @Test
    public void restoresAnIxfZipToTheOriginalFolders() throws Exception {
        File a = write(this.in, "a.txt", "alpha");
        File b = write(this.in, "b.txt", "beta");
        SmartUploadApplet uploader = host(new SmartUploadApplet());
        uploader.AddFile(a.getPath());
        uploader.AddFile(b.getPath());
        uploader.Upload(url("/upload?name=ixf6"));
        // Changing a and deleting b lets the assertions below show that the download restored both
        // from the zip.
        write(this.in, "a.txt", "changed");
        b.delete();

        File packed = this.temp.newFolder("packed");
        File bare = write(packed, "bare.txt", "bare");
        File extra = write(packed, "undescribed-entry.txt", "extra");
        // Registers bare.txt, by name only, with the generator. The id returned is paired with the
        // file in the zipper's "path;id" argument.
        String oid = IXFXMLGenerator.addIxfObject("bare.txt");
        File ixfData = write(this.temp.newFolder("ixf"), "IXF_Data.xml", IXFXMLGenerator.getIxfXMLAsString());
        // Builds the zip "bare" from bare.txt with its id, an entry that IXF_Data.xml doesn't
        // describe, and IXF_Data.xml itself.
        SmartZipFactory.newInstance().newSmartZipper(true).createNewZip(new File(this.served, "bare").getPath(),
                new String[] {bare.getPath() + ";" + oid, extra.getPath(), ixfData.getPath()}, true);
        File extraInTemp = new File(SmartUtils.getTempDir(), "undescribed-entry.txt");
        File defaultDir = this.temp.newFolder("default");

        SmartDownloadApplet downloader = host(new SmartDownloadApplet());
        // Restores a and b to this.in, their original folder, while no default folder is set.
        downloader.Download(true, url("/download?name=ixf6"));
        // bare.txt was described by name only, and the test expects it in this default folder.
        downloader.setDefaultDir(defaultDir.getPath());
        try {
            downloader.Download(true, url("/download?name=bare"));
            assertEquals("extra", readString(extraInTemp));
        } finally {
            // The default folder is cleared in finally so that it does not carry into later
            // downloads.
            downloader.setDefaultDir(null);
            extraInTemp.delete();
        }

        assertEquals("alpha", readString(a));
        assertEquals("beta", readString(b));
        assertEquals("bare", readString(new File(defaultDir, "bare.txt")));
        assertFalse(openFiles().contains("Downloaded.zip"));

        // With the original folder deleted, a second restore of ixf6 must fail, and its message
        // must put the unzip key after IO_FAILURE.
        a.delete();
        b.delete();
        this.in.delete();
        assertDownloadFails(downloader, url("/download?name=ixf6"), "SmartFileStreamerException.IO_FAILURE: SmartZipException.FAILED_TO_UNZIP_FILE");
    }

    /** A file downloaded without unzip stays in the temp folder under its name. */
    @Test
    public void savesADownloadWithoutUnzipInTheTempFolder() throws Exception {
        // Stored as plain bytes, not zipped, because this download does not unzip.
        write(this.served, "saved-report.pdf", "report");
        File saved = new File(SmartUtils.getTempDir(), "saved-report.pdf");
        try {
            SmartDownloadApplet applet = host(new SmartDownloadApplet());
            // The folder given here is not where the file ends up, because the test expects the
            // file in the temp folder.
            applet.AddFile("saved-report.pdf", this.temp.getRoot().getPath());
            applet.Download(false, url("/download?name=saved-report.pdf"));
            assertEquals("report", readString(saved));
        } finally {
            saved.delete();
        }
    }

    /** With a proxy set, a download of a host that can't resolve goes through the proxy. */
    @Test
    public void downloadsThroughAProxy() throws Exception {
        zip(new File(this.served, "proxied"), new String[] {"proxied.txt"});
        File out = new File(this.temp.getRoot(), "out");
        // Proxy properties are JVM-wide, so their old values are saved here and put back in
        // finally.
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        try {
            SmartDownloadApplet applet = host(new SmartDownloadApplet());
            applet.setHttpProxyHost("localhost");
            applet.setHttpProxyPort(String.valueOf(this.server.getPort()));
            applet.AddFile("proxied.txt", out.getPath());
            // A .invalid host never resolves, so the download can succeed only through the proxy,
            // which is this same server reading just the path from the request.
            applet.Download(true, "http://files.invalid/download?name=proxied");
        } finally {
            restoreProperty("http.proxyHost", host);
            restoreProperty("http.proxyPort", port);
        }
        assertEquals("proxied.txt", readString(new File(out, "proxied.txt")));
    }

    /** On a 1.4 runtime the upload goes through SmartHttpURLConnection. */
    @Test
    public void uploadsOnA14Runtime() throws Exception {
        // The applet is built while the runtime reports 1.4.
        SmartUploadApplet applet = uploaderOn14();
        applet.AddFile(write(this.in, "a.txt", "alpha").getPath());
        applet.AddFile(write(this.in, "b.txt", "beta").getPath());
        applet.Upload(url("/upload?name=upload14"));

        Map entries = entries(new File(this.served, "upload14"));
        // These are the same four entries that an upload on the current runtime produces.
        assertEquals(4, entries.size());
        assertTrue(entries.containsKey("IXF_Data.xml"));
    }

    /** On a 1.4 runtime, an upload to a host that can't resolve goes through the proxy. */
    @Test
    public void uploadsThroughAProxyOnA14Runtime() throws Exception {
        SmartUploadApplet applet = uploaderOn14();
        applet.AddFile(write(this.in, "a.txt", "alpha").getPath());
        applet.AddFile(write(this.in, "b.txt", "beta").getPath());
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        try {
            applet.setHttpProxyHost("localhost");
            applet.setHttpProxyPort(String.valueOf(this.server.getPort()));
            // SmartHttpURLConnection connects to http.proxyHost and http.proxyPort when a proxy
            // host is set, and it sends the full URL in the request line.
            applet.Upload("http://files.invalid/upload?name=p14");
        } finally {
            restoreProperty("http.proxyHost", host);
            restoreProperty("http.proxyPort", port);
        }

        Map entries = entries(new File(this.served, "p14"));
        assertEquals(4, entries.size());
        String xml = new String((byte[]) entries.get("IXF_Data.xml"), "UTF-8");
        assertTrue(xml.contains(">a.txt<") && xml.contains(">b.txt<"));
    }

    private SmartUploadApplet uploaderOn14() {
        // The property is faked only while the applet is constructed and is restored in finally,
        // so the rest of the JVM sees the real version.
        String version = System.getProperty("java.specification.version");
        System.setProperty("java.specification.version", "1.4");
        try {
            return host(new SmartUploadApplet());
        } finally {
            System.setProperty("java.specification.version", version);
        }
    }

    /**
     * Cookies is the only parameter the stub answers, with sid=42, and every other parameter is
     * null.
     */
    private <T extends SmartApplet> T host(T applet) {
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return name.equals("Cookies") ? "sid=42" : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        return applet;
    }

    /**
     * Addresses the loopback server at the port it was given.
     */
    private String url(String pathAndQuery) {
        return "http://localhost:" + this.server.getPort() + pathAndQuery;
    }

    private void assertUploadFails(SmartUploadApplet applet, String message) {
        try {
            // No route matches /refused, so the server answers 404 unless the applet fails before
            // sending.
            applet.Upload(url("/refused?name=failing"));
            fail("no failure reported");
        } catch (Exception e) {
            // The actual message serves as the assertion text, so a mismatch shows it. Using
            // contains accepts a key with or without its class prefix.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private void assertDownloadFails(SmartDownloadApplet applet, String url, String message) {
        try {
            applet.Download(true, url);
            fail("no failure reported");
        } catch (Exception e) {
            // Using startsWith requires the key to open the message.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /**
     * A null value means the property was unset before, so it is cleared, since System.setProperty
     * rejects a null value.
     */
    private static void restoreProperty(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    /** Writes a zip whose entries hold their own names. */
    private static void zip(File file, String[] names) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < names.length; i++) {
            out.putNextEntry(new ZipEntry(names[i]));
            // Entries ending in '/' are folders and get no data.
            if (!names[i].endsWith("/")) out.write(names[i].getBytes("UTF-8"));
        }
        out.close();
    }

    private static Map entries(File file) throws IOException {
        // Maps each entry name to its whole content as bytes.
        Map entries = new HashMap();
        ZipFile zip = new ZipFile(file);
        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            entries.put(entry.getName(), SmartFileServer.readAll(zip.getInputStream(entry)));
        }
        zip.close();
        return entries;
    }

    /** Paths of the files that this process holds open. */
    private static String openFiles() throws IOException {
        StringBuffer paths = new StringBuffer();
        // Each entry under /proc/self/fd is a symbolic link to what that descriptor holds open.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < fds.length; i++) {
            try {
                paths.append(java.nio.file.Files.readSymbolicLink(fds[i].toPath())).append('\n');
            } catch (IOException e) {
                // closed since it was listed
            }
        }
        return paths.toString();
    }

    /**
     * Creates or overwrites the file with the content encoded as UTF-8.
     */
    private static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String readString(File file) throws IOException {
        return new String(SmartFileServer.readAll(new FileInputStream(file)), "UTF-8");
    }

    /**
     * Builds a string of count copies of c, so repeat('a', 3) gives "aaa".
     */
    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }
}
