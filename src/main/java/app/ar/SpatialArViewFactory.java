/*
 * Creates a SpatialArView for every platform view Flutter requests, passing the view id, the
 * creation arguments as a map, the plugin held in creationParams and the messenger.
 */
package app.ar;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Holds the plugin and messenger passed in. The codec is always StandardMessageCodec.INSTANCE.
 */
public final class SpatialArViewFactory extends PlatformViewFactory {
  public final StandardMessageCodec codec;
  public final BinaryMessenger binaryMessenger;
  public final SpatialArPlugin creationParams;

  public SpatialArViewFactory(SpatialArPlugin creationParams, BinaryMessenger messenger) {
    codec = StandardMessageCodec.INSTANCE;
    this.creationParams = creationParams;
    binaryMessenger = messenger;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    // A non-map argument throws ClassCastException here; null passes through as null.
    return new SpatialArView(context, viewId, (Map<?, ?>) args, creationParams, binaryMessenger);
  }
}
