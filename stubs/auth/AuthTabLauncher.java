// Stand-in for AndroidX browser's AuthTabIntent: opens a URL in an auth tab.
package auth;

import android.app.Activity;
import android.net.Uri;

public interface AuthTabLauncher {
    void launch(Activity activity, Uri url);
}
