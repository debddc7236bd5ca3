/*
 * Decodes one relief PNG, downsampled to the renderer's relief size limit, and stores the bitmap
 * in its slot of reliefBitmaps. After decoding, the generation captured at creation is compared
 * with reliefGeneration under stateLock. If the renderer has moved on, for example through
 * disposal, the bitmap is recycled and nothing is stored or reported. A failed decode leaves the
 * slot null and posts a sessionError event with code invalidReliefTexture, and a successful one
 * logs its size and time.
 */
package app.ar;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public final class ReliefDecodeTask implements Runnable {
  public final ArWheelRenderer renderer;
  public final byte[] pngBytes;
  public final int generation;
  public final int slot;

  public ReliefDecodeTask(ArWheelRenderer renderer, byte[] pngBytes, int generation, int slot) {
    this.renderer = renderer;
    this.pngBytes = pngBytes;
    this.generation = generation;
    this.slot = slot;
  }

  @Override
  public final void run() {
    ArWheelRenderer r = renderer;
    byte[] bytes = pngBytes;
    int gen = generation;
    int slotIdx = slot;

    // Taken just before the decode so the logged time covers only decoding.
    long started = android.os.SystemClock.elapsedRealtimeNanos();
    Bitmap bitmap = ArWheelRenderer.decodeSampledBitmap(bytes, r.reliefMaxSize);
    synchronized (r.stateLock) {
      // Example: a task created at generation 3 finds 4 after disposal, so its bitmap is recycled
      // and the slot keeps the value disposal left there.
      if (gen != r.reliefGeneration) {
        ArWheelRenderer.recycleBitmap(bitmap);
        return;
      }

      // A null from a failed decode is stored too, which clears whatever the slot held before the
      // error is posted.
      r.reliefBitmaps[slotIdx] = bitmap;
    }

    // The error event is posted after stateLock has been released.
    if (bitmap == null) {
      String message = "Relief PNG at slot " + slotIdx + " could not be decoded.";
      HashMap<String, Object> payload = new HashMap<>();
      payload.put("code", "invalidReliefTexture");
      payload.put("message", message);
      r.postEvent("sessionError", payload);
      return;
    }

    String message2 =
        new StringBuilder()
            .append("Relief decoded off GL slot=")
            .append(slotIdx)
            .append(" ")
            .append(bitmap.getWidth())
            .append("x")
            .append(bitmap.getHeight())
            .append(" in ")
            .append(ArWheelRenderer.elapsedMillisSince(started))
            .append(" ms")
            .toString();
    Log.i("ObtevioAR", message2);
  }
}
