package app.dorverex.field.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The phone's own standalone fix from [LocationManager.GPS_PROVIDER], averaged over up to
 * [SAMPLES] fixes. The first fix must arrive within [FIRST_FIX_TIMEOUT_MS]; after it, further
 * fixes are taken for at most [SAMPLE_WINDOW_MS], so fewer than [SAMPLES] can be averaged.
 */
class LocationHelper(private val context: Context) {

    suspend fun getCurrentLocation(): LocationResult {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return LocationResult.PermissionDenied
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return LocationResult.Error("Location service is not available")

        val fixes = Channel<Location>(Channel.UNLIMITED)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                fixes.trySend(location)
            }

            @Deprecated("Required override before API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL_MS,
                0f, // no minimum distance
                listener,
                Looper.getMainLooper(),
            )
        } catch (_: SecurityException) {
            return LocationResult.PermissionDenied
        } catch (_: IllegalArgumentException) {
            // The device has no GPS provider.
            return LocationResult.Error("GPS is not available on this device")
        }

        val samples = mutableListOf<Location>()
        try {
            withTimeoutOrNull(FIRST_FIX_TIMEOUT_MS) { samples.add(fixes.receive()) }
            if (samples.isNotEmpty()) {
                withTimeoutOrNull(SAMPLE_WINDOW_MS) {
                    while (samples.size < SAMPLES) samples.add(fixes.receive())
                }
            }
        } finally {
            locationManager.removeUpdates(listener)
        }
        if (samples.isEmpty()) {
            return LocationResult.Error("No GPS fix within ${FIRST_FIX_TIMEOUT_MS / 1000} s")
        }

        val accuracies = samples.filter { it.hasAccuracy() }.map { it.accuracy }.sorted()
        val altitudes = samples.filter { it.hasAltitude() }.map { it.altitude }
        return LocationResult.Success(
            latitude = samples.map { it.latitude }.average(),
            longitude = samples.map { it.longitude }.average(),
            altitude = if (altitudes.isEmpty()) null else altitudes.average(),
            // Upper median, as PositionManager.average takes for receiver samples.
            accuracy = accuracies.getOrNull(accuracies.size / 2),
            sampleCount = samples.size,
        )
    }

    private companion object {
        const val SAMPLES = 5
        const val UPDATE_INTERVAL_MS = 1000L
        const val FIRST_FIX_TIMEOUT_MS = 30_000L
        const val SAMPLE_WINDOW_MS = 6_000L
    }
}
