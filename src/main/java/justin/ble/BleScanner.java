/*
 * Runs a Bluetooth Low Energy scan through the Android BluetoothLeScanner and passes every result
 * that carries raw advertising bytes to DeviceScanner.onDeviceFound, together with its RSSI and
 * device. startScanHardware and stopScanHardware both hand over the one scanCallback instance,
 * because the platform identifies a running scan by its callback object. Scan failures are logged
 * and reported through onScanFailure.
 */
package justin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import model.TechnologyVersion;

import logging.Logger;
import logging.LoggerFactory;

/**
 * A concrete implementation of a scanner using the native Bluetooth Low Energy API.<br/>
 * Triggered after VERSION_CODES.LOLLIPOP
 *
 * @see BluetoothAdapter#getBluetoothLeScanner
 */
public class BleScanner extends DeviceScanner {
    private final Logger logger = LoggerFactory.getLogger(BleScanner.class);

    /**
     * Created once per scanner so that stopScan receives the same object that startScan
     * registered.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        private final void handleScanResult(ScanResult scanResult) {
            int rssi = scanResult.getRssi();
            BluetoothDevice bluetoothDevice = scanResult.getDevice();
            ScanRecord scanRecord = scanResult.getScanRecord();

            // Results without a scan record, or without its raw bytes, are dropped silently, so
            // onDeviceFound always gets a non-null byte array.
            if (scanRecord != null && scanRecord.getBytes() != null) {
                DeviceScanner scanner = BleScanner.this;
                Intrinsics.checkNotNullExpressionValue(bluetoothDevice, "device");
                byte[] bytes = scanRecord.getBytes();
                Intrinsics.checkNotNullExpressionValue(bytes, "scanRecord.bytes");
                scanner.onDeviceFound(rssi, bluetoothDevice, bytes);
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Intrinsics.checkNotNullParameter(results, "results");
            // Each batched result goes through the same path as a single result, in list order.
            Iterator<ScanResult> iterator = results.iterator();

            while (iterator.hasNext()) {
                ScanResult result = iterator.next();
                this.handleScanResult(result);
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logs the code; recovery is left to onScanFailure in DeviceScanner.
            super.onScanFailed(errorCode);
            BleScanner.loggerOf(BleScanner.this).debug("Scan failed with error code: " + errorCode);
            BleScanner.this.onScanFailure();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Intrinsics.checkNotNullParameter(result, "result");
            super.onScanResult(callbackType, result);
            this.handleScanResult(result);
        }
    };

    /**
     * Lets the anonymous callback reach the scanner's private logger.
     */
    public static final Logger loggerOf(BleScanner scanner) {
        return scanner.logger;
    }

    @Override
    public void startScanHardware() {
        // Without an adapter the scanner stays null; the platform also returns a null scanner
        // while Bluetooth is off.
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        BluetoothLeScanner scanner;
        if (adapter != null) {
            scanner = adapter.getBluetoothLeScanner();
        } else {
            scanner = null;
        }

        // The empty filter list means every advertiser is
        // reported and filtering is left to onDeviceFound.
        ScanSettings settings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        List<ScanFilter> filters = new ArrayList<>();
        this.logger.info("Starting post Lollipop scanning...");
        // A null scanner means the start is skipped after the info log, with no failure reported.
        if (scanner != null) {
            scanner.startScan(filters, settings, this.getScanCallback());
        }

    }

    /**
     * Stops only when both the adapter and the scanner exist; when Bluetooth is already off,
     * nothing is stopped.
     */
    @Override
    public void stopScanHardware() {
        this.logger.info("====== STOPPING Bluetooth Low Energy SCANNING ======");
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(this.getScanCallback());
            }
        }

    }

    public ScanCallback getScanCallback() {
        return this.scanCallback;
    }

    /**
     * The superclass constructor receives the arguments before these null checks run.
     */
    public BleScanner(Context context, TechnologyVersion technologyVersion, BluetoothManager bluetoothManager, BluetoothPermissionChecker blePermissionUtils) {
        super(context, technologyVersion, bluetoothManager, blePermissionUtils);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(technologyVersion, "technologyVersion");
        Intrinsics.checkNotNullParameter(bluetoothManager, "bluetoothManager");
        Intrinsics.checkNotNullParameter(blePermissionUtils, "blePermissionUtils");
    }
}
