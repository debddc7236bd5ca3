// Stand-in for a Flutter render surface's state: the renderer it is attached to, if any.
package rendering;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class RendererHolder {
    public FlutterRenderer renderer;
}
