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

/**
 * Format a horizontal accuracy for display:
 *
 * - below 0.1 m: centimetres with one decimal, e.g. `±4.5 cm`
 * - below 10 m: metres with two decimals, e.g. `±2.30 m`
 * - otherwise: metres with one decimal, e.g. `±12.0 m`
 */
fun formatAccuracy(metres: Float): String = when {
    // Values below 0.1 m are shown in centimetres, so 0.045 m prints ±4.5 cm. Negative input also
    // lands here.
    metres < 0.1f -> "±${"%.1f".format(metres * 100)} cm"
    // Exactly 0.1 prints ±0.10 m. Exactly 10 falls through to one decimal.
    metres < 10f -> "±${"%.2f".format(metres)} m"
    else -> "±${"%.1f".format(metres)} m"
}

/**
 * The display label for a stored [FixQuality] name.
 *
 * Null stays null; an unrecognised name also maps to null rather than throwing.
 */
fun fixQualityLabel(stored: String?): String? = stored?.let {
    runCatching { FixQuality.valueOf(it).label }.getOrNull()
}
