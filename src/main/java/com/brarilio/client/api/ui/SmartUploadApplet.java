package com.brarilio.client.api.ui;

import com.brarilio.framework.jutil.SmartUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Provided to support the upload of single or multiple files to the server.
 */
public class SmartUploadApplet extends SmartApplet {
    /**
     * This method allows the files added via AddFile() to be uploaded to the 
     * server only. A call to this method assumes that AddFile() was called 
     * to set the collection of files to be uploaded.
     *
     * @param targetUrl The url to upload to.
     *
     * @throws Exception thrown if the upload fails.
     */
    public void Upload(final String targetUrl) throws Exception  {
        try {
            this.streamer.setCookies(getParameter("Cookies"));
            AccessController.doPrivileged(new PrivilegedAction()  {
                public Object run() {
                    try {
                        streamer.Upload(targetUrl);
                    } catch (Exception e) {
                        setExceptionRaised(true);
                        setErrorMessage(e.getMessage());
                        e.printStackTrace();
                    }
                    
                    return null;
                }
            } );
            
            // Rethrow a failure from the privileged block to the caller.
            if (this.getIsExceptionRaised() ) {
                throw new Exception(this.getErrorMessage()  );
            }
            
        } finally {
            this.streamer.RemoveAllFiles();
            this.setExceptionRaised(false);
        }
    }
    
    
    /**
     * This method adds the given file to the collection of files to be
     * uploaded to the indicated server path.
     *
     * @param fileName Name of the file to be added the upload list.
     *                  
     */
    public void AddFile(String fileName) {
        this.streamer.AddFile(SmartUtils.fixPath(fileName));
    }
}
