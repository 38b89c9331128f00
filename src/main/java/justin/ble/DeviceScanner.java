/*
 * Runs a timed Bluetooth LE scan and chooses one device to hand to a callback. Subclasses start
 * and stop the radio, and they pass each advertisement to onDeviceFound. That method turns RSSI
 * into path loss, filters by advertised fields and adds ready devices to a shared list. A
 * main-looper ticker runs every 500 ms and ends the scan when a close enough device is known or
 * the tick budget runs out. The `scanning` flag is checked by both paths, and stopScanning clears
 * it before any callback is made. The constructor checks adapter, enable state, location and
 * permissions, and fails with a BleException code.
 */
package justin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import errors.BleException;
import logging.Logger;
import logging.LoggerFactory;
import model.TechnologyVersion;

public abstract class DeviceScanner {
    private BluetoothReaderManager.ReaderCallback callback;
    private Handler handler;
    private DeviceListAdapter deviceList;
    private int tickCount;
    /**
     * Each tick is 500 ms, so maxTicks is the timeout divided by 500; 5000 ms gives 10 ticks.
     */
    private final float tickIntervalMs = 500.0f;
    private float maxTicks;
    private final float nearOnlyPathLoss;
    private final float strongPathLoss;
    private final Logger logger;
    /**
     * Compared with tickCount, not with dBm: for the first 10 ticks (5 s) a nearest device at or
     * above nearOnlyPathLoss is not accepted.
     */
    private final float pathLossTolerance;
    private BluetoothAdapter bluetoothAdapter;
    private final int defaultTxPower;
    private final AtomicBoolean scanning;
    private final Runnable ticker;

    public DeviceScanner(Context context, TechnologyVersion technologyVersion, BluetoothManager bluetoothManager, BluetoothPermissionChecker blePermissionUtils) {
        try {
            this.defaultTxPower = -8;
            this.nearOnlyPathLoss = technologyVersion == TechnologyVersion.V1 ? 50.0f : 60.0f;
            this.strongPathLoss = 45.0f;
            this.logger = LoggerFactory.getLogger(DeviceScanner.class);
            this.pathLossTolerance = 10.0f;
            this.scanning = new AtomicBoolean();
            // Returns early once scanning is false, so a post that is still queued after a stop
            // does nothing.
            this.ticker = new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    DeviceInfo nearestDevice;
                    if (!scanning.get()) {
                        return;
                    }
                    logger.debug("Ticker: " + tickCount);
                    tickCount++;
                    DeviceListAdapter deviceListAdapter = deviceList;
                    if (deviceListAdapter != null) {
                        nearestDevice = deviceListAdapter.getNearestDevice();
                    } else {
                        nearestDevice = null;
                    }
                    // Waits while no device is known, or while the nearest is too weak and still
                    // within the tolerance ticks. Example: V1 threshold 50, nearest at 55 dB, tick
                    // 3 means keep waiting. At tick 10 or later it is accepted, or at once if it
                    // is under 50.
                    if (nearestDevice == null || (nearestDevice.getPathLoss() >= nearOnlyPathLoss && tickCount < pathLossTolerance)) {
                        if (tickCount < maxTicks) {
                            Handler handler = DeviceScanner.this.handler;
                            if (handler != null) {
                                handler.postDelayed(this, (long) tickIntervalMs);
                                return;
                            }
                            return;
                        }
                        // On timeout the list is cleared first, so finish sees a count of 0 and
                        // reports null even when a weak device was known.
                        logger.debug("Global timeout reached, no devices found below any path loss");
                        deviceList.clearDevices();
                    } else {
                        logger.debug("We found some devices so we’re connecting to the one which has better path loss: " + nearestDevice.getPathLoss());
                    }
                    finish(nearestDevice);
                }

                // Reports onSuccess(nearestDevice) only when the list still holds devices, and
                // onSuccess(null) otherwise. stopScanning runs first, so scanning is off before
                // the callback.
                private final void finish(DeviceInfo nearestDevice) {
                    logger.debug("Finished Scanning and calling success");
                    BluetoothReaderManager.ReaderCallback readerCallback = callback;
                    if (readerCallback == null) {
                        stopScanning();
                        return;
                    }
                    DeviceListAdapter deviceListAdapter = deviceList;
                    if (deviceListAdapter != null && deviceListAdapter.getCount() > 0) {
                        stopScanning();
                        callback.onSuccess(nearestDevice);
                        return;
                    }
                    stopScanning();
                    callback.onSuccess(null);
                }
            };
            this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            if (this.bluetoothAdapter == null) {
                // Without an adapter the scanner cannot work; 403 is the code reported for this
                // case.
                throw new BleException(403);
            }
            BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
            if (!bluetoothAdapter.isEnabled()) {
                throw new BleException(405);
            }
            if (blePermissionUtils.needsLocationPermission() && !LocationHelper.INSTANCE.isGpsEnabled(context)) {
                // The GPS check happens only when the permission checker says location permission
                // is needed; the code differs by API level (505 on Q and later, 502 before).
                throw new BleException(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 505 : 502);
            }
            // Permission errors are only checked when the checker reports Bluetooth as ready;
            // otherwise construction goes on without this check.
            if (blePermissionUtils.isBluetoothReady()) {
                BleException errorPermission = blePermissionUtils.checkPermissions();
                if (errorPermission != null) {
                    throw errorPermission;
                }
            }
            if (this.deviceList == null) {
                this.deviceList = new DeviceListAdapter();
            } else {
                DeviceListAdapter deviceListAdapter = this.deviceList;
                deviceListAdapter.clearDevices();
            }
        } catch (Throwable thrown) {
            // BleException may be checked, so sneakyThrow rethrows it, or any other throwable,
            // unchanged without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clears the flag before stopping the hardware, so late onDeviceFound calls and ticker runs
     * are ignored. It also empties the list and removes pending ticker posts.
     */
    private final void stopScanning() {
        this.scanning.set(false);
        stopScanHardware();
        DeviceListAdapter deviceListAdapter = this.deviceList;
        if (deviceListAdapter != null) {
            deviceListAdapter.clearDevices();
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(this.ticker);
        }
    }

    protected final BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    public final void onDeviceFound(int rssi, BluetoothDevice device, byte[] scanRecord) {
        // Only negative RSSI readings are used; 0 or positive values are dropped along with
        // anything that arrives while not scanning.
        if (this.scanning.get() && rssi < 0) {
            logger.debug(String.format(Locale.US, "New Device: %s @ %d %s", device.getName(), rssi, device.getAddress()));
            AdvertisementField.Parser parser = AdvertisementField.parser;
            HashMap<Integer, AdvertisementField> advertisementFieldsMap = parser.parse(scanRecord);
            boolean isLegacyDeviceUuid = false;
            boolean isDeviceNearOnly = false;
            boolean isCandidate = false;
            boolean shouldAdd = false;
            // Falls back to -8 dBm when the record has no TX power field. Example: RSSI -60 with
            // no field gives a path loss of -8 - (-60) = 52.
            int txPower = advertisementFieldsMap.get(ScanRecord.DATA_TYPE_TX_POWER_LEVEL) != null ? parser.getTxPower(advertisementFieldsMap.get(ScanRecord.DATA_TYPE_TX_POWER_LEVEL)) : this.defaultTxPower;
            // Path loss: advertised transmit power minus received signal strength
            int pathLoss = txPower - rssi;
            if (advertisementFieldsMap.isEmpty()) {
                this.logger.debug("Scan Record Empty");
            } else {
                String str = "Scan Record: MAC=" + device.getAddress() + " PathLoss=" + pathLoss + "dBm TxPower=" + (advertisementFieldsMap.get(ScanRecord.DATA_TYPE_TX_POWER_LEVEL) == null ? "null" : Integer.valueOf(parser.getTxPower(advertisementFieldsMap.get(ScanRecord.DATA_TYPE_TX_POWER_LEVEL)))) + "dBm Rssi=" + rssi + "dBm " + advertisementFieldsMap;
                logger.debug(str);
            }
            // A complete 128-bit service UUID list that equals the legacy UUID makes the device a
            // candidate and exempts it from the near-only filter below.
            if (advertisementFieldsMap.containsKey(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE)) {
                byte[] legacyDeviceUuid = LegacyUuid.INSTANCE.getValue();
                AdvertisementField configByte = advertisementFieldsMap.get(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
                byte[] legacyUuid = parser.getLegacyUuid(configByte);
                if (Arrays.equals(legacyDeviceUuid, legacyUuid)) {
                    logger.debug("Found legacy device");
                    isLegacyDeviceUuid = true;
                    isCandidate = true;
                }
            }
            StatusFrame statusFrame = null;
            if (advertisementFieldsMap.containsKey(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)) {
                statusFrame = parser.parseStatusFrame(advertisementFieldsMap.get(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA));
                // A manufacturer frame makes the device a candidate only when it parses and has a
                // header; its near flag decides the near-only filter.
                if (statusFrame != null && statusFrame.hasHeader()) {
                    DeviceInfo foundDevice = new DeviceInfo(device, pathLoss, statusFrame);
                    logger.debug("New device found: mac=" + device.getAddress() + ", name=" + device.getName() + ", rssi=" + rssi + ", path_loss=" + pathLoss + ", tx_power=" + txPower + ", isDigitalKeyReady: " + foundDevice.isReadyForUnlock() + ", isNearOnly: " + statusFrame.isNear());
                    isCandidate = true;
                    isDeviceNearOnly = statusFrame.isNear();
                }
            }
            // A near-only device farther than the threshold is skipped. Example: V2 threshold 60
            // and path loss 65 means it is ignored, while 58 is added.
            if (!isLegacyDeviceUuid && isDeviceNearOnly && pathLoss > this.nearOnlyPathLoss) {
                logger.debug("Near only device detected, ignoring device with path loss " + pathLoss + " dBm");
            } else {
                shouldAdd = isCandidate;
            }
            if (shouldAdd && this.scanning.get()) {
                DeviceInfo deviceInfo = new DeviceInfo(device, pathLoss, statusFrame);
                // Candidates that are not ready for unlock are never listed, so the ticker can
                // only choose ready devices.
                if (this.scanning.get() && deviceInfo.isReadyForUnlock()) {
                    this.deviceList.updateDevice(deviceInfo);
                    this.deviceList.notifyDataSetChanged();
                    // A path loss under 45 dB ends the wait: the ticker runs at once on this
                    // thread and finishes with the nearest listed device.
                    if (pathLoss < this.strongPathLoss) {
                        logger.debug("\u04ff Found a device with a strong path loss (" + pathLoss + " dBm), connect directly");
                        this.ticker.run();
                    }
                }
            }
        }
    }

    /**
     * Resets tick state, posts the first tick 500 ms out on the main looper, and then sets
     * scanning and starts the radio. Each call makes a new Handler, and a float maxTicks lets a
     * timeout that is not a multiple of 500 round up in effect.
     */
    public final void startScan(int timeout, BluetoothReaderManager.ReaderCallback callback) {
        this.logger.debug("Starting a " + timeout + " ms scanning with a threshold of " + this.nearOnlyPathLoss + " dBm");
        this.callback = callback;
        DeviceListAdapter deviceListAdapter = this.deviceList;
        if (deviceListAdapter != null) {
            deviceListAdapter.clearDevices();
        }
        this.tickCount = 0;
        this.maxTicks = timeout / this.tickIntervalMs;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this.ticker, (long) this.tickIntervalMs);
        this.handler = handler;
        this.scanning.set(true);
        startScanHardware();
    }

    public final void stop() {
        stopScanning();
    }

    /**
     * For subclasses to call when the radio scan fails. It stops everything first and then reports
     * onError with code 416 if a callback was set.
     */
    protected void onScanFailure() {
        stopScanning();
        this.logger.debug("Finished Scanning and calling failure");
        BluetoothReaderManager.ReaderCallback readerCallback = this.callback;
        if (readerCallback != null) {
            readerCallback.onError(new BleException(416));
        }
    }

    public abstract void startScanHardware();

    public abstract void stopScanHardware();

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
