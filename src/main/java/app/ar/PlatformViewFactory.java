package app.ar;

import e6.f_2;

/**
 * Holds the plugin and messenger passed in. The codec is always r_2.a.
 */
public final class PlatformViewFactory {
  public final e6.r_2 codec;
  public final f_2 binaryMessenger;
  public final SpatialArPlugin creationParams;

  public PlatformViewFactory(SpatialArPlugin creationParams, f_2 messenger) {
    codec = e6.r_2.a;
    this.creationParams = creationParams;
    binaryMessenger = messenger;
  }
}
