// Stand-in for AndroidX SdkExtensions access: the R extension level.
package extensions;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class ExtensionLevel {
    public static int current() {
        return Build.VERSION.SDK_INT >= 30 ? SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) : 0;
    }
}
