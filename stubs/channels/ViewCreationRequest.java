// Stand-in for Flutter's platform-view creation request, as the platform-views channel decodes it.
package channels;

import java.nio.ByteBuffer;

public final class ViewCreationRequest {
    public final int viewId;
    public final String viewType;
    public final double logicalWidth;
    public final double logicalHeight;
    public final double logicalTop;
    public final double logicalLeft;
    public final int direction;
    public final int displayMode;
    public final ByteBuffer params;

    public ViewCreationRequest(int viewId, String viewType, double logicalWidth, double logicalHeight, double logicalTop,
            double logicalLeft, int direction, int displayMode, ByteBuffer params) {
        this.viewId = viewId;
        this.viewType = viewType;
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        this.logicalTop = logicalTop;
        this.logicalLeft = logicalLeft;
        this.direction = direction;
        this.displayMode = displayMode;
        this.params = params;
    }
}
