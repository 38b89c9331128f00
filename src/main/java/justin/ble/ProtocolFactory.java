/*
 * Builds the pieces of a connection session from a reported protocol version string.
 * createIntentFilter lists the six GATT broadcast actions a receiver must subscribe to.
 * isSupportedVersion accepts "0100" and "0200" ignoring case. createProtocol maps those same two
 * strings to their key handler classes and returns null for any other version. Callers should
 * check support before creating a protocol.
 */
package justin.ble;

import android.content.Context;
import android.content.IntentFilter;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import logging.Logger;
import logging.LoggerFactory;

public final class ProtocolFactory {
    public static final ProtocolFactory INSTANCE = new ProtocolFactory();
    private static final Logger logger = LoggerFactory.getLogger(ProtocolFactory.class);
    private static final String[] supportedVersions = {"0100", "0200"};

    private ProtocolFactory() {
    }

    public final IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED");
        return intentFilter;
    }

    /**
     * Matching is exact and case-sensitive here, unlike isSupportedVersion; an unknown or null
     * version returns null rather than throwing.
     */
    public final BaseKeyHandler createProtocol(String version, Context context, JustinBleService justinBleService, KeyCallback processCallback, ProcessStatus justinProcessStatus) {
        if ("0100".equals(version)) {
            logger.debug("Acme Bluetooth version 0100");
            return new JustinProcess(context, justinBleService, processCallback, justinProcessStatus);
        }
        if ("0200".equals(version)) {
            logger.debug("Acme Bluetooth version 0200");
            return new StackCoordinator(context, justinBleService, processCallback, justinProcessStatus);
        }
        return null;
    }

    public final boolean isSupportedVersion(String deviceVersion) {
        for (String str : supportedVersions) {
            if (str.equalsIgnoreCase(deviceVersion)) {
                return true;
            }
        }
        return false;
    }
}
