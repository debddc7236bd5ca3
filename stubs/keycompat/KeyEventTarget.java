// Stand-in for AndroidX's key-event target (a window's super dispatch).
package keycompat;

import android.view.KeyEvent;

public interface KeyEventTarget {
    boolean superDispatchKeyEvent(KeyEvent event);
}
