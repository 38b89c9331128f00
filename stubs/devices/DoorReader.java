// A stand-in for a door reader, the device a BLE unlock talks to, written from the library's side
// of the exchange. It plays the reader's radio through Robolectric's Bluetooth shadows: while it
// advertises, every running LE scan gets its scan record (TX power and what the subclass adds) at
// its path loss; a GATT connection to its address finds its one service, B6E60001-..., with
// ...0002 (read and indicate: reader to phone) and ...0003 (write: phone to reader). What the
// phone writes and its switching indications on reach the subclass, which speaks a protocol over
// them; every answer is computed from what the library sent, and reaches the phone a moment later,
// through the main looper, as over the air.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class DoorReader {
    public static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    public static final UUID TO_PHONE = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    public static final UUID FROM_PHONE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int TX_POWER = -10;
    private static final long ADVERTISING_INTERVAL_MS = 100;

    protected final BluetoothGattCharacteristic toPhone = new BluetoothGattCharacteristic(TO_PHONE,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ);
    protected final BluetoothGattCharacteristic fromPhone = new BluetoothGattCharacteristic(FROM_PHONE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final int rssi;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private int connections;

    /** A reader at the given address, heard at the given path loss (TX power minus RSSI). */
    protected DoorReader(String address, int pathLoss) {
        toPhone.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(toPhone);
        service.addCharacteristic(fromPhone);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // The adapter hands out one device per address, the one the library connects to later.
        device = adapter.getRemoteDevice(address);
        // RSSI is one fixed value per reader: -10 - 32 = -42 for a path loss of 32. A real radio's
        // RSSI varies from one advertisement to the next.
        rssi = TX_POWER - pathLoss;
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising: every 100 ms, from 100 ms on, each running scan gets its scan record. */
    public DoorReader advertise() {
        air.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                            SystemClock.elapsedRealtimeNanos());
                    for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                        // Every registered callback gets the result whatever filters its scan set,
                        // unlike Android, which reports only records that match a scan's filters.
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                air.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }, ADVERTISING_INTERVAL_MS);
        return this;
    }

    /** How many GATT connections the phone opened to this reader. */
    public int connections() {
        return connections;
    }

    /** The AD structures after TX power that say what kind of reader this is. */
    protected abstract byte[] advertisement();

    /** A new link: the reader starts its protocol from the beginning. */
    protected abstract void onConnected();

    /** The phone wrote this value to ...0003. */
    protected abstract void onWrite(byte[] value);

    /** The phone switched indications on for ...0002. */
    protected void onIndicationsEnabled() {
    }

    /** The value the phone gets when it reads ...0002. */
    protected final void publish(byte[] value) {
        toPhone.setValue(value);
    }

    /** Sends the value to the phone as an indication on ...0002, a moment later. */
    protected final void indicate(byte[] value) {
        BluetoothGatt link = gatt;
        air.post(() -> {
            toPhone.setValue(value);
            phone.onCharacteristicChanged(link, toPhone, value);
        });
    }

    /** The reader ends the link, a moment later. */
    protected final void hangUp() {
        BluetoothGatt link = gatt;
        air.post(() -> shadowOf(link).notifyDisconnection(device.getAddress()));
    }

    /** One AD structure: length, type, data. */
    protected static byte[] ad(int type, byte... data) {
        byte[] field = new byte[data.length + 2];
        field[0] = (byte) (data.length + 1);
        field[1] = (byte) type;
        System.arraycopy(data, 0, field, 2, data.length);
        return field;
    }

    protected static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private byte[] scanRecord() {
        return concat(ad(0x0A, (byte) TX_POWER), advertisement());
    }

    // A new GATT client for this device: the reader takes the link's callback over, offers its
    // service and answers the connection a moment later, as a radio would.
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt link = shadowOf(newGatt);
        gatt = newGatt;
        phone = link.getGattCallback();
        link.setGattCallback(new Link());
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(toPhone);
        connections++;
        onConnected();
        air.post(() -> link.notifyConnection(device.getAddress()));
    }

    // Passes each GATT event on to the phone and lets the reader see what the phone sent.
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // As a GATT server does, the reader takes the value in before it confirms the write.
            onWrite(c.getValue().clone());
            phone.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean indications = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            phone.onDescriptorWrite(g, d, status);
            if (indications) {
                onIndicationsEnabled();
            }
        }
    }
}
