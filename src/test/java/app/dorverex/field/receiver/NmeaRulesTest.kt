/*
 * Plain JVM tests for the NMEA parser, the assembler that pairs GGA with GST by time or age, and
 * the accuracy bands used by the collect screen's chip. Every sentence is built with nmea(), so it
 * carries a correct checksum unless a test alters it.
 */
package app.dorverex.field.receiver

import app.dorverex.field.location.position.AccuracyBasis
import app.dorverex.field.location.position.FixQuality
import app.dorverex.field.location.position.NmeaFixAssembler
import app.dorverex.field.location.position.NmeaParser
import app.dorverex.field.ui.screens.collect.accuracyReadiness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under job 10: NMEA parsing, GST pairing and the accuracy bands of the chip. */
class NmeaRulesTest {
    /**
     * A GGA body without the dollar sign and checksum: quality 4, 12 satellites, HDOP 0.9,
     * altitude 545.4 m, longitude west.
     */
    private val gga = "GNGGA,092750.00,4807.038,N,01131.000,W,4,12,0.9,545.4,M,46.9,M,,"

    @Test fun parserChecksSentencesAndReadsCoordinates() {
        val parsed = NmeaParser.parseGga(nmea(gga))!!
        // 4807.038 N is 48 + 7.038/60 = 48.1173, and 01131.000 W is −(11 + 31/60) = −11.516667.
        assertEquals(48.1173, parsed.latitude!!, 1e-4)
        assertEquals(-11.516667, parsed.longitude!!, 1e-6)
        assertEquals(4, parsed.qualityCode)
        assertEquals(12, parsed.satellitesUsed)
        assertEquals(0.9f, parsed.hdop)
        assertEquals(545.4, parsed.altitudeM!!, 1e-9)
        // The checksum (6F) is hex in either case; a wrong, missing or misplaced one rejects the sentence.
        assertNotNull(NmeaParser.parseGga(nmea(gga).let { it.dropLast(2) + it.takeLast(2).lowercase() }))
        // Replacing the last hex digit with 0 makes the checksum wrong. The next two lines drop
        // the checksum or put a character after it.
        assertNull(NmeaParser.parseGga(nmea(gga).dropLast(1) + "0"))
        assertNull(NmeaParser.parseGga("\$$gga"))
        assertNull(NmeaParser.parseGga(nmea(gga) + "X"))
        // Another sentence type, or too few fields, is not a GGA.
        assertNull(NmeaParser.parseGga(nmea(gga.replace("GNGGA", "GNRMC"))))
        // Nine fields are too few for a GGA, even with a valid checksum.
        assertNull(NmeaParser.parseGga(nmea("GPGGA,092750.00,4807.038,N,01131.000,E,4,12,0.9")))
        assertNull(NmeaParser.parseGst(nmea(gga)))
        // South and east signs; minutes of 60 or more, or empty fields, leave the coordinate unknown.
        val south = NmeaParser.parseGga(nmea("GNGGA,1,0030.000,S,00015.000,E,1,5,1.0,,M,,M,,"))!!
        assertEquals(-0.5, south.latitude!!, 1e-9)
        assertEquals(0.25, south.longitude!!, 1e-9)
        assertNull(south.altitudeM)
        // 60 minutes is out of range, so the latitude is null, and the empty longitude fields give
        // null as well.
        val odd = NmeaParser.parseGga(nmea("GPGGA,1,4860.000,N,,,1,5,1.0,1.0,M,,M,,"))!!
        assertNull(odd.latitude)
        assertNull(odd.longitude)
        val gst = NmeaParser.parseGst(nmea("GPGST,1,0.5,0.1,0.1,0,0.03,0.04,0.1"))!!
        // The horizontal sigma combines the latitude and longitude sigmas: √(0.03² + 0.04²) = 0.05
        // m.
        assertEquals(0.05f, gst.horizontalSigmaM!!, 1e-6f)
    }

    @Test fun qualityCodesAndHdopEstimate() {
        assertEquals(
            listOf("NO_FIX", "STANDALONE", "SBAS_CORRECTED", "STANDALONE", "RTK_FIXED", "RTK_FLOAT", "NO_FIX", "NO_FIX", "NO_FIX", "SBAS_CORRECTED"),
            (0..9).map { NmeaParser.qualityFromGga(it).name },
        )
        // The expected values imply 4 m per HDOP unit when standalone (1.2 × 4 = 4.8) and 0.02 m
        // per unit for RTK fixed (0.8 × 0.02 = 0.016).
        assertEquals(4.8f, NmeaParser.estimateAccuracyFromHdop(1.2f, FixQuality.STANDALONE)!!, 1e-5f)
        assertEquals(0.016f, NmeaParser.estimateAccuracyFromHdop(0.8f, FixQuality.RTK_FIXED)!!, 1e-6f)
        assertNull(NmeaParser.estimateAccuracyFromHdop(1.2f, FixQuality.NO_FIX))
        assertNull(NmeaParser.estimateAccuracyFromHdop(0f, FixQuality.STANDALONE))
        assertNull(NmeaParser.estimateAccuracyFromHdop(null, FixQuality.STANDALONE))
    }

    @Test fun assemblerPairsGstByTimeOrAge() {
        var now = 1_000L
        val assembler = NmeaFixAssembler(clock = { now })
        fun ggaAt(utc: String, lat: String = "4730.000,N") = nmea("GPGGA,$utc,$lat,00800.000,E,4,12,0.8,500.0,M,,M,,")
        // A lone GST yields no fix, and non-NMEA text is ignored, but the GST is kept for the next
        // GGA.
        assertNull(assembler.accept(nmea("GPGST,100000.00,0.5,0.1,0.1,0,0.03,0.04,0.1")))
        assertNull(assembler.accept("not nmea"))

        // A GST that is 2000 ms old is still within the age limit, so its 0.05 m applies even
        // though the UTC times differ.
        now = 3_000 // 2 s old, another epoch: still recent enough
        val recent = assembler.accept(ggaAt("100001.00"))!!
        assertEquals(0.05f, recent.horizontalAccuracyM!!, 1e-6f)
        assertEquals(AccuracyBasis.RECEIVER_GST, recent.accuracyBasis)
        assertEquals(FixQuality.RTK_FIXED, recent.fixQuality)
        assertEquals(47.5, recent.latitude, 1e-9)
        assertEquals(3_000L, recent.receivedAtElapsedMs)

        // At 2001 ms the GST is past the limit and the epoch differs, so the accuracy falls back
        // to the HDOP estimate of 0.016 m.
        now = 3_001 // too old and another epoch: the HDOP estimate
        val stale = assembler.accept(ggaAt("100002.00"))!!
        assertEquals(0.016f, stale.horizontalAccuracyM!!, 1e-6f)
        assertEquals(AccuracyBasis.HDOP_ESTIMATE, stale.accuracyBasis)

        // A matching UTC time pairs the GST regardless of its age.
        now = 60_000 // old but of the same epoch
        assertEquals(AccuracyBasis.RECEIVER_GST, assembler.accept(ggaAt("100000.00"))!!.accuracyBasis)

        // No coordinates: no fix, and no accuracy even with a matching GST.
        val none = assembler.accept(ggaAt("100000.00", lat = ","))!!
        assertEquals(FixQuality.NO_FIX, none.fixQuality)
        assertNull(none.horizontalAccuracyM)
        assertNull(none.accuracyBasis)
    }

    @Test fun readinessBandsDifferForPhoneAndReceiver() {
        val bands = { external: Boolean, metres: List<Float?> -> metres.map { accuracyReadiness(it, external).name } }
        // On the phone, up to 5 m is READY and up to 15 m is FAIR. With a receiver, up to 0.05 m
        // is READY and up to 0.5 m is FAIR. Anything above those is POOR, and null is UNKNOWN.
        assertEquals(listOf("READY", "FAIR", "FAIR", "POOR", "UNKNOWN"), bands(false, listOf(5f, 5.1f, 15f, 15.1f, null)))
        assertEquals(listOf("READY", "FAIR", "FAIR", "POOR", "UNKNOWN"), bands(true, listOf(0.05f, 0.06f, 0.5f, 0.51f, null)))
    }
}
