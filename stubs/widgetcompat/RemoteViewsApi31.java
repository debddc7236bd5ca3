// Stand-in for AndroidX RemoteViews compat's API 31 calls.
package widgetcompat;

import android.content.res.ColorStateList;
import android.util.SizeF;
import android.widget.RemoteViews;
import java.util.Map;

public final class RemoteViewsApi31 {
    public static RemoteViews fromSizeMap(Map<SizeF, RemoteViews> map) {
        return new RemoteViews(map);
    }

    public static void setImageTint(RemoteViews views, int viewId, ColorStateList tint) {
        views.setColorStateList(viewId, "setImageTintList", tint);
    }
}
