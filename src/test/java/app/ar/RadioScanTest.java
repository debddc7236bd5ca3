/*
 * Drives the radio scan plug-in through its method channel under Robolectric, checking capability
 * reports, permission requests and bounded Wi-Fi and BLE scans. Each test sets device state
 * (features, permissions, adapters) before or between calls, starts the activity with Dart.start,
 * and reads what Dart holders record. Event holders store an event name followed by its argument
 * map, so tests read names at even positions and payloads through from(1, key). Posted work and
 * scan deadlines run only when a test idles the main looper, through Dart.idle or idleFor.
 */
package app.ar;

import static android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE;
import static android.content.pm.PackageManager.FEATURE_WIFI;
import static app.ar.Dart.call;
import static app.ar.Dart.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import com.obtevio.app.MainActivity;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class RadioScanTest {
    /** Android's scanner refuses to stop once Bluetooth is off; Robolectric's does not check. */
    @Implements(android.bluetooth.le.BluetoothLeScanner.class)
    public static class AdapterCheckingScanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void stopScan(android.bluetooth.le.ScanCallback callback) {
            // Only the scan test that names this shadow in @Config uses it; turning Bluetooth off
            // mid-scan then makes a stop call throw, and that test still expects the scan to end.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IllegalStateException("BT Adapter is not turned ON");
            super.stopScan(callback);
        }
    }

    /**
     * Method channel name shared by every call and event handle in these tests.
     */
    static final String RADIO = "obtevio/local_radio_scan";
    final WifiManager wifi = (WifiManager) Dart.app().getSystemService(Context.WIFI_SERVICE);
    final BluetoothAdapter bluetooth = ((BluetoothManager) Dart.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * The four permissions the plug-in must request together; the permission test compares the
     * actual request with this array in order.
     */
    final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES};

    /**
     * Puts the device in a fully ready state: BLE hardware present, all four permissions granted
     * and both radios on.
     */
    void scanner() {
        Dart.feature(FEATURE_BLUETOOTH_LE, true);
        shadowOf(Dart.app()).grantPermissions(permissions);
        radios(true);
    }

    /**
     * Toggles Wi-Fi and Bluetooth together, so one call moves both capability reports between
     * disabled and the next check.
     */
    void radios(boolean on) {
        wifi.setWifiEnabled(on);
        shadowOf(bluetooth).setEnabled(on);
    }

    static Dart radio(MainActivity activity, String method) {
        return call(activity, RADIO, method, null);
    }

    /**
     * Joins the wifi and ble statuses of one answer, e.g. "disabled/wifi_disabled
     * disabled/bluetooth_disabled", so one assertion covers both radios.
     */
    String capabilities(MainActivity activity) {
        Object answer = radio(activity, "checkRadioCapabilities").last();
        return status(answer, "wifi") + " " + status(answer, "ble");
    }

    /**
     * Advances the main looper's clock, firing any scan deadline that falls inside the window.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void capabilitiesReportTheFirstFailingCheck() {
        // Checks run in a fixed order and each report names only the first that fails: hardware,
        // then radio enabled, then permissions, then location services.
        Dart.feature(FEATURE_WIFI, false);
        MainActivity activity = Dart.start();
        assertEquals("unsupported/wifi_hardware_unavailable unsupported/ble_hardware_unavailable", capabilities(activity));
        Dart.feature(FEATURE_WIFI, true);
        Dart.feature(FEATURE_BLUETOOTH_LE, true);
        radios(false);
        assertEquals("disabled/wifi_disabled disabled/bluetooth_disabled", capabilities(activity));
        radios(true);
        assertEquals("permissionRequired/wifi_permission_required permissionRequired/ble_permission_required", capabilities(activity));
        shadowOf(Dart.app()).grantPermissions(permissions);
        // With permissions granted and location services off, only Wi-Fi is held back; BLE reports
        // available.
        shadowOf((LocationManager) Dart.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals("disabled/location_services_required_for_wifi_scan available/null", capabilities(activity));
    }

    @Test
    public void permissionRequestAsksForWhatIsMissing() throws Exception {
        Dart.feature(FEATURE_BLUETOOTH_LE, true);
        radios(true);
        MainActivity activity = Dart.start();
        // The first request prompts and answers nothing until the permission result arrives.
        Dart pending = radio(activity, "requestRadioPermissions");
        assertTrue(pending.values.isEmpty());
        assertEquals(List.of(permissions), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A device grants only what the manifest declares.
        assertTrue(List.of(activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS)
            .requestedPermissions).containsAll(List.of(permissions)));
        // A second request while the prompt is open is refused at once.
        assertEquals("error:REQUEST_IN_PROGRESS", radio(activity, "requestRadioPermissions").last());
        shadowOf(Dart.app()).grantPermissions(permissions);
        // The result arrays are empty, so the available answer that follows can only come from the
        // permissions granted just above.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("available/null", status(pending.last(), "ble"));
        // Once everything is granted, a new request answers immediately.
        assertEquals("available/null", status(radio(activity, "requestRadioPermissions").last(), "wifi"));
        // A fresh activity with fine location denied prompts again; destroying it answers the
        // pending call exactly once with ACTIVITY_UNAVAILABLE.
        shadowOf(Dart.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Dart.start();
        pending = radio(activity, "requestRadioPermissions");
        Dart.controller.pause().stop().destroy();
        assertEquals(List.of("error:ACTIVITY_UNAVAILABLE"), pending.values);
    }

    @Test
    public void boundedScanSendsWifiAndBleObservationsUntilItsDeadline() {
        scanner();
        ScanResult accessPoint = new ScanResult();
        accessPoint.BSSID = "aa:bb:cc:dd:ee:ff";
        accessPoint.level = -40;
        accessPoint.timestamp = 5_000L;
        // The second, empty ScanResult has no BSSID and must not appear: the expected observations
        // hold only the first access point.
        shadowOf(wifi).setScanResults(List.of(accessPoint, new ScanResult()));
        MainActivity activity = Dart.start();
        Dart dart = Dart.handle(activity, RADIO);
        // Starting answers a map with startedMonotonicMicros; a second start while running fails
        // with SCAN_ACTIVE.
        Map<?, ?> started = (Map<?, ?>) call(activity, RADIO, "startRadioScan", Map.of("durationMillis", 500)).last();
        assertTrue(started.containsKey("startedMonotonicMicros"));
        assertEquals("error:SCAN_ACTIVE", radio(activity, "startRadioScan").last());
        // Results are read when the broadcast says they were updated; the main looper must idle
        // for the receiver to run.
        Dart.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        Dart.idle();
        // Wi-Fi timestamps are already microseconds and pass through as 5_000; -40 dBm is reported
        // with quality 1.0.
        assertEquals(List.of(Map.of("technology", "wifi", "rawIdentifier", "aa:bb:cc:dd:ee:ff", "rssiDbm", -40.0,
                "monotonicTimestampMicros", 5_000L, "quality", 1.0)), dart.from(1, "observations"));
        RadioScanPlugin radio = Dart.plugin(activity).radioHandler;
        // BLE timestamps are nanoseconds: 9_000_000 ns becomes 9_000 µs, and -70 dBm gives quality
        // 0.75.
        radio.bleScanCallback.onScanResult(1, new android.bluetooth.le.ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), null, -70, 9_000_000L));
        Dart.idle();
        assertEquals(List.of(Map.of("technology", "ble", "rawIdentifier", "00:11:22:33:44:55", "rssiDbm", -70.0,
                "monotonicTimestampMicros", 9_000L, "quality", 0.75)), dart.from(1, "observations"));
        // 500 ms is clamped to 2 s.
        idleFor(1_900);
        // At 1.9 s the clamped 2 s deadline has not passed; 200 ms later it has, and the last
        // event is radioScanComplete with message bounded_scan_complete.
        assertTrue(radio.boundedScanActive);
        idleFor(200);
        assertEquals(List.of("radioScanComplete", "bounded_scan_complete"), List.of(dart.values.get(dart.values.size() - 2), dart.from(1, "message")));
    }

    @Test
    @Config(shadows = AdapterCheckingScanner.class)
    public void scansEndOnStopPauseThrottleAndFailure() {
        scanner();
        MainActivity activity = Dart.start();
        RadioScanPlugin radio = Dart.plugin(activity).radioHandler;
        Dart dart = Dart.handle(activity, RADIO);
        radio(activity, "startRadioScan");
        // Stopping answers null and reports stopped_by_user as the completion message.
        assertEquals(null, radio(activity, "stopRadioScan").last());
        assertEquals("stopped_by_user", dart.from(1, "message"));
        // No fresh Wi-Fi results by the deadline counts as throttled.
        radio(activity, "startRadioScan");
        idleFor(8_000);
        // Positions 0 and 1 hold the stop event, so the throttled event is the second one
        // recorded; 8 s covers the deadline of a start without durationMillis.
        assertEquals("radioScanThrottled", dart.values.get(2));
        radio(activity, "startRadioScan");
        // A BLE failure ends the scan with radioScanError naming the failure code.
        radio.bleScanCallback.onScanFailed(2);
        Dart.idle();
        assertEquals(List.of("radioScanError", "BLE scan failed: 2"), List.of(dart.values.get(4), dart.from(1, "message")));
        radio(activity, "startRadioScan");
        // Bluetooth goes off mid-scan, so the checking scanner would throw on stop; the deadline
        // must still clear boundedScanActive.
        shadowOf(bluetooth).setEnabled(false);
        idleFor(8_000);
        assertFalse(radio.boundedScanActive);
        shadowOf(bluetooth).setEnabled(true);
        radio(activity, "startRadioScan");
        // Pausing the host activity ends the running scan with host_backgrounded.
        Dart.controller.pause();
        assertEquals("host_backgrounded", dart.from(1, "message"));
        // With BLE scanning denied and Wi-Fi startScan failing, a new start is reported throttled
        // right away, without idling.
        shadowOf(Dart.app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(wifi).setStartScanSucceeds(false);
        radio(activity, "startRadioScan");
        assertEquals("radioScanThrottled", dart.values.get(dart.values.size() - 2));
        // Unknown method names answer notImplemented.
        assertEquals("notImplemented", radio(activity, "scanForever").last());
    }
}
