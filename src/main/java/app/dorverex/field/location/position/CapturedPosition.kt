/*
 * Holds one captured fix: coordinates, optional altitude and accuracy with its basis, fix quality,
 * source, optional correction reference, satellites and HDOP, plus the sample count.
 */
package app.dorverex.field.location.position

data class CapturedPosition(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val accuracyM: Float?,
    val accuracyBasis: AccuracyBasis?,
    val fixQuality: FixQuality,
    val positionSource: PositionSourceKind,
    val correctionRef: String?,
    val satellitesUsed: Int?,
    val hdop: Float?,
    val sampleCount: Int,
)
