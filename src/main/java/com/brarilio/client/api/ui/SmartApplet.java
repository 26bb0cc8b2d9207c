package com.brarilio.client.api.ui;

import com.brarilio.client.api.ui.io.SmartFileStreamer;
import com.brarilio.framework.jutil.SmartUtils;

import java.util.zip.Deflater;

import javax.swing.JApplet;

/**
 * SmartApplet is the abstract application for upload/download subclasses. SmartApplet contains the methods
 * that are common to all site.
 */
public abstract class SmartApplet extends JApplet {
    private boolean exceptionRaised = false;
    private String errorMessage     = null;
    
    protected boolean getIsExceptionRaised() {
        return this.exceptionRaised;
    }
    
    protected void setExceptionRaised(boolean exceptionRaised) {
    	this.exceptionRaised = exceptionRaised;
    }
    
    protected void setErrorMessage(String errorMessage) {
    	this.errorMessage = errorMessage;
    }
    
    protected String getErrorMessage() {
    	return this.errorMessage;
    }
    
    protected SmartFileStreamer streamer = new SmartFileStreamer();
    
    /**
     * This is a wrapper method that sets the session USID sent with each request.
     */
    public void setUSID(String USID) {
        this.streamer.setRequestUSID(USID);
    }
    
    
    /**
     * Removes the given file name from the collection of files to be processed, 
     * either as an upload to or download from the server.
     */
    public final void RemoveFile(String fileName) {
        this.streamer.RemoveFile(fileName);
    }
    
    
    /**
     * Removes all files from the collection of files to be processed, either as
     * an upload to or a download from the server.
     */
    public final void RemoveAllFiles() {
        this.streamer.RemoveAllFiles();
    }
        
    
    /**
     * Returns the level of compression to be used during the zip file creation prior
     * to uploading. Values may range from 0, no compression, to 9, best compression.
     * The default value is 9.
     */
    public final int getZipCompressionLevel() {
        return this.streamer.getZipCompressionLevel();
    }
    
    
    /**
     * Set the level of compression to be used during the zip file creation prior
     * to uploading. Values may range from 0, no compression, to 9, best compression.
     * The default value is 9.
     */
    public final void setZipCompressionLevel(final int zipCompressionLevel){
        if (zipCompressionLevel < Deflater.NO_COMPRESSION || zipCompressionLevel > Deflater.BEST_COMPRESSION) {
            return;
        }
        
        this.streamer.setZipCompressionLevel(zipCompressionLevel);
    }
    
    
    /**
     * @return Returns true if the SmartFileStreamer provides IXF format support.
     */
    public final boolean isSupportIxfFormat() {
        return this.streamer.isSupportIxfFormat();
    }
    
    
    /**
     * If IXF format is supported, the SmartFileStreamer will
     * dynamically generate an XML file that contains additional meta
     * data and information about the files being uploaded.
     */
    public final void setSupportIxfFormat(final boolean supportIxfFormat) {
        this.streamer.setSupportIxfFormat(supportIxfFormat);
    }
    
    
    /**
     * @return Returns the httpProxyHost.
     * @see setHttpProxyHost
     */
    public final String getHttpProxyHost() {
        return this.streamer.getHttpProxyHost();
    }
    
    
    /**
     * Sets the proxy host that will be used during a download or upload.  This value
     * is used only when a proxy server is required.
     * 
     * @param httpProxyHost
     *            The httpProxyHost to set.
     */
    public final void setHttpProxyHost(String httpProxyHost) {
        this.streamer.setHttpProxyHost(httpProxyHost);
    }
    
    
    /**
     * @return Returns the httpProxyPort.
     * @see setHttpProxyPort
     */
    public final String getHttpProxyPort() {
        return this.streamer.getHttpProxyPort();
    }
    
    
    /**
     * Sets the proxy port number that will be used during a download or upload.  This value
     * is used only when a proxy server is required.
     * 
     * @param httpProxyPort
     *            The httpProxyPort to set.
     */
    public final void setHttpProxyPort(String httpProxyPort) {
        this.streamer.setHttpProxyPort(httpProxyPort);
    }
        
    
    /**
     * Gets the default path used by the SmartFileStreamer.
     * @return The default path setting.
     */
    public String getDefaultDir() {
       return SmartUtils.getDefaultDir();
    }
    
    
    /**
     * Sets the default path used by the SmartFileStreamer.
     * @param theDir The default path to set.
     */
    public void setDefaultDir(String theDir) {
        SmartUtils.setDefaultDir(theDir);
    }

}
