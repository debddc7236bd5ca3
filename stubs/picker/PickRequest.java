// Stand-in for AndroidX's photo-picker request.
package picker;

public final class PickRequest {
    public final Long maxItems;

    public PickRequest(Long maxItems) {
        this.maxItems = maxItems;
    }
}
