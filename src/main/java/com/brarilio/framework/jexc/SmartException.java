package com.brarilio.framework.jexc;

/**
 * Base of the exceptions thrown by the Smart applets. The page reads only the message,
 * so the message of an exception raised with an error key names that key first.
 */
public class SmartException extends Exception {

    public SmartException(String msg) {
        super(msg);
    }

    /**
     * @param msg what went wrong
     * @param err the error key, one of the keys that the subclasses declare
     */
    public SmartException(String msg, String err) {
        super(err + ": " + msg);
    }
}
