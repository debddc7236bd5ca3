// Stand-in for Flutter's RenderSurface: attached to and detached from the engine's renderer.
package rendering;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public interface RendererListener {
    void attachRenderer(FlutterRenderer renderer);

    void detachRenderer();

    void onIdle();
}
