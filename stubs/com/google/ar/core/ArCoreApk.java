// Stand-in for ARCore's ArCoreApk: availability and install of the ARCore runtime, read from the
// host's package manager (feature "android.hardware.camera.ar", package "com.google.ar.core").
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_CHECKING,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isSupported() {
            return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_APK_TOO_OLD || this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();
    /** The activity that last started the install flow; asking again from it means the user declined. */
    private Activity installRequestedFrom;

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * Answers at once and never gives UNKNOWN_CHECKING or SUPPORTED_APK_TOO_OLD, unlike ARCore's
     * check, which can be transient.
     */
    public Availability checkAvailability(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature("android.hardware.camera.ar")) {
            return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        }
        try {
            packageManager.getPackageInfo("com.google.ar.core", 0);
            return Availability.SUPPORTED_INSTALLED;
        } catch (PackageManager.NameNotFoundException missing) {
            return Availability.SUPPORTED_NOT_INSTALLED;
        }
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        Availability availability = checkAvailability(activity);
        if (!availability.isSupported()) {
            throw new UnavailableDeviceNotCompatibleException("This device does not support ARCore.");
        }
        if (availability == Availability.SUPPORTED_INSTALLED) {
            installRequestedFrom = null;
            return InstallStatus.INSTALLED;
        }
        if (installRequestedFrom == activity) {
            installRequestedFrom = null;
            throw new UnavailableUserDeclinedInstallationException("The user declined the ARCore install.");
        }
        // No install flow is launched and userRequestedInstall is ignored here, whereas ARCore
        // opens its install flow before returning INSTALL_REQUESTED.
        installRequestedFrom = activity;
        return InstallStatus.INSTALL_REQUESTED;
    }
}
