/*
 * Answers SDK-level questions and reports whether the GPS location provider is switched on; on API
 * levels below M it reports GPS as enabled without asking the system.
 */
package justin.ble

import android.content.Context
import android.location.LocationManager
import android.os.Build

object LocationHelper {

    @JvmStatic
    fun targetsMarshmallow(context: Context): Boolean {
        return context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M
    }

    @JvmStatic
    fun isMarshmallowOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun isGpsEnabled(context: Context): Boolean {
        if (isMarshmallowOrLater()) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var gpsEnabled = false
            // Any exception from the provider query is swallowed, so a failed check reads as
            // disabled.
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ignore: Exception) {
            }

            return gpsEnabled
        } else {
            return true
        }
    }
}
