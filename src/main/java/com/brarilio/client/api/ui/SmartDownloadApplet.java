package com.brarilio.client.api.ui;

import com.brarilio.framework.jutil.SmartUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * The SmartDownloadApplet application is provided to support the download of 
 * single or multiple files from the server.
 */
public class SmartDownloadApplet extends SmartApplet {
    /**
     * This method will perform the actual download of the files requested
     * specified in the file/path lists.
     *
     * @param doUnzip Flag to determine if the downloaded files should be unzipped
     * @param targetUrl the server-side HTTP target URL.
     *
     * @throws Exception thrown if download exception occurs.
     */
    public void Download(final boolean doUnzip, final String targetUrl) throws Exception {
        try {
            this.streamer.setCookies(getParameter("Cookies") );
        } catch (Exception e) {
            /* Ignore; the download proceeds without cookies. */
        }
        AccessController.doPrivileged(new PrivilegedAction()  {
            public Object run() {
                try {
                    streamer.Download(doUnzip, targetUrl);
                } catch (Exception e) {
                    setExceptionRaised(true);
                    setErrorMessage(e.getMessage()  );
                    e.printStackTrace();
                }
                return null;
            }
        });
        /* Rethrow a failure from the privileged block to the caller */
        if (this.getIsExceptionRaised() ) {
            this.setExceptionRaised(false);
            throw new Exception(this.getErrorMessage()  );
        }
    }
    
    
    /**
     * This method adds the given file to the collection of files to be
     * downloaded from the indicated server path.
     */
    public void AddFile(String fileName, String filePath) {
        this.streamer.AddFile((fileName == null ? "" : fileName) + ";" + ( filePath == null ? "" : SmartUtils.fixPath(filePath)));
    }
}
