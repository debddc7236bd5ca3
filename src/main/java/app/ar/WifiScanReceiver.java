/*
 * While a bounded scan runs, turns each refreshed Wi-Fi scan broadcast into a single radioBatch
 * call on the plugin's channel. Every result with a BSSID becomes an observation map carrying its
 * signal level in dBm, its timestamp and a fixed quality of 1.0.
 */
package app.ar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * RadioScanPlugin's Wi-Fi scan results receiver.
 */
public final class WifiScanReceiver extends BroadcastReceiver {
    public final RadioScanPlugin plugin;

    public WifiScanReceiver(RadioScanPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Results count only during a bounded scan and only when Android refreshed them.
        if (!plugin.boundedScanActive || plugin.wifiManager == null
            || !intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
            return;
        }
        // Set even if every result is then skipped, so an empty batch still counts as results
        // received.
        plugin.resultsReceived = true;
        ArrayList<Object> observations = new ArrayList<>();
        for (ScanResult result : plugin.wifiManager.getScanResults()) {
            if (result.BSSID == null || result.BSSID.isEmpty()) continue;
            // ScanResult.timestamp is already in microseconds since boot.
            observations.add(RadioScanPlugin.map(
                "technology", "wifi",
                "rawIdentifier", result.BSSID,
                "rssiDbm", (double) result.level,
                "monotonicTimestampMicros", result.timestamp,
                "quality", 1.0));
        }
        // Sent without a result callback; the batch goes out even when it is empty.
        plugin.channel.invokeMethod("radioBatch", RadioScanPlugin.map("observations", observations), null);
    }
}
