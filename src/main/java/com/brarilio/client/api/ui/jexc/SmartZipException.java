package com.brarilio.client.api.ui.jexc;

import com.brarilio.framework.jexc.SmartException;

/**
 * Thrown when there is a problem with unzipping a zip file, adding files to zip file, creating or updating zip.
 */
public class SmartZipException extends SmartException {
     public static final String INVALID_ZIP_FILE = "SmartZipException.INVALID_ZIP_FILE";
     public static final String FAILED_TO_CREATE_ZIP_FILE_INSTANCE = "SmartZipException.FAILED_TO_CREATE_ZIP_FILE_INSTANCE";
     public static final String FAILED_TO_UNZIP_FILE = "SmartZipException.FAILED_TO_UNZIP_FILE";
     public static final String FAILED_TO_SAVE_FILE_TO_LOCAL_STORAGE = "SmartZipException.FAILED_TO_SAVE_FILE_TO_LOCAL_STORAGE";
     public static final String ZIP_FILE_ALREADY_EXISTS = "SmartZipException.ZIP_FILE_ALREADY_EXISTS";
     public static final String ZIP_FILE_DOES_NOT_EXISTS = "SmartZipException.ZIP_FILE_DOES_NOT_EXISTS";

     public SmartZipException( String msg ) {
          super( msg );
     }

     public SmartZipException( String msg, String err ) {
          super( msg, err );
     }

}
