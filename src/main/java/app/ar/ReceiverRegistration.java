package app.ar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver registration for API 33 and above, which requires an export flag.
 */
public final class ReceiverRegistration {
    public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // System broadcasts still reach a receiver that is not exported.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
