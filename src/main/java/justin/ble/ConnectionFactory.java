package justin.ble;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionFactory {
    public static final ConnectionFactory INSTANCE = new ConnectionFactory();

    // Connections are registered as singletons
    private static final ConcurrentHashMap<ConnectionType, UnlockSession> connections = new ConcurrentHashMap<>();

    private ConnectionFactory() {}

    // Based on the device information, it returns the respective connection type
    public final UnlockSession createConnection(Context context, JustinBleService justinBleService, DeviceInfo justinBluetoothDevice) {
        ConcurrentHashMap<ConnectionType, UnlockSession> map;
        ConnectionType type;
        UnlockSession candidate;
        if (!justinBluetoothDevice.isConnected()) {
            map = connections;
            type = ConnectionType.LEGACY;
            candidate = new BleConnectionFlow(context, justinBleService, justinBluetoothDevice);
        } else {
            map = connections;
            type = ConnectionType.BLUENET;
            candidate = new DeviceConnection(context, justinBleService, justinBluetoothDevice);
        }
        // A session made for another service instance (the service was bound again) drives a
        // service no longer bound, so it gives way to the new candidate.
        UnlockSession registered = map.get(type);
        if (registered instanceof MasterDeviceManager && ((MasterDeviceManager) registered).getService() != justinBleService) {
            map.remove(type, registered);
        }
        // putIfAbsent keeps the first session; the new candidate is discarded when one is already
        // registered.
        map.putIfAbsent(type, candidate);
        UnlockSession session = Objects.requireNonNull(map.get(type));
        // The connection is reused across sessions
        session.bindDevice(justinBluetoothDevice);
        return session;
    }

    private enum ConnectionType {
        // Legacy connections stack
        LEGACY,

        // Bluenet stack
        BLUENET
    }
}
