package justin.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public final class ReceiverCompat {

    /**
     * Wrapper for Context.registerReceiver that passes the not-exported flag
     * on Android 13+ (API 33).
     *
     * @param context The context
     * @param receiver The receiver to register
     * @param filter The intent filter
     * @return The first matching sticky intent, or null
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Fails fast when context is null, before any registration is attempted.
        Intrinsics.checkNotNullParameter(context, "<this>");
        // Use Context.RECEIVER_NOT_EXPORTED for Android 13 (API 33) and above
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) : context.registerReceiver(receiver, filter);
    }
}
