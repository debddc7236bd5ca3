// Stand-in for AndroidX ViewCompat's per-view unhandled-key manager.
package keycompat;

import android.util.SparseArray;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Fields only; AndroidX's manager also dispatches events.
 */
public final class UnhandledKeyTracker {
    public static final ArrayList trackedViews = new ArrayList();
    public WeakHashMap viewsWithListeners;
    public SparseArray capturedKeys;
    public Reference lastEvent;
}
