// Stand-in for Flutter's FlutterRenderer: the renderer that render surfaces attach to.
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
}
