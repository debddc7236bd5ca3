// Stand-in for ARCore's UnavailableDeviceNotCompatibleException.
package com.google.ar.core.exceptions;

/**
 * Extends Exception directly, unlike ARCore, where it extends UnavailableException.
 */
public class UnavailableDeviceNotCompatibleException extends Exception {
    public UnavailableDeviceNotCompatibleException(String message) {
        super(message);
    }
}
