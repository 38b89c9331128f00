package justin.ble;

import android.bluetooth.BluetoothDevice;

import kotlin.jvm.internal.Intrinsics;

/**
 * A scanned device together with its path loss and an optional status frame.
 */
public class DeviceInfo {
    private final BluetoothDevice device;
    private final StatusFrame state;
    private final int pathLoss;

    public DeviceInfo(BluetoothDevice device, int pathLoss, StatusFrame state) {
        Intrinsics.checkNotNullParameter(device, "device");
        this.device = device;
        this.pathLoss = pathLoss;
        this.state = state;
    }

    public int getPathLoss() {
        return this.pathLoss;
    }

    public String getAddress() {
        String address = this.device.getAddress();
        // A null address or name becomes "", so callers never receive null.
        return address == null ? "" : address;
    }

    public boolean isConnected() {
        StatusFrame statusFrame = this.state;
        // The device counts as connected only when a status frame exists and has a header.
        return statusFrame != null && statusFrame.hasHeader();
    }

    public String getName() {
        String deviceName = this.device.getName();
        return deviceName == null ? "" : deviceName;
    }

    // True unless a connected status frame has a command other than 1 or 2 or is not in range
    public boolean isReadyForUnlock() {
        boolean connected = isConnected();
        boolean ready = true;
        if (connected) {
            StatusFrame statusFrame = this.state;
            Intrinsics.checkNotNull(statusFrame);
            // Requires a command of 1 or 2 and a proximity that is in range.
            if (statusFrame.getCommand() != 1 && this.state.getCommand() != 2 || !this.state.getProximity().hasFlag()) {
                ready = false;
            }
        }
        return ready;
    }
}
