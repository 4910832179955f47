package app.dorverex.field.location.position

/**
 * One position fix, independent of the kind of source that produced it. Nullable fields stay null
 * when the source did not report them.
 */
data class Fix(
    val latitude: Double,
    val longitude: Double,
    /** Height in metres. Null if unreported. */
    val altitude: Double?,
    /** ± metres, if the source reports it. */
    val horizontalAccuracyM: Float?,
    /** What [horizontalAccuracyM] means (see [AccuracyBasis]). */
    val accuracyBasis: AccuracyBasis?,
    val fixQuality: FixQuality,
    val satellitesUsed: Int?,
    val hdop: Float?,
    val source: PositionSourceKind,
    val receivedAtElapsedMs: Long,
) {
    /** True when there is a usable position at all. */
    val hasPosition: Boolean get() = fixQuality != FixQuality.NO_FIX
}
