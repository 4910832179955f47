package app.dorverex.field.location.position

/**
 * Turns the raw NMEA sentence stream from an external receiver into [Fix]
 * values: GGA carries position/quality/HDOP, GST carries the receiver's own
 * accuracy estimate (see [accept]), with the heuristic HDOP estimate as a
 * fallback.
 *
 * - A GGA without coordinates maps to [FixQuality.NO_FIX], which carries no
 *   accuracy estimate.
 * - Without a usable GST, HDOP only ever yields a heuristic estimate recorded
 *   as [AccuracyBasis.HDOP_ESTIMATE], never [AccuracyBasis.RECEIVER_GST].
 * - A GST is paired with a GGA when both carry the same UTC time, or when the
 *   GST was received no longer than [gstMaxAgeMs] ago.
 */
class NmeaFixAssembler(
    private val gstMaxAgeMs: Long = 2_000L,
    private val clock: () -> Long,
) {
    /**
     * Kept across GGAs and never cleared, so one GST can serve several GGAs while it matches or
     * stays recent.
     */
    private var lastGst: GstSentence? = null
    private var lastGstAt: Long = 0L

    /**
     * The most recently parsed GGA — exposed so downstream consumers get the
     * raw satellite count and HDOP verbatim.
     */
    var lastGga: GgaSentence? = null
        private set

    /**
     * Feed one NMEA sentence. Returns a [Fix] on every parsed GGA, null
     * otherwise (other sentence types, empty lines, GST — which only updates
     * internal state).
     */
    fun accept(line: String): Fix? {
        // GST is tried first; it only updates state and never yields a Fix.
        NmeaParser.parseGst(line)?.let { gst ->
            lastGst = gst
            lastGstAt = clock()
            return null
        }
        val gga = NmeaParser.parseGga(line) ?: return null
        lastGga = gga
        val now = clock()

        val quality = if (gga.latitude == null || gga.longitude == null) {
            FixQuality.NO_FIX
        } else {
            NmeaParser.qualityFromGga(gga.qualityCode)
        }

        // Use the last GST if it matches this GGA's UTC time or is still recent.
        val gst = lastGst?.takeIf { it.utcTime == gga.utcTime || now - lastGstAt <= gstMaxAgeMs }
        // Example with the default 2_000 ms: a GST at 1_000 ms and a GGA at 2_500 ms give an age
        // of 1_500 ms, so it is used. At 3_100 ms with a different UTC time it is ignored.
        val gstSigma = gst?.horizontalSigmaM

        // Order matters: NO_FIX suppresses even a fresh GST, and GST beats HDOP. Accuracy and
        // basis are always both set or both null.
        val (accuracyMeters, accuracyBasis) = when {
            quality == FixQuality.NO_FIX -> null to null
            gstSigma != null -> gstSigma to AccuracyBasis.RECEIVER_GST
            else -> NmeaParser.estimateAccuracyFromHdop(gga.hdop, quality)
                ?.let { it to AccuracyBasis.HDOP_ESTIMATE }
                ?: (null to null)
        }

        // Coordinates read 0.0 only when quality is NO_FIX, so check quality before using the
        // position.
        return Fix(
            latitude = gga.latitude ?: 0.0,
            longitude = gga.longitude ?: 0.0,
            altitude = gga.altitudeM,
            horizontalAccuracyM = accuracyMeters,
            accuracyBasis = accuracyBasis,
            fixQuality = quality,
            satellitesUsed = gga.satellitesUsed,
            hdop = gga.hdop,
            source = PositionSourceKind.EXTERNAL_NMEA,
            receivedAtElapsedMs = now,
        )
    }
}
