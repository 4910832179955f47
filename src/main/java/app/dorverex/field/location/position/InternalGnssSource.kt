package app.dorverex.field.location.position

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Position source backed by the phone/tablet's own GNSS receiver
 * ([LocationManager]).
 *
 * Needs runtime `ACCESS_FINE_LOCATION`: [hasPermission] checks it, and
 * [observePosition] re-checks and closes immediately without a permission,
 * so callers should call [hasPermission] first and ask the user.
 *
 * This is a **standalone** source: fixes are reported as either
 * [FixQuality.STANDALONE] or [FixQuality.SBAS_CORRECTED], never as a
 * survey-grade quality.
 *
 * Satellite count and SBAS use are taken from a [GnssStatus.Callback]
 * registered via [LocationManager.registerGnssStatusCallback]. Both the
 * callback and the location listener run on the main [Looper].
 */
class InternalGnssSource(private val context: Context) : PositionSource {

    override val kind: PositionSourceKind = PositionSourceKind.INTERNAL_GNSS

    /** True if `ACCESS_FINE_LOCATION` has already been granted. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    override fun observePosition(): Flow<Fix> = callbackFlow {
        val locationManager: LocationManager? =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Without a manager or the permission, the flow completes with no fixes and no error.
        if (locationManager == null || !hasPermission()) {
            close()
            return@callbackFlow
        }
        if (LocationManager.GPS_PROVIDER !in locationManager.allProviders) {
            close()
            return@callbackFlow
        }

        // Written by the status callback and read by the location listener. Both are delivered on
        // the main looper, so these are never accessed concurrently.
        var lastSatellitesUsed: Int? = null
        var lastSbasUsed: Boolean = false
        // Starts at 0, and elapsed realtime counts from boot, so fixes normally arrive as
        // standalone with no satellite count until the first status update.
        var lastStatusElapsedMs: Long = 0L

        val gnssStatusCallback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                var used = 0
                var sbas = false
                for (i in 0 until status.satelliteCount) {
                    // Only satellites used in the fix count, so a visible but unused SBAS
                    // satellite never marks the fix SBAS_CORRECTED.
                    if (status.usedInFix(i)) {
                        used++
                        if (status.getConstellationType(i) == GnssStatus.CONSTELLATION_SBAS) {
                            sbas = true
                        }
                    }
                }
                lastSatellitesUsed = used
                lastSbasUsed = sbas
                lastStatusElapsedMs = SystemClock.elapsedRealtime()
            }

            // The timestamp is kept, so a fix within STATUS_MAX_AGE_MS after stopping still counts
            // as fresh but gets a null satellite count and STANDALONE.
            override fun onStopped() {
                lastSatellitesUsed = null
                lastSbasUsed = false
            }
        }

        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // The satellite count and SBAS flag are only attached when the
                // last status update is recent enough; otherwise the fix is
                // reported as standalone with no satellite count.
                val nowElapsedMs = SystemClock.elapsedRealtime()
                // Example: a status at 10_000 ms and a fix at 12_500 ms give an age of 2_500 ≤
                // 3_000, so it is fresh; a fix at 13_001 ms is not.
                val statusIsFresh = nowElapsedMs - lastStatusElapsedMs <= STATUS_MAX_AGE_MS
                // trySend never suspends the main thread; a fix that cannot be delivered is
                // dropped.
                trySend(
                    Fix(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        altitude = if (location.hasAltitude()) location.altitude else null,
                        horizontalAccuracyM = if (location.hasAccuracy()) location.accuracy else null,
                        accuracyBasis = if (location.hasAccuracy()) AccuracyBasis.ANDROID_68 else null,
                        fixQuality = if (statusIsFresh && lastSbasUsed) {
                            FixQuality.SBAS_CORRECTED
                        } else {
                            FixQuality.STANDALONE
                        },
                        satellitesUsed = if (statusIsFresh) lastSatellitesUsed else null,
                        hdop = null,
                        source = PositionSourceKind.INTERNAL_GNSS,
                        receivedAtElapsedMs = nowElapsedMs,
                    ),
                )
            }

            // Required override on older API levels; nothing to do here.
            @Suppress("EmptyFunctionBlock")
            @Deprecated("Required override before API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            // Provider availability changes are not tracked.
            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }

        val mainLooper = Looper.getMainLooper()
        // The status callback takes a Handler and the listener a Looper. Both target the main
        // looper, so they share one thread.
        val handler = Handler(mainLooper)

        try {
            locationManager.registerGnssStatusCallback(gnssStatusCallback, handler)
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL_MS,
                0f, // no minimum distance
                locationListener,
                mainLooper,
            )
        } catch (_: SecurityException) {
            // The permission can be revoked between the check above and this call.
            close()
            return@callbackFlow
        }

        // Runs when the collector cancels or the flow closes. It unregisters both so neither
        // callback outlives the collection.
        awaitClose {
            locationManager.removeUpdates(locationListener)
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback)
        }
    }

    private companion object {
        /** Requested interval between location updates. */
        const val UPDATE_INTERVAL_MS = 1000L

        /**
         * How long a satellite-count/SBAS status reading is trusted to accompany
         * a later fix before it is treated as absent rather than carried forward.
         */
        const val STATUS_MAX_AGE_MS = 3000L
    }
}
