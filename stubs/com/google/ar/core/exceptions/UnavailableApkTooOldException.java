// Stand-in for ARCore's UnavailableApkTooOldException.
package com.google.ar.core.exceptions;

/**
 * Extends Exception directly, unlike ARCore, where it extends UnavailableException.
 */
public class UnavailableApkTooOldException extends Exception {
    public UnavailableApkTooOldException(String message) {
        super(message);
    }
}
