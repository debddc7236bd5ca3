/*
 * Completes a Flutter method result with one fixed outcome: kind 0 reports not implemented, and
 * any other kind reports the activation_key_unavailable error.
 */
package app.ar;

import io.flutter.plugin.common.MethodChannel;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;

    public ResultRunnable(MethodChannel.Result result, int kind) {
        this.kind=kind;
        this.result=result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> result.notImplemented();
            default -> result.error("activation_key_unavailable","Unable to use device activation key.",null);
        }
    }
}
