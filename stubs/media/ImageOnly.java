// Stand-in for AndroidX's photo-picker media type ImageOnly.
package media;

public final class ImageOnly implements VisualMediaType {}
