/*
 * Stand-in for the jdpapi library (a JNI wrapper of the Windows Data Protection API), which no
 * registry serves and which needs Windows. Only the members this project calls.
 */
package net.sourceforge.jdpapi;

/**
 * Thrown when data cannot be protected or unprotected.
 */
public class DPAPIException extends RuntimeException {
    public DPAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
