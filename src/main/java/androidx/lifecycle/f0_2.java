package androidx.lifecycle;

import app.ar.RadioScanPlugin;

/**
 * Delayed tasks, chosen by kind: 7 is the bounded radio scan's deadline.
 */
public final class f0_2 implements Runnable {
    public final int kind;
    public final RadioScanPlugin plugin;

    public f0_2(int kind, RadioScanPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.finishScan("bounded_scan_complete", true);
    }
}
