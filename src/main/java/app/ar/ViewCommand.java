/*
 * Runs one of several renderer commands chosen by kind. Kind 0 cancels the current gesture. Kind 1
 * releases GL objects, the decode executor, waiting callbacks and bitmaps on disposal, and kind 2
 * drops pending wheel work on pause. Any other kind runs the wheel decode loop: it claims the
 * newest pending bytes under stateLock and decodes them outside the lock. It keeps the result only
 * if the renderer is not released and decodeGeneration is unchanged.
 */
package app.ar;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

public final class ViewCommand implements Runnable {
  public final ArWheelRenderer renderer;
  public final int kind;

  public ViewCommand(ArWheelRenderer renderer, int kind) {
    this.kind = kind;
    this.renderer = renderer;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        renderer.cancelGesture();
        return;
      case 1:
        ArWheelRenderer r = renderer;
        if (r.roomAnchor != null) {
          r.roomAnchor.detach();
        }
        r.roomAnchor = null;
        r.currentFrame = null;
        r.boundSession = null;
        r.uvsValid = false;

        // A zero name means the texture or program was never created. glDeleteTextures ignores
        // zero names, so the relief array is deleted whole.
        if (r.cameraTexture != 0) {
          int[] textures = new int[] {r.cameraTexture};
          GLES20.glDeleteTextures(1, textures, 0);
        }
            if (r.wheelTexture != 0) {
          int[] textures = new int[] {r.wheelTexture};
          GLES20.glDeleteTextures(1, textures, 0);
        }
            GLES20.glDeleteTextures(r.reliefTextures.length, r.reliefTextures, 0);
        if (r.cameraProgram != 0) {
          GLES20.glDeleteProgram(r.cameraProgram);
        }
            if (r.quadProgram != 0) {
          GLES20.glDeleteProgram(r.quadProgram);
        }
            // shutdownNow drops queued decodes and interrupts running ones. A decode that still
            // finishes is discarded because of the released flag and the generation bumps below.
            r.decodeExecutor.shutdownNow();

        synchronized (r.stateLock) {
          // Set under the lock first, so a decode loop that checks released never stores a new
          // bitmap after this point.
          r.released = true;
          // Both the waiting and the in-progress upload callbacks are failed, so neither Flutter
          // result is left unanswered.
          if (r.nextUploadCallback != null) {
            ProjectionCallback cb = r.nextUploadCallback;
            cb.accept("AR view disposed.");
          }
            if (r.uploadCallback != null) {
            ProjectionCallback cb = r.uploadCallback;
            cb.accept("AR view disposed.");
          }
            r.nextUploadCallback = null;
          r.uploadCallback = null;
          r.pendingWheelBytes = null;
          // Bumping both generations invalidates any wheel or relief decode already in progress.
          r.decodeGeneration++;
          r.reliefGeneration++;
          android.graphics.Bitmap bmp = r.pendingWheelBitmap;
          ArWheelRenderer.recycleBitmap(bmp);
          r.pendingWheelBitmap = null;

          // Every relief slot is recycled and nulled after reliefGeneration has changed, so no
          // relief decode can store into a slot again.
          for(int i = 0; i < r.reliefBitmaps.length; i += 1) {
            android.graphics.Bitmap[] relief = r.reliefBitmaps;
            android.graphics.Bitmap b = relief[i];
            ArWheelRenderer.recycleBitmap(b);
            r.reliefBitmaps[i] = null;
          }
        }

        Log.i("ObtevioAR", "AR renderer disposed");
        return;
      case 2:
        ArWheelRenderer pausedRenderer = renderer;
        synchronized (pausedRenderer.stateLock) {
          // Only wheel state is touched here. The generation bump makes an in-progress decode
          // discard its bitmap, while relief bitmaps, textures and the anchor are kept.
          pausedRenderer.decodeGeneration++;
          pausedRenderer.pendingWheelBytes = null;
          pausedRenderer.requestedWheelDiameter = null;
          android.graphics.Bitmap bmp = pausedRenderer.pendingWheelBitmap;
          ArWheelRenderer.recycleBitmap(bmp);
          pausedRenderer.pendingWheelBitmap = null;
          pausedRenderer.pendingWheelDiameter = null;
          if (pausedRenderer.nextUploadCallback != null) {
            ProjectionCallback cb = pausedRenderer.nextUploadCallback;
            cb.accept("AR view paused.");
          }
            pausedRenderer.nextUploadCallback = null;
          if (pausedRenderer.uploadCallback != null) {
            ProjectionCallback cb = pausedRenderer.uploadCallback;
            cb.accept("AR view paused.");
          }
          pausedRenderer.uploadCallback = null;
        }
        return;
      default:
      ArWheelRenderer decodingRenderer = renderer;

      while(true) {
        byte[] bytes;
        Double diameter;
        int generation;
        // Take the newest pending image, or stop when none is left.
        claim: {
          synchronized (decodingRenderer.stateLock) {
            // A released renderer gets nothing claimed, so the loop exits at once.
            if (!decodingRenderer.released) {
              bytes = decodingRenderer.pendingWheelBytes;
              if (bytes != null) {
                diameter = decodingRenderer.requestedWheelDiameter;
                decodingRenderer.pendingWheelBytes = null;
                decodingRenderer.requestedWheelDiameter = null;
                // The generation at claim time is what the decoded bitmap is later checked
                // against.
                generation = decodingRenderer.decodeGeneration;
                break claim;
              }
            }

            // decodeInFlight is cleared on every exit path, each time inside stateLock.
            decodingRenderer.decodeInFlight = false;
            return;
          }
        }

        // Decoded outside the lock so that a slow image does not block other users of stateLock.
        Bitmap bitmap = ArWheelRenderer.decodeSampledBitmap(bytes, decodingRenderer.wheelMaxSize);
        synchronized (decodingRenderer.stateLock) {
          // Example: bytes claimed at generation 5, followed by a pause that bumps it to 6, mean
          // this bitmap is recycled and never shown.
          if (decodingRenderer.released || generation != decodingRenderer.decodeGeneration) {
            ArWheelRenderer.recycleBitmap(bitmap);
          } else {
            // A newer bitmap replaces one not yet uploaded, and the older one is recycled first.
            ArWheelRenderer.recycleBitmap(decodingRenderer.pendingWheelBitmap);
            decodingRenderer.pendingWheelBitmap = bitmap;
            decodingRenderer.pendingWheelDiameter = diameter;
            // A failed decode still sets pendingWheelBitmap to null and fails only the waiting
            // callback. It leaves wheelUploadBusy as it was.
            if (bitmap != null) {
              decodingRenderer.wheelUploadBusy = false;
            } else {
              ProjectionCallback cb = decodingRenderer.nextUploadCallback;
              if (cb != null) {
                cb.accept("Invalid projection image.");
                decodingRenderer.nextUploadCallback = null;
              }
            }
          }

          // If bytes arrived during the decode, the loop goes round again for them; otherwise it
          // stops.
          if (decodingRenderer.released || decodingRenderer.pendingWheelBytes == null) {
            decodingRenderer.decodeInFlight = false;
            return;
          }
        }
      }
    }
  }
}
