// Stand-in for ARCore's Trackable: something the session tracks in the world.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
