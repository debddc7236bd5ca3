// Stand-in for AndroidX's photo-picker media type.
package media;

public interface VisualMediaType {}
