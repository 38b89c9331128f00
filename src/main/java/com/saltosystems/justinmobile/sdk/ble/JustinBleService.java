package com.saltosystems.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import justin.ble.ByteUtilsKt;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Bound service holding the one GATT link the unlock flows drive. Each GATT callback becomes a
 * broadcast to this package, with one of the actions ProtocolFactory.createIntentFilter() lists.
 */
public class JustinBleService extends Service {
    /**
     * Each action names one GATT event, and the receivers match on these exact strings.
     */
    private static final String ACTION_GATT_CONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_GATT_WROTE_DESCRIPTOR = "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
    private static final String ACTION_DATA_AVAILABLE = "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE";
    private static final String ACTION_DATA_WRITE_FINISHED = "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED";
    private static final String EXTRA_DATA = "com.saltosystems.bluetooth.EXTRA_DATA";

    // Client characteristic configuration descriptor
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Logger logger = LoggerFactory.getLogger(JustinBleService.class);
    /**
     * Local binder, so clients in the same process get this service object directly.
     */
    private final IBinder binder = new LocalBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Looks up the Bluetooth manager and adapter; false when the device has neither.
     */
    public boolean initialize() {
        // The manager is looked up once and kept, while the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                logger.error("Unable to initialize BluetoothManager");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            logger.error("Unable to obtain a BluetoothAdapter");
            return false;
        }
        return true;
    }

    /**
     * Opens a new GATT link to the device; the result arrives as a connected or disconnected
     * broadcast. False without an adapter or with an invalid address.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            logger.warn("BluetoothAdapter not initialized or unspecified address");
            return false;
        }
        final BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // answered with false here.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid device address " + address, e);
            return false;
        }
        // Only one link is kept: an earlier one is closed before the new one is opened.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        logger.debug("Creating a new GATT connection to " + address);
        // autoConnect false asks for a direct connection now, and the LE transport is forced for
        // dual-mode devices.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // connectGatt can return null, and then no link is kept and false is returned.
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt == null) {
            logger.warn("No GATT connection to disconnect");
            return;
        }
        // The link object is kept after disconnecting, and the disconnected broadcast follows;
        // release still frees it.
        bluetoothGatt.disconnect();
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        // The field is left set, while release also clears it so getGattServices then returns
        // null.
        bluetoothGatt.close();
    }

    /**
     * Closes the link and forgets it.
     */
    public void release() {
        close();
        bluetoothGatt = null;
    }

    /**
     * The services discovered on the current link, or null without one.
     */
    public List<BluetoothGattService> getGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        // This stays empty until service discovery has finished on the link.
        return bluetoothGatt.getServices();
    }

    /**
     * The value read arrives as a data available broadcast.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            logger.warn("Cannot read: no GATT connection or characteristic");
            return false;
        }
        // False when the stack refuses the request, for example while another GATT operation is
        // pending.
        return bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the value already set on the characteristic; completion arrives as a write finished
     * broadcast.
     */
    @SuppressWarnings("deprecation")
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            logger.warn("Cannot write: no GATT connection or characteristic");
            return false;
        }
        // The older write API sends the characteristic's current value, so that value must be set
        // before this call.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns notification on (or off) and writes the client configuration descriptor with the
     * indication value (or the disable value). True when both were accepted; the descriptor write
     * is confirmed by a descriptor written broadcast.
     */
    @SuppressWarnings("deprecation")
    public boolean setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (bluetoothGatt == null || characteristic == null) {
            logger.warn("Cannot set indication: no GATT connection or characteristic");
            return false;
        }
        // Enabling locally only routes incoming values to the callback; the remote side starts
        // sending after the descriptor write.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            logger.warn("Characteristic notification refused for " + characteristic.getUuid());
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            logger.warn("No client configuration descriptor on " + characteristic.getUuid());
            return false;
        }
        // Enabling writes the indication value rather than the notification value, and disabling
        // writes the shared disable value.
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // The explicit package keeps these broadcasts inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastData(final byte[] value) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.setPackage(getPackageName());
        // Bytes are sent as a hex string, and a null value still sends the extra, as an empty
        // string.
        intent.putExtra(EXTRA_DATA, value == null ? "" : ByteUtilsKt.bytesToHex(value));
        sendBroadcast(intent);
    }

    /**
     * The newer callback forms (API 33+, with the value as a parameter) and the older ones (value
     * read from the characteristic) are both handled; a newer form that is overridden does not
     * call the older one, so each event is broadcast once.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The connecting and disconnecting states broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.info("Connected to GATT server");
                // Connected is broadcast before discovery is requested on the same link.
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Services are discovered on the link that has just connected.
                logger.info("Attempting to start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logger.info("Disconnected from GATT server, status " + status);
                // Sent for every disconnect, including a failed connect, while the status is only
                // logged.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Sent whatever the status: the flows check the services they find.
            logger.debug("Services discovered, status " + status);
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a successful write is broadcast; a failed one is just logged and sends no
            // event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_WROTE_DESCRIPTOR);
            } else {
                logger.warn("Descriptor write failed, status " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_WRITE_FINISHED);
            } else {
                logger.warn("Characteristic write failed, status " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The API 33+ form passes the value as a parameter.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(value);
            } else {
                logger.warn("Characteristic read failed, status " + status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The older form reads the value off the characteristic object.
                broadcastData(characteristic.getValue());
            } else {
                logger.warn("Characteristic read failed, status " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Indications go out as data available too, so receivers cannot tell them apart from a
            // read.
            broadcastData(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic.getValue());
        }
    };
}
