// Stand-in for Flutter's RenderSurface: attached to and detached from the engine's renderer.
package rendering;

import io.flutter.embedding.engine.renderer.k_2;

public interface RendererListener {
    void attachRenderer(k_2 renderer);

    void detachRenderer();

    void onIdle();
}
