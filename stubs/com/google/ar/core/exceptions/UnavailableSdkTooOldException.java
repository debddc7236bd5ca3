// Stand-in for ARCore's UnavailableSdkTooOldException.
package com.google.ar.core.exceptions;

/**
 * Extends Exception directly, unlike ARCore, where it extends UnavailableException.
 */
public class UnavailableSdkTooOldException extends Exception {
    public UnavailableSdkTooOldException(String message) {
        super(message);
    }
}
