// Stand-in for ARCore's SessionPausedException: the session was updated while paused.
package com.google.ar.core.exceptions;

public class SessionPausedException extends IllegalStateException {
    public SessionPausedException(String message) {
        super(message);
    }
}
