// Stand-in for AndroidX's photo-picker media type VideoOnly.
package media;

public final class VideoOnly implements VisualMediaType {}
