/*
 * Runs one upload or download from the command line without a browser: main picks the applet by
 * the first argument, gives it a stub whose parameters are system properties, sets the USID if
 * that property exists, queues the remaining arguments as files and starts the transfer. The exit
 * code is 0 when the transfer returns and 1 when it throws.
 */
import com.brarilio.client.api.ui.SmartApplet;
import com.brarilio.client.api.ui.SmartDownloadApplet;
import com.brarilio.client.api.ui.SmartUploadApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * Does the part of a web page and its browser's Java plug-in: creates the real applet, gives it
 * its parameters from system properties (-DCookies=...) and calls it as a page's script would.
 *
 * upload URL FILE...
 * download URL true|false NAME[;FOLDER]...
 */
@SuppressWarnings("removal")
public class AppletHost {
    public static void main(String[] args) throws Exception {
        // Any first argument other than "upload" selects a download.
        boolean upload = args[0].equals("upload");
        SmartApplet applet = upload ? (SmartApplet) new SmartUploadApplet() : new SmartDownloadApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // Each parameter, such as Cookies, is read from the system property of that name, so
            // an unset one is null.
            public String getParameter(String name) { return System.getProperty(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        if (System.getProperty("USID") != null) {
            applet.setUSID(System.getProperty("USID"));
        }
        try {
            if (upload) {
                for (int i = 2; i < args.length; i++) {
                    ((SmartUploadApplet) applet).AddFile(args[i]);
                }
                ((SmartUploadApplet) applet).Upload(args[1]);
            } else {
                // Index 1 is the URL and index 2 the unzip flag, so files start at 3.
                for (int i = 3; i < args.length; i++) {
                    // Limit 2 keeps any later ';' in the folder: "a.txt;out" gives a.txt and out,
                    // while "a.txt" gives a null folder.
                    String[] item = args[i].split(";", 2);
                    ((SmartDownloadApplet) applet).AddFile(item[0], item.length > 1 ? item[1] : null);
                }
                ((SmartDownloadApplet) applet).Download(Boolean.parseBoolean(args[2]), args[1]);
            }
            System.out.println("Done: " + args[0] + " " + args[1]);
            System.exit(0);
        } catch (Exception e) {
            System.out.println("Failed: " + e.getMessage());
            System.exit(1);
        }
    }
}
