// Stand-in for AndroidX FragmentManager's logging switch.
package fragments;

import android.util.Log;

public final class FragmentLog {
    public static boolean isLoggingEnabled(int level) {
        return Log.isLoggable("FragmentManager", level);
    }
}
