/*
 * Starts and stops Bluetooth LE scans for a reader device. connect builds a BleScanner from the
 * system BluetoothManager and a fresh permission checker, starts it with the caller's timeout and
 * callback, and keeps it as the one active scanner that disconnect stops.
 */
package justin.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import model.TechnologyVersion
import errors.BleException

open class BluetoothReaderManager constructor(open val context: Context) {
    private var activeReader: DeviceScanner? = null

    interface ReaderCallback {
        fun onSuccess(deviceInfo: DeviceInfo?)
        fun onError(e: BleException)
    }

    open fun createReaderHelper(): BluetoothPermissionChecker {
        return BluetoothPermissionChecker(context)
    }

    fun disconnect() {
        activeReader?.stop()
    }

    /**
     * Each call stops the earlier scan, builds a new scanner and replaces activeReader.
     */
    fun connect(technologyVersion: TechnologyVersion, timeoutMillis: Int, callback: ReaderCallback) {
        activeReader?.stop()
        // The cast is nullable, so when the service is absent, null is passed on to BleScanner.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val scanner: DeviceScanner = BleScanner(
            context, technologyVersion, manager, createReaderHelper()
        )

        scanner.startScan(timeoutMillis, callback)

        activeReader = scanner
    }
}
