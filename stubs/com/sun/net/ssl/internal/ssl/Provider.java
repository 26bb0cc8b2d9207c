package com.sun.net.ssl.internal.ssl;

/**
 * STAND-IN for the JSSE provider class of the Java 8 runtime, which Java 9 and later lack.
 * SmartFileStreamer.handleSSL loads this class by name before an https transfer, and adds an
 * instance only where the runtime has no SunJSSE provider; the runtime's own JSSE does the work.
 */
public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", 1.0, "Stand-in for the Java 8 JSSE provider class");
    }
}
