package app.dorverex.field.location

/**
 * Outcome of [LocationHelper.getCurrentLocation]. Sealed, so a when over results must handle all
 * three cases.
 */
sealed class LocationResult {
    /** Averaged device fix; [altitude] and [accuracy] are null when no sample reported them. */
    data class Success(
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?,
        val accuracy: Float?,
        val sampleCount: Int,
    ) : LocationResult()

    data object PermissionDenied : LocationResult()
    data class Error(val message: String) : LocationResult()
}
