// Stand-in for a Flutter render surface's state: the renderer it is attached to, if any.
package rendering;

import io.flutter.embedding.engine.renderer.k_2;

public final class RendererHolder {
    public k_2 renderer;
}
