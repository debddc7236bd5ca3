// Stand-in for AndroidX's photo-picker media type ImageAndVideo.
package media;

public final class ImageAndVideo implements VisualMediaType {}
