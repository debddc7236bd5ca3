package app.ar;

import d6.k_2;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final k_2 result;

    public ResultRunnable(k_2 result, int kind) {
        this.kind=kind;
        this.result=result;
    }

    @Override
    public void run() {
        // Any kind other than 0 reports the activation_key_unavailable error.
        switch (kind) {
            case 0 -> result.b();
            default -> result.a("activation_key_unavailable","Unable to use device activation key.",null);
        }
    }
}
