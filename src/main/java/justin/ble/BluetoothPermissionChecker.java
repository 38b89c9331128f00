package justin.ble;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import errors.BleException;

/**
 * Checks Bluetooth-related permissions
 */
public class BluetoothPermissionChecker {

    private final Context context;

    /**
     * Constructor.
     *
     * @param context required context
     */
    public BluetoothPermissionChecker(final Context context) {
        this.context = context;
    }

    /**
     * Returns null when location is not needed or is granted. Otherwise the code tells fine
     * location (Q and later) apart from coarse location (before Q).
     */
    private BleException checkLocationPermission() {
        // On Marshmallow and higher, we need location permissions to scan
        if (!needsLocationPermission()) {
            return null;
        }
        // Set required permissions depending on SDK version
        final String permission =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? Manifest.permission.ACCESS_FINE_LOCATION
                        : Manifest.permission.ACCESS_COARSE_LOCATION;

        // checkCallingOrSelfPermission passes if either the calling process or this app holds the
        // permission.
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // If the app is targeting Q or higher and doesn't have fine location permission
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new BleException(504)
                    : new BleException(501);
        }
        return null;
    }

    /**
     * Checks required permissions.
     *
     * @return a BleException if a Bluetooth permission is missing, null otherwise.
     */
    public BleException checkBluetoothPermissions() {
        // From S the scan and connect permissions replace BLUETOOTH and BLUETOOTH_ADMIN. Scan is
        // checked first, so when both are missing only its code comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                return new BleException(506);
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return new BleException(507);
            }
        } else {
            final int btPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
            final int btAdminPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
            // Before S both legacy permissions are required, and one code covers either being
            // missing.
            if (btPermission != PackageManager.PERMISSION_GRANTED
                    || btAdminPermission != PackageManager.PERMISSION_GRANTED) {
                return new BleException(404);
            }
        }
        // All permission ok
        return null;
    }

    /**
     * Checks if location services are required for Bluetooth i.e. if the app is targeting Android M,
     * using a high enough version of Android to need location permissions (M or greater),
     * and the SDK is lower than 31.
     *
     * @return True if the app needs location services, false otherwise.
     */
    public boolean needsLocationPermission() {
        // Location is only demanded below S; from S on BLUETOOTH_SCAN is checked instead.
        return isBluetoothReady() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    /**
     * Checks if the app targets Marshmallow and runs on Marshmallow or later.
     */
    public boolean isBluetoothReady() {

        return LocationHelper.targetsMarshmallow(context) &&
                LocationHelper.isMarshmallowOrLater();
    }

    /**
     * Checks the location permission first and then the Bluetooth permissions.
     *
     * @return BleException if a permission is denied, null otherwise.
     */
    public BleException checkPermissions() {
        // If the app does not target Marshmallow or runs below it, nothing is checked and null is
        // returned. Location goes first, so a missing location permission hides any missing
        // Bluetooth permission.
        if (isBluetoothReady()) {
            final BleException locationAccess = checkLocationPermission();

            return locationAccess == null ?
                    checkBluetoothPermissions() : locationAccess;
        }

        return null;
    }
}
