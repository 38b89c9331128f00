/*
 * Base for key handlers that work with the BLE service. It holds the context, the service, a
 * shared ProcessStatus, the current digital key, an optional broadcast receiver and an active
 * flag, and exposes them to subclasses through protected accessors. A handler starts active. stop
 * clears the running and connected flags on the ProcessStatus, then tries to unregister the
 * receiver.
 */
package justin.ble;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import keys.DigitalKey;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseKeyHandler implements ResponseCallback {
    private Context context;
    private JustinBleService bleService;
    /**
     * The caller passes this object in and keeps it, so flags that stop writes here can be seen by
     * others holding it.
     */
    private ProcessStatus processStatus;
    private DigitalKey digitalKey;
    private BroadcastReceiver receiver;
    private boolean active;

    public BaseKeyHandler(Context context, JustinBleService justinBleService, ProcessStatus processStatus) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(justinBleService, "justinBleService");
        Intrinsics.checkNotNullParameter(processStatus, "mJustinProcessStatus");
        this.context = context;
        this.bleService = justinBleService;
        this.processStatus = processStatus;
        // Every handler starts active. Only setActive changes this flag.
        this.active = true;
    }

    protected final BroadcastReceiver getReceiver() {
        return this.receiver;
    }

    protected final Context getContext() {
        return this.context;
    }

    protected final JustinBleService getBleService() {
        return this.bleService;
    }

    protected final ProcessStatus getProcessStatus() {
        return this.processStatus;
    }

    protected final void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    protected final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    protected final DigitalKey getDigitalKey() {
        return this.digitalKey;
    }

    public void stop() {
        this.processStatus.setRunning(false);
        this.processStatus.setConnected(false);
        // Runs even when no receiver was ever set. In that case the unregister failure is
        // swallowed and stop still completes.
        unregisterReceiverSafely();
    }

    protected final void setDigitalKey(DigitalKey digitalKey) {
        this.digitalKey = digitalKey;
    }

    protected final boolean unregisterReceiverSafely() {
        try {
            // Context.unregisterReceiver throws if the receiver is not registered. Catching any
            // exception makes repeated stop calls harmless, and the return value tells whether the
            // receiver was actually removed.
            this.context.unregisterReceiver(this.receiver);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
