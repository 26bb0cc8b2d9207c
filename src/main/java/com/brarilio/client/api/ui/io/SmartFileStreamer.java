package com.brarilio.client.api.ui.io;

import com.brarilio.client.api.ui.jexc.SmartFileStreamerException;
import com.brarilio.client.api.ui.jexc.SmartZipException;
import com.brarilio.framework.http.SmartHttpURLConnection;
import com.brarilio.framework.jixf.IXFSchemaGenerator;
import com.brarilio.framework.jixf.IXFXMLGenerator;
import com.brarilio.framework.jutil.SmartUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

/**
 * SmartFileStreamer provides utility methods to extract/zip files to upload to
 * or download files from a server file system.
 */
public class SmartFileStreamer {
    public static final int FILE_READER_BUFFER_SIZE = 512000;
    public static final int NETWORK_STREAMER_BUFFER_SIZE = 8192;
    
    private Set filesToProcess = null;
    private int zipCompressionLevel = Deflater.BEST_COMPRESSION;
    private final String boundary = "---------------------------7d12198401fa";
    private String requestUSID = "";
    private String httpProxyHost = "";
    private String httpProxyPort = "";
    private Map filesLocatingErrMsgs = null;
    private boolean supportIxfFormat = true;
    private static boolean streamHandlerSet = false;
    private String cookies;
    private boolean useSmartHttpURLConnection = false;
    
    public SmartFileStreamer() {
        this.filesToProcess = new HashSet();
        String version = System.getProperty("java.specification.version");
        if (version.equals("1.3") || version.equals("1.4")) {
        	this.useSmartHttpURLConnection = true;
        }
    }
    
    /**
	 * This method adds the files to be included for either download (from
	 * server) or upload (to server).
	 */
    public void AddFile(String fileItem) {
        this.filesToProcess.add(fileItem);
    }
    
    
    /**
	 * This method removes the files to be included for either download (from
	 * server) or upload (to server).
	 */
    public void RemoveFile(String fileItem) {
        this.filesToProcess.remove(fileItem);
    }
    
    
    /**
	 * Removes all files from the collection of files to be processed, either as
	 * an upload to or a download from the server.
	 */
    public void RemoveAllFiles() {
        this.filesToProcess.removeAll(this.filesToProcess);
    }
    
    
    /**
     * @return Returns zip compression level before uploading
     * @see setZipCompressionLevel
     */
    public int getZipCompressionLevel() {
        return zipCompressionLevel;
    }
    
    
    /**
     * Set the zip compression level before upload
     * @param zipCompressionLevel
     *            The zipCompressionLevel to set.
     *            
     */
    public void setZipCompressionLevel(int zipCompressionLevel) {
        if (zipCompressionLevel < Deflater.NO_COMPRESSION || zipCompressionLevel > Deflater.BEST_COMPRESSION) {
            return;
        }
        
        this.zipCompressionLevel = zipCompressionLevel;
    }
    

    /**
     * @return Returns the httpProxyHost.
     * @see setHttpProxyHost
     */
    public String getHttpProxyHost() {
        return httpProxyHost;
    }
    
    
    /**
     * Sets the proxy host name that will be used during a download or upload.  This value
     * is used only when a proxy server is required.
     * 
     */
    public void setHttpProxyHost(String httpProxyHost) {
        if (httpProxyHost == null) {
            return;
        }
        
        this.httpProxyHost = httpProxyHost;
    
        /* Initialize the proxy settings */
        System.getProperties().put("http.proxyHost", httpProxyHost); 
    }
    
    
    /**
     * @return Returns the httpProxyPort.
     * @see setHttpProxyPort
     */
    public String getHttpProxyPort() {
        return httpProxyPort;
    }
    
    
    /**
     * Sets the proxy port that will be used during a download or upload.  This value
     * is used only when a proxy server is required.
     * 
     * @param httpProxyPort
     *            The httpProxyPort to set.
     */
    public void setHttpProxyPort(String httpProxyPort) {
        if (httpProxyPort == null) {
            return;
        }
        
        this.httpProxyPort = httpProxyPort;
    
        /* Initialize the proxy settings */
        System.getProperties().put("http.proxyPort", httpProxyPort); 
    }
    
    
    /**
     * @return Returns the fileList
     */
    public Set getFilesToProcess() {
        return filesToProcess;
    }
    
    
    /**
     * @param filesToProcess
     *            the fileList to set
     */
    public void setFilesToProcess(Set filesToProcess) {
        this.filesToProcess = filesToProcess;
    }
    
    
    /**
     * @param cookies
     *            the new cookies for this session
     */
    public void setCookies(String cookies) {
        this.cookies = cookies;
    }
    
    /**
	 * This method returns the current USID (Session ID) for the current
	 * session.
	 */
    public String getRequestUSID() {
        return requestUSID;
    }
    
    
    /**
	 * This method sets the USID (Session ID) for the current session.
	 */
    public void setRequestUSID(String requestUSID) {
        this.requestUSID = requestUSID;
    }
    
    
    /**
     * @return Returns the supportIxfFormat.
     * @see setSupportIxfFormat
     */
    public boolean isSupportIxfFormat() {
        return supportIxfFormat;
    }
    
    
    /**
     * If IXF format is supported, the SmartFileStreamer will
     * dynamically generate an XML file that contains additional meta
     * data and information about the files being uploaded.
     */
    public void setSupportIxfFormat(boolean supportIxfFormat) {
        this.supportIxfFormat = supportIxfFormat;
    }
    
    
    /**
     * @return Returns the multipart boundary.
     */
    public String getBoundary() {
        return boundary;
    }
    
        
    /*
     * Returns the multipart http header of the uploaded file, using the given
     * file name.
     */
    public String generateHttpRequestPreamble(String uploadFileName) {
      StringBuffer preamble = new StringBuffer().append("--").append(this.boundary).append("\r\n")
                         .append("Content-Disposition: form-data; name=\"thefile\";")
                         .append("filename=\"").append(uploadFileName).append("\"\r\n")
                         .append("content-type: application/octet-stream\r\n" + "\r\n");
      
      return preamble.toString();
    }
    
    
    public File generateZipFileToUpload(String targetZipFileName, int compression) throws SmartZipException {
        String[] filesToUpload = new String[this.filesToProcess.size()];
        this.filesToProcess.toArray(filesToUpload);
        SmartZip zipper = SmartZipFactory.newInstance().newSmartZipper(supportIxfFormat);
        zipper.setCompressionLevel(compression);
        return zipper.createNewZip(targetZipFileName, filesToUpload, true);
    }
    
        
    /**
     * Take care of SSL stream handling if requesting from an SSL-secured site.
     * 
     * @param targetUrl
     * @throws Exception
     */
    private void handleSSL(String targetUrl) throws Exception {
        if (targetUrl.toLowerCase().startsWith("https")) {
            if (false == SmartFileStreamer.streamHandlerSet) {
                System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
                try {
                    Class sslProviderClass = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
                    if (null != sslProviderClass) {
                        if (null == Security.getProvider("SunJSSE")) {
                            Security.addProvider((Provider) sslProviderClass.newInstance());
                        }
                    }
                } catch (ClassNotFoundException excep) {
                    /* Can't do much here except spin back down the hole */
                    throw new Exception("Unable to load the JSSE SSL stream handler.  Check classpath." + excep.toString());
                }
                SmartFileStreamer.streamHandlerSet = true;
            }
        }
    }
    
    /**
     * Returns true if the given file resolves to a location inside the temp directory.
     */
    private static boolean isInTempDir(File file) throws IOException {
        String basePath = new File(SmartUtils.getTempDir(), "x").getCanonicalFile().getParentFile().getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    
    private void setFixedLengthStreamingMode(HttpURLConnection rawConnection, int contentLength){
    	// Invoked via reflection, since the method may be missing from the connection class
    	
    	if ( this.useSmartHttpURLConnection ) return;
    	
    	try {
    		SmartUtils.getLogger(this).fine("setFixedLengthStreamingMode contentLength=" + contentLength);
			Class rawConnectionClass = rawConnection.getClass();
			Class[] parameterTypes = new Class[1];
			parameterTypes[0] = Integer.TYPE;
			Method setFixedLengthStreamingModeMethod = rawConnectionClass.getMethod("setFixedLengthStreamingMode", parameterTypes);	
			Object[] arguments = new Object[1];
			arguments[0] = new Integer(contentLength);
			setFixedLengthStreamingModeMethod.invoke(rawConnection,arguments );
    		SmartUtils.getLogger(this).fine("setFixedLengthStreamingMode OK");
    		
    	}catch(java.lang.SecurityException e){
    		System.out.println("SecurityException " + e.getMessage());		
    		
    	}catch (java.lang.NoSuchMethodException e){
    		System.out.println("NoSuchMethodException " + e.getMessage());		
    		
    	}catch (InvocationTargetException e){
    		System.out.println("InvocationTargetException " + e.getMessage());		
    		
    	}catch (java.lang.IllegalArgumentException e){
    		System.out.println("IllegalArgumentException " + e.getMessage());
    		
    	}catch (java.lang.IllegalAccessException e){
    		System.out.println("IllegalAccessException " + e.getMessage());		
    		
    	}
    }
    
    /**
     * This method performs the actual download requested via HTTP from the
     * given URL.
     *
     * @param isUnzip If true, post-processing should be done after download
     *            complete (i.e. unzip).
     * @param downloadUrlName URL to download from
     * @throws SmartFileStreamerException
     * @throws SmartZipException
     */
    public void Download(boolean isUnzip, String downloadUrlName) throws SmartFileStreamerException, SmartZipException {
        InputStream sourceInput = null;
        OutputStream unzipTargetOutput = null;
        
        try {
        	/* handle SSL stream */
            handleSSL(downloadUrlName);
            URL downloadUrl = new URL(downloadUrlName);
            HttpURLConnection rawConnection = (HttpURLConnection) downloadUrl.openConnection();
            rawConnection.setInstanceFollowRedirects(true);

            if (null != this.cookies) {
                rawConnection.setRequestProperty ("cookie", this.cookies);
            }
            
            sourceInput = rawConnection.getInputStream();
            File tempDestFileToDelete = null;
            if (isUnzip) {
            	
            	// Dump the stream to a temp file
                File downloadedZipFile = new File(SmartUtils.getTempDir(),"Downloaded.zip");
                unzipTargetOutput = new FileOutputStream(downloadedZipFile);
                SmartUtils.copyStream(sourceInput,unzipTargetOutput);
                sourceInput.close();
                unzipTargetOutput.close();
                
                // unzip the temp file
                this.filesLocatingErrMsgs = new HashMap();
                SmartZipFactory.newInstance().newSmartZipper(downloadedZipFile).extract(this.filesToProcess,this.filesLocatingErrMsgs);
                tempDestFileToDelete = downloadedZipFile;
            } else {
                // dump a non .zip file from the stream
            	// use the first (hopefully only one) file name as the file name
            	// if there is isn't a file name, use "unknown", in case we have
            	// other problems, later on
            	String firstFileName = null;
            	File firstFile = null;
            	try{
            		firstFileName=((String)filesToProcess.iterator().next()).split(";")[0];
            	}catch(Exception e){
            		this.filesLocatingErrMsgs = new HashMap();
            	}
               	firstFileName= firstFileName==null?"unknown":firstFileName;
                firstFile = new File(SmartUtils.getTempDir(),firstFileName);
                if (!isInTempDir(firstFile)) {
                    throw new IOException("Invalid file name: " + firstFileName);
                }
                if (this.filesLocatingErrMsgs == null) {
                    this.filesLocatingErrMsgs = new HashMap();
                }
                this.filesLocatingErrMsgs.put(firstFileName,firstFile.getPath());
                unzipTargetOutput = new FileOutputStream(firstFile);
                SmartUtils.copyStream(sourceInput,unzipTargetOutput);
                unzipTargetOutput.close();
            }

            
            /* Remove the temporary zip file; a file saved without unzip stays. */
            try {
                if (tempDestFileToDelete != null) {
                    tempDestFileToDelete.delete();
                }
            } catch (Exception e) {
            }
        } catch (MalformedURLException malformedExcep) {
            throw new SmartFileStreamerException(malformedExcep.getMessage(), SmartFileStreamerException.INVALID_SOURCE_URL);
        } catch (IOException ioExcep) {
        	ioExcep.printStackTrace();
            throw new SmartFileStreamerException(ioExcep.getMessage(), SmartFileStreamerException.IO_FAILURE);
        } catch (Exception exp) {
        	exp.printStackTrace();
            throw new SmartFileStreamerException(exp.getMessage(), SmartFileStreamerException.IO_FAILURE);
        } finally {
            try {
                if (sourceInput != null) sourceInput.close();
                if (unzipTargetOutput != null) unzipTargetOutput.close();
            } catch (IOException e) {
            }
            if (this.filesLocatingErrMsgs != null && this.filesLocatingErrMsgs.size() > 0) {
                Set fileSet = this.filesLocatingErrMsgs.keySet();
                Iterator fileIterator = null;
                String fileKey = null;
                System.out.println("Warning: the following list is of files that were not given a destination path:\n");
                for (fileIterator = fileSet.iterator(); fileIterator.hasNext();) {
                    fileKey = (String) fileIterator.next();
                    System.err.println("File: " + fileKey + ", Location: " + this.filesLocatingErrMsgs.get(fileKey));
                }
                
                fileSet = null;
                fileIterator = null;
            }
            
            this.filesLocatingErrMsgs = null;
        }
    }
    
    
    /**
	 * Uploads a file or set of files to the server. The location where files
	 * are uploaded is specified via the httpUrl. All files added to the
	 * collection are zipped up as part of a single file upload.
	 */
    public void Upload(String destHttpUrl) throws SmartFileStreamerException {
        SmartUtils.setLoggerLevel();
    	SmartUtils.getLogger(this).fine("Upload START");
        String uploadFileName = null;
        OutputStream outputWriter = null;
        File ixfSchemaFile = null;
        File ixfDataFile = null;
        
        
        if (this.filesToProcess.size() <= 0) {
            throw new SmartFileStreamerException(SmartFileStreamerException.NO_FILES_TO_UPLOAD_SPECIFIED);
        }
        
        /* Parse the file paths and determine if valid files exist */
        Set newFilesToProcess = new HashSet();
        for (Iterator it = this.filesToProcess.iterator(); it.hasNext();) {
            String filePath = (String) it.next();
            File file = new File(filePath);
            if (file.exists()) {
                newFilesToProcess.add(filePath);
            }
        }
        
        this.setFilesToProcess(newFilesToProcess);
        /* If IXF is enabled, we will be creating the schema and the actual IXF data block */
        if (this.supportIxfFormat) {
            /* Generate schema and save it as a temp file */
            ixfSchemaFile = new File(SmartUtils.getTempDir() + File.separator + "IXF_Schema.xsd");
            /* If file already exists remove it */
            if (ixfSchemaFile.exists()) {
                ixfSchemaFile.delete();
            }
            
            FileOutputStream ixfSchemaOutputStream = null;
            try {
                ixfSchemaOutputStream = new FileOutputStream(ixfSchemaFile);
                ixfSchemaOutputStream.write((IXFSchemaGenerator.getIxfSchemaAsString()).getBytes());
            } catch (FileNotFoundException notFoundExcep) {
                throw new SmartFileStreamerException(notFoundExcep.getMessage(), SmartFileStreamerException.FAILED_TO_CREATE_SCHEMA);
            } catch (IOException ioExcep) {
                throw new SmartFileStreamerException(ioExcep.getMessage(), SmartFileStreamerException.FAILED_TO_CREATE_SCHEMA);
            } finally {
                try {
                    if (null != ixfSchemaOutputStream) {
                        ixfSchemaOutputStream.close();
                    }
                } catch (Exception e) {
                }
            }
            
            /* Build a list of files to process and add the IXF stuff into it */
            Set filesSet = new HashSet();
            String fileToProcess = null;
            String ixfNode = null;
            
            for (Iterator it = this.filesToProcess.iterator(); it.hasNext();) {
                fileToProcess = (String) it.next();
                ixfNode = IXFXMLGenerator.addIxfObject(fileToProcess);
                filesSet.add(fileToProcess + ";" + ixfNode);
            }
            
            /* Replace the file list with entries carrying their IXF nodes. */
            this.filesToProcess = filesSet;
            
            /* Re-create the IXF data block file from the newly added files */
            ixfDataFile = new File(SmartUtils.getTempDir() + File.separator + "IXF_Data.xml");
            FileOutputStream fos = null;
            OutputStreamWriter ixfDataWriter = null;
            try {
                fos = new FileOutputStream(ixfDataFile);
                ixfDataWriter = new OutputStreamWriter(fos, "UTF-8");
                ixfDataWriter.write(IXFXMLGenerator.getIxfXMLAsString());
            } catch (FileNotFoundException notFoundExcep) {
                throw new SmartFileStreamerException(notFoundExcep.getMessage(), SmartFileStreamerException.FAILED_TO_CREATE_IXF_XML);
            } catch (IOException ioExcep) {
                throw new SmartFileStreamerException(ioExcep.getMessage(), SmartFileStreamerException.FAILED_TO_CREATE_IXF_XML);
            } finally {
                try {
                    if (ixfDataWriter != null) {
                        ixfDataWriter.close();
                    }
                } catch (Exception e) {
                }
                
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
            
            this.filesToProcess.add(ixfSchemaFile.getPath());
            this.filesToProcess.add(ixfDataFile.getPath());
        }
        
        uploadFileName = destHttpUrl.substring(destHttpUrl.lastIndexOf("=") + 1);
        File zipFile = null;
        
        /* Zip up the set of files defined in the file list. */
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(SmartUtils.getTempDir()).append(File.separator).append(uploadFileName).append(".zip");
            zipFile = this.generateZipFileToUpload(sb.toString(), this.zipCompressionLevel);
        } catch (SmartZipException zipExcep) {
            throw new SmartFileStreamerException(zipExcep.getMessage(), SmartFileStreamerException.FAILED_TO_CREATE_ZIP_FILE);
        }
        
        URL targetUrl = null;
        HttpURLConnection rawConnection = null;
        FileInputStream fileInputStream = null;
        
        // The http header of the zip file.
        String initialHttpRequestPreamble = generateHttpRequestPreamble(uploadFileName);
        /* The tail end of the form, used to signal the end of the upload. */
        String endHttpRequestPreamble = "\r\n" + "--" + this.boundary + "--" + "\r\n";

        try {
            /*
             * If we are using a proxy server, add the http properties required
             * for this.
             */
            if (null != this.httpProxyHost && null != this.httpProxyPort && false == this.httpProxyHost.equals("") && false == this.httpProxyPort.equals("")) {
                /* Initialize the proxy settings */
                System.getProperties().put("http.proxyHost", this.httpProxyHost);
                System.getProperties().put("http.proxyPort", this.httpProxyPort);
            }
            
            if (!this.useSmartHttpURLConnection) {
	            /* Handle SSL stream */
	            try {
	                handleSSL(destHttpUrl);
	            } catch (Exception excep) {
	                throw new SmartFileStreamerException(excep.getMessage(), SmartFileStreamerException.IO_FAILURE);
	            }
            }
            targetUrl = new URL(destHttpUrl);
            SmartUtils.getLogger(this).fine("Upload openConnection");
            if (!this.useSmartHttpURLConnection) {
            	rawConnection = (HttpURLConnection) targetUrl.openConnection();
            } else {
                rawConnection = SmartHttpURLConnection.openConnection(targetUrl);
            }
            long contentLen = initialHttpRequestPreamble.getBytes("UTF-8").length + zipFile.length() + endHttpRequestPreamble.getBytes("UTF-8").length;
            setFixedLengthStreamingMode(rawConnection, (int)contentLen);
	
            rawConnection.setRequestMethod("POST");
            rawConnection.setRequestProperty("Content-Length", String.valueOf(contentLen));
            rawConnection.setRequestProperty("USID", this.requestUSID);
            rawConnection.setRequestProperty ( "USER-AGENT", "Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.0;+.NET+CLR+1.0.3705;+.NET+CLR+1.1.4322)");
            rawConnection.setRequestProperty("Content-Type", "multipart/form-data; " + "boundary=" + this.boundary);
            rawConnection.setRequestProperty ("cookie", this.cookies);
            rawConnection.setRequestProperty ("Cache-Control", "no-cache");
			fileInputStream = new FileInputStream(zipFile); 	
			BufferedInputStream buffReader = new BufferedInputStream(fileInputStream, FILE_READER_BUFFER_SIZE);
			
			if (this.useSmartHttpURLConnection) {
				((SmartHttpURLConnection)rawConnection).setSourceStream(buffReader, (int)zipFile.length(), initialHttpRequestPreamble.getBytes(), endHttpRequestPreamble.getBytes());
			} else {
				/* Determine direction of the pipe between the client and the server */
		        SmartUtils.getLogger(this).fine("Upload Start");
				rawConnection.setDoInput(true);
				rawConnection.setDoOutput(true);

	            /*
	             * After the connection is established, send the contents of the file
	             * specified.
	             */
	            int bytesRead = 0;
	            byte[] buffer = new byte[NETWORK_STREAMER_BUFFER_SIZE];
	            outputWriter = rawConnection.getOutputStream();
	            outputWriter.write(initialHttpRequestPreamble.getBytes("UTF-8"));

				SmartUtils.getLogger(this).fine("Upload before loop");
	            while ((bytesRead = buffReader.read(buffer)) > 0) {
	            	outputWriter.write(buffer,0,bytesRead);
	            }
	            
	            outputWriter.flush();
	            outputWriter.write(endHttpRequestPreamble.getBytes("UTF-8"));
				SmartUtils.getLogger(this).fine("Upload End");
			}

            /* Read the server response code */
            int serverResponseCode = rawConnection.getResponseCode();

            // Free up the streams as soon as possible
            try {
            	fileInputStream.close();
                rawConnection.disconnect();
            } catch (Exception e) {
            }
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                throw new SmartFileStreamerException(SmartFileStreamerException.FAILED_TO_UPLOAD_THE_FILE + " respond code = " +serverResponseCode  );
            } else {
                try {
                    zipFile.delete();
                    if (ixfDataFile != null && ixfDataFile.exists()) {
                        ixfDataFile.delete();
                    }
                    
                    if (ixfSchemaFile != null && ixfSchemaFile.exists()) {
                        ixfSchemaFile.delete();
                    }
                } catch (Exception e) {
                }
            }
        } catch (IOException ioExcep) {
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
            }
            zipFile.delete();
            throw new SmartFileStreamerException(ioExcep.getMessage(), SmartFileStreamerException.FAILED_TO_UPLOAD_THE_FILE);
        } catch (OutOfMemoryError memoryError) {
            zipFile.delete();
            throw new SmartFileStreamerException(memoryError.getMessage(), SmartFileStreamerException.FAILED_TO_UPLOAD_THE_FILE);
        }
    }
}
