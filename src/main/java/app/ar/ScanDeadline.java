/*
 * A Runnable whose run ends the plugin's radio scan via finishScan with "bounded_scan_complete"
 * and true.
 */
package app.ar;

/**
 * The bounded radio scan's deadline.
 */
public final class ScanDeadline implements Runnable {
    public final RadioScanPlugin plugin;

    public ScanDeadline(RadioScanPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.finishScan("bounded_scan_complete", true);
    }
}
