// Stand-in for AndroidX BundleCompat's API 34 path.
package bundlecompat;

import android.os.Bundle;

public final class BundleApi34 {
    public static Object getParcelable(Bundle bundle, String key, Class clazz) {
        return bundle.getParcelable(key, clazz);
    }
}
