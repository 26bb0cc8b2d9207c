/*
 * Exception for failures while streaming or uploading files. Each constant is an error code
 * string, built from the class name and the code's own name. Such a code is passed as the second
 * constructor argument.
 */
package com.brarilio.client.api.ui.jexc;

import com.brarilio.framework.jexc.SmartException;

/**
 * Thrown when there is a problem with streaming or uploading files.
 */
public class SmartFileStreamerException extends SmartException {
     public static final String INVALID_SOURCE_URL = "SmartFileStreamerException.INVALID_SOURCE_URL";
     public static final String IO_FAILURE = "SmartFileStreamerException.IO_FAILURE";
     public static final String NO_FILES_TO_UPLOAD_SPECIFIED = "SmartFileStreamerException.NO_FILES_TO_UPLOAD_SPECIFIED";
     public static final String FAILED_TO_CREATE_SCHEMA = "SmartFileStreamerException.FAILED_TO_CREATE_SCHEMA";
     public static final String FAILED_TO_CREATE_IXF_XML = "SmartFileStreamerException.FAILED_TO_CREATE_IXF_XML";
     public static final String FAILED_TO_CREATE_ZIP_FILE = "SmartFileStreamerException.FAILED_TO_CREATE_ZIP_FILE";
     public static final String FAILED_TO_UPLOAD_THE_FILE = "SmartFileStreamerException.FAILED_TO_UPLOAD_THE_FILE";


     public SmartFileStreamerException( String msg ) {
          super( msg );
     }

     /**
      * msg carries the detail text and err one of the codes above; both are handed to
      * SmartException unchanged.
      */
     public SmartFileStreamerException( String msg, String err ) {
          super( msg, err );
     }

}
