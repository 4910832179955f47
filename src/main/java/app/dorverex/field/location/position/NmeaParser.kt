package app.dorverex.field.location.position

object NmeaParser {
    /**
     * Parses a $xxGGA sentence: quality = f[6], latitude = f[2]+f[3], longitude = f[4]+f[5],
     * satellites = f[7], HDOP = f[8], altitude = f[9].
     */
    fun parseGga(line: String): GgaSentence? {
        val fields = validFields(line, "GGA") ?: return null
        // Index 9 (altitude) must exist, even if empty.
        if (fields.size < 10) {
            return null
        }

        // Only the quality code is mandatory; the other fields become null when empty or
        // malformed.
        val qualityCode = fields[6].toIntOrNull() ?: return null
        return GgaSentence(
            utcTime = fields[1],
            qualityCode = qualityCode,
            latitude = parseCoordinate(fields[2], fields[3], degreeDigits = 2),
            longitude = parseCoordinate(fields[4], fields[5], degreeDigits = 3),
            satellitesUsed = fields[7].toIntOrNull(),
            hdop = fields[8].toFloatOrNull(),
            altitudeM = fields[9].toDoubleOrNull(),
            raw = line.trim(),
        )
    }

    /**
     * Parses a $xxGST sentence, reading the error values in metres from f[6], f[7] and f[8].
     */
    fun parseGst(line: String): GstSentence? {
        val fields = validFields(line, "GST") ?: return null
        if (fields.size < 9) {
            return null
        }

        return GstSentence(
            utcTime = fields[1],
            latSigmaM = fields[6].toFloatOrNull(),
            lonSigmaM = fields[7].toFloatOrNull(),
            altSigmaM = fields[8].toFloatOrNull(),
        )
    }

    fun qualityFromGga(code: Int): FixQuality = when (code) {
        4 -> FixQuality.RTK_FIXED
        5 -> FixQuality.RTK_FLOAT
        2, 9 -> FixQuality.SBAS_CORRECTED
        // Any unlisted code, including 0, maps to NO_FIX.
        1, 3 -> FixQuality.STANDALONE
        else -> FixQuality.NO_FIX
    }

    /** Rough accuracy estimate: HDOP times a typical error in metres for the fix quality. */
    fun estimateAccuracyFromHdop(hdop: Float?, quality: FixQuality): Float? {
        if (hdop == null || hdop <= 0f) return null
        val factorMeters = when (quality) {
            FixQuality.RTK_FIXED -> 0.02f
            FixQuality.RTK_FLOAT -> 0.30f
            FixQuality.SBAS_CORRECTED -> 1.50f
            FixQuality.STANDALONE -> 4.00f
            FixQuality.NO_FIX -> return null
        }
        // For example, HDOP 1.2 with STANDALONE gives 4.8 m.
        return hdop * factorMeters
    }

    /**
     * Checks the "$" prefix, the sentence type and the XOR checksum after "*",
     * and returns the comma-separated fields of the body, or null if invalid.
     */
    private fun validFields(line: String, expectedType: String): List<String>? {
        val trimmed = line.trim()
        // A valid sentence has at least "$", a five-character address and "*hh", so anything
        // shorter is rejected early.
        if (trimmed.length < 10 || trimmed[0] != '$') {
            return null
        }

        val star = trimmed.lastIndexOf('*')
        // The checksum must be exactly two hex digits that end the line.
        if (star < 0 || star + 3 != trimmed.length) {
            return null
        }

        val body = trimmed.substring(1, star)
        if (body.length < 5) {
            return null
        }

        // The body opens with a two-character talker ID, so characters 2 to 4 hold the sentence
        // type, e.g. "GPGGA" gives "GGA".
        val sentenceType = body.substring(2, 5)
        if (sentenceType != expectedType) {
            return null
        }

        val expected = trimmed.substring(star + 1)
            .toIntOrNull(16) ?: return null

        var calculated = 0
        // XOR covers every character between "$" and "*", excluding both.
        body.forEach { calculated = calculated xor it.code }
        if (calculated != expected) {
            return null
        }

        return body.split(',')
    }

    /** Converts NMEA degrees+minutes (e.g. "4807.038" / "01131.000") and hemisphere to signed decimal degrees. Invalid → null. */
    private fun parseCoordinate(value: String, hemisphere: String, degreeDigits: Int): Double? {
        if (value.length <= degreeDigits) {
            return null
        }

        val degrees = value.substring(0, degreeDigits)
            .toIntOrNull() ?: return null
        val minutes = value.substring(degreeDigits).toDoubleOrNull() ?: return null
        if (minutes >= 60.0) {
            return null
        }
        // "4807.038" gives 48 + 7.038 / 60 = 48.1173; "01131.000" with "W" gives -11.5167.
        val decimal = degrees + minutes / 60.0
        return when (hemisphere) {
            "N", "E" -> decimal
            "S", "W" -> -decimal
            else -> null
        }
    }
}
