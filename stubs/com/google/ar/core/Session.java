// Stand-in for ARCore's Session on a device with a virtual camera: the camera starts 1.4 m above
// the floor looking 45 degrees down and ahead (the host may move it), tracks from the first update,
// and sees one horizontal floor plane at y = 0.
package com.google.ar.core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

public class Session {
    private final Context context;
    private final Plane floor = new Plane();
    private Config config;
    private boolean resumed;
    private boolean closed;
    private boolean tracking;
    private boolean displayGeometryChanged = true;
    private int cameraTextureName;
    private int displayWidth = 1080;
    private int displayHeight = 1920;
    private Pose cameraPose = new Pose(new float[] {0f, 1.4f, 0f},
            new float[] {(float) Math.sin(Math.toRadians(-22.5)), 0f, 0f, (float) Math.cos(Math.toRadians(-22.5))});

    /**
     * Only the device feature and the runtime's presence are checked here, so the declared too-old
     * exceptions never come out of this constructor.
     */
    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        if (!availability.isSupported()) {
            throw new UnavailableDeviceNotCompatibleException("This device does not support ARCore.");
        }
        if (availability != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            throw new UnavailableArcoreNotInstalledException("The ARCore runtime is not installed.");
        }
        this.context = context;
    }

    public void configure(Config config) {
        this.config = config;
    }

    /** Fails when the host has no camera to open. */
    public void resume() throws CameraNotAvailableException {
        if (closed) throw new IllegalStateException("The session is closed.");
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameras == null || cameras.getCameraIdList().length == 0) {
                throw new CameraNotAvailableException("No camera is available.");
            }
        } catch (CameraAccessException exception) {
            throw new CameraNotAvailableException(exception.getMessage());
        }
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
        closed = true;
    }

    public void setCameraTextureName(int textureName) {
        cameraTextureName = textureName;
    }

    /**
     * Rotation is ignored here, while ARCore uses it to orient the camera image; only a new width
     * or height marks the geometry changed.
     */
    public void setDisplayGeometry(int rotation, int width, int height) {
        displayGeometryChanged |= width != displayWidth || height != displayHeight;
        displayWidth = width;
        displayHeight = height;
    }

    /** The host moving the device. */
    public void setCameraPose(Pose pose) {
        // ARCore's Session has no such call; here it places the virtual camera that the next
        // update sees.
        cameraPose = pose;
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) throw new SessionPausedException("The session is paused.");
        tracking = true;
        boolean changed = displayGeometryChanged;
        displayGeometryChanged = false;
        return new Frame(new Camera(cameraPose, TrackingState.TRACKING, displayWidth, displayHeight), floor, changed);
    }

    public Anchor createAnchor(Pose pose) {
        if (!tracking || !resumed) throw new IllegalStateException("The session is not tracking.");
        return new Anchor(pose);
    }
}
