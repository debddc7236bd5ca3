// Stand-in for ARCore's UnavailableUserDeclinedInstallationException.
package com.google.ar.core.exceptions;

/**
 * Extends Exception directly, unlike ARCore, where it extends UnavailableException.
 */
public class UnavailableUserDeclinedInstallationException extends Exception {
    public UnavailableUserDeclinedInstallationException(String message) {
        super(message);
    }
}
