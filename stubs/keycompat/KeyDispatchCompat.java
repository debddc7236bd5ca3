// Stand-in for AndroidX ViewCompat's unhandled-key dispatch.
package keycompat;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import com.obtevio.app.R;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class KeyDispatchCompat {
    public static final WeakHashMap viewMap = new WeakHashMap();

    /** Below API 28, offers the event to the root's unhandled-key listeners, the last added first. */
    public static boolean dispatchUnhandledKey(View root, KeyEvent event) {
        if (Build.VERSION.SDK_INT >= 28 || root == null) return false;
        ArrayList listeners = (ArrayList) root.getTag(R.id.tag_unhandled_key_listeners);
        if (listeners == null) return false;
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (((View.OnUnhandledKeyEventListener) listeners.get(i)).onUnhandledKeyEvent(root, event)) return true;
        }
        return false;
    }
}
