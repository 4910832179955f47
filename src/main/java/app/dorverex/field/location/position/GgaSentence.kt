package app.dorverex.field.location.position

/**
 * One NMEA `GGA` sentence: fix quality, position, satellite count, HDOP and altitude.
 */
data class GgaSentence(
    val utcTime: String,
    /** NMEA fix quality indicator. */
    val qualityCode: Int,
    val latitude: Double?,
    val longitude: Double?,
    val satellitesUsed: Int?,
    val hdop: Float?,
    /** Altitude in metres. */
    val altitudeM: Double?,
    /** Verbatim sentence. */
    val raw: String,
)
