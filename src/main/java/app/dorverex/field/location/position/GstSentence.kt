package app.dorverex.field.location.position

/**
 * One `GST` pseudorange-noise statistics sentence, carrying receiver-computed position
 * uncertainty in metres.
 */
data class GstSentence(
    val utcTime: String,
    /** Standard deviation of the latitude error, metres. */
    val latSigmaM: Float?,
    /** Standard deviation of the longitude error, metres. */
    val lonSigmaM: Float?,
    /** Standard deviation of the altitude error, metres. */
    val altSigmaM: Float?,
) {
    /**
     * Horizontal accuracy as a single radius in metres: √(σlat² + σlon²). Null unless both
     * horizontal deviations are present.
     */
    val horizontalSigmaM: Float?
        get() = if (latSigmaM != null && lonSigmaM != null) {
            // For example, σlat 0.03 m and σlon 0.04 m give 0.05 m, larger than either alone.
            kotlin.math.sqrt(latSigmaM * latSigmaM + lonSigmaM * lonSigmaM)
        } else null
}
