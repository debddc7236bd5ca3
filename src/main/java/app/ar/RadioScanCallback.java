/*
 * Forwards Android BLE scan callbacks to a RadioScanPlugin. Every single or batched result is
 * passed to its static reportBleObservation, and a scan failure during a bounded scan ends that
 * scan and sends a radioScanError event over the plugin's channel.
 */
package app.ar;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.List;

public final class RadioScanCallback extends ScanCallback {
    public final RadioScanPlugin radio;

    public RadioScanCallback(RadioScanPlugin radio) {
      this.radio = radio;
    }

    @ Override
    public void onScanResult(int callbackType, ScanResult result) {
      RadioScanPlugin.reportBleObservation(radio, result);
    }

    @ Override
    public void onBatchScanResults(List<ScanResult> results) {
      for (ScanResult result : results) {
        RadioScanPlugin.reportBleObservation(radio, result);
      }
    }

    @ Override
    public void onScanFailed(int errorCode) {
      // Failures that arrive while no bounded scan is active are dropped, so no error event is
      // sent for them.
      if (!radio.boundedScanActive) {
        return;
      }
      radio.finishScan(null, false);
      // The end time is elapsedRealtimeNanos divided by 1000, so 5_000_000_000 ns is sent as
      // 5_000_000 microseconds.
      radio.channel.invokeMethod(
          "radioScanError",
          RadioScanPlugin.map(
              "endedMonotonicMicros", SystemClock.elapsedRealtimeNanos() / 1_000L,
              "message", "BLE scan failed: " + errorCode),
          null);
    }
  }
