/*
 * Plain JVM unit tests of pure rules, run with no Android runner. They cover FeatureGeometry
 * distance, length, area, GeoJSON, text and per-vertex summaries; the kind and category lists
 * CollectUiState derives from object types; and PositionManager freshness, tier choice and
 * averaging, along with formatAccuracy. Vertices take latitude first, then longitude. a, b, c and
 * d are the corners of a 0.001° square on the equator, and fix() builds receiver fixes that vary
 * only in the fields a test names.
 */
package app.dorverex.field.collect

import app.dorverex.field.data.geo.FeatureGeometry
import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.data.remote.dto.ObjectTypeDto
import app.dorverex.field.location.position.AccuracyBasis
import app.dorverex.field.location.position.CaptureTier
import app.dorverex.field.location.position.Fix
import app.dorverex.field.location.position.FixQuality
import app.dorverex.field.location.position.PositionManager
import app.dorverex.field.location.position.PositionSourceKind
import app.dorverex.field.location.position.formatAccuracy
import app.dorverex.field.ui.screens.collect.CollectUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules under jobs 7–9: geometry, capture kinds, tier choice and averaging, accuracy text. */
class CollectRulesTest {
    /**
     * In order a→b→c→d the corners trace the square's ring.
     */
    private val a = Vertex(0.0, 0.0)
    private val b = Vertex(0.0, 0.001)
    private val c = Vertex(0.001, 0.001)
    private val d = Vertex(0.001, 0.0)

    @Test fun geometryDistanceLengthAreaAndGeoJson() {
        // One degree of longitude on the equator, and the antipode (clamped, not NaN).
        assertEquals(111_195.08, FeatureGeometry.distanceM(0.0, 0.0, 0.0, 1.0), 0.01)
        // Both expectations use a radius of 6 371 008.8 m: one degree is R·π/180 ≈ 111 195.08 m,
        // and the antipode is half a circle, π·R.
        assertEquals(Math.PI * 6_371_008.8, FeatureGeometry.distanceM(0.0, 0.0, 0.0, 180.0), 0.01)
        val ab = FeatureGeometry.distanceM(a, b)
        val bc = FeatureGeometry.distanceM(b, c)
        // A line sums its consecutive segments and does not return to the start.
        assertEquals(ab + bc, FeatureGeometry.lengthM(GeometryKind.LINE, listOf(a, b, c)), 1e-9)
        // An area's perimeter closes the ring.
        assertEquals(ab + bc + FeatureGeometry.distanceM(c, a), FeatureGeometry.lengthM(GeometryKind.POLYGON, listOf(a, b, c)), 1e-9)
        // A ~111 m square; either winding; fewer than 3 vertices has no area.
        assertEquals(ab * ab, FeatureGeometry.areaM2(listOf(a, b, c, d)), ab * ab * 0.001)
        assertEquals(FeatureGeometry.areaM2(listOf(a, b, c, d)), FeatureGeometry.areaM2(listOf(d, c, b, a)), 1e-6)
        // The delta of 0.0 requires exactly zero.
        assertEquals(0.0, FeatureGeometry.areaM2(listOf(a, b)), 0.0)

        val high = Vertex(5.6, -0.2, alt = 12.5)
        // GeoJSON order is longitude, latitude, then altitude when the vertex has one.
        assertEquals(mapOf("type" to "Point", "coordinates" to listOf(-0.2, 5.6, 12.5)), FeatureGeometry.toGeoJson(GeometryKind.POINT, listOf(high)))
        assertEquals(mapOf("type" to "LineString", "coordinates" to listOf(listOf(0.0, 0.0), listOf(0.001, 0.0))),
            FeatureGeometry.toGeoJson(GeometryKind.LINE, listOf(a, b)))
        // Polygon coordinates are a list of rings, and each ring repeats its first vertex at the
        // end, so three vertices give four positions.
        assertEquals(listOf(listOf(listOf(0.0, 0.0), listOf(0.001, 0.0), listOf(0.001, 0.001), listOf(0.0, 0.0))),
            FeatureGeometry.toGeoJson(GeometryKind.POLYGON, listOf(a, b, c))["coordinates"])

        // ab is 0.001° of longitude, about 111.2 m.
        assertEquals("111.2 m · 2 vertices", FeatureGeometry.describe(GeometryKind.LINE, listOf(a, b)))
        // 111.195² ≈ 12 364 m², which is 1.24 ha at 10 000 m² per hectare.
        assertEquals("1.24 ha · 4 vertices", FeatureGeometry.describe(GeometryKind.POLYGON, listOf(a, b, c, d)))
        assertEquals("1.50 km", FeatureGeometry.formatLength(1500.0))
        assertEquals("950 m\u00B2", FeatureGeometry.formatArea(950.0))
    }

    @Test fun summaryTakesTheWorstVertexAndOnlyWhatAllVerticesShare() {
        val rtk = Vertex(0.0, 0.0, acc = 0.02f, fix = "RTK_FIXED", src = "external_nmea", n = 5, basis = "receiver_gst")
        val sbas = Vertex(0.0, 0.0, acc = 0.9f, fix = "SBAS_CORRECTED", src = "external_nmea", basis = "receiver_gst")
        // The summary takes the worst accuracy (0.9) and the weaker fix. Its last field adds the
        // vertices' n, and the vertex without n counts as 1: 5 + 1 = 6.
        assertEquals(FeatureGeometry.Summary(0.9f, "SBAS_CORRECTED", "external_nmea", "receiver_gst", 6), FeatureGeometry.summarize(listOf(rtk, sbas)))
        // One vertex without accuracy or with an unknown fix makes those unknown; mixed sources give none.
        val odd = Vertex(0.0, 0.0, fix = "BOGUS", src = "internal_gnss", n = 2)
        // Adding odd's n = 2 gives 8.
        assertEquals(FeatureGeometry.Summary(null, null, null, null, 8), FeatureGeometry.summarize(listOf(rtk, sbas, odd)))
    }

    @Test fun availableKindsFollowObjectTypesAndServerShapeSupport() {
        val types = listOf(
            ObjectTypeDto(3, "Parcel", geometryType = "polygon"),
            ObjectTypeDto(2, "Pipe", geometryType = "line"),
            ObjectTypeDto(4, "Cable", geometryType = "line"),
            ObjectTypeDto(9, "Odd", geometryType = "circle"),
        )
        val state = CollectUiState(objectTypes = types)
        // The kinds come in a fixed order, point first, not in the order of the types: Parcel is
        // listed first, but POLYGON comes last.
        assertEquals(listOf(GeometryKind.POINT, GeometryKind.LINE, GeometryKind.POLYGON), state.availableKinds)
        assertEquals(listOf(GeometryKind.POINT), state.copy(serverSupportsShapes = false).availableKinds)
        assertEquals(listOf(GeometryKind.POINT), CollectUiState().availableKinds)
        // An unknown geometry counts as a point category.
        assertEquals(listOf("Odd"), state.categoriesForKind.map { it.name })
        val line = state.copy(captureKind = GeometryKind.LINE, vertices = listOf(a))
        // Categories keep the order the object types came in.
        assertEquals(listOf("Pipe", "Cable"), line.categoriesForKind.map { it.name })
        // A line needs a second vertex.
        assertFalse(line.hasEnoughVertices)
        assertTrue(line.copy(vertices = listOf(a, b)).hasEnoughVertices)
    }

    /**
     * Each default fix was taken at 10 000 ms with 1 m accuracy on the receiver's GST basis. Its
     * longitude is always -0.2 and its source is always the external NMEA receiver.
     */
    private fun fix(
        quality: FixQuality,
        at: Long = 10_000,
        acc: Float? = 1f,
        basis: AccuracyBasis? = AccuracyBasis.RECEIVER_GST,
        lat: Double = 5.6,
        alt: Double? = null,
        sats: Int? = null,
        hdop: Float? = null,
    ) = Fix(lat, -0.2, alt, acc, basis, quality, sats, hdop, PositionSourceKind.EXTERNAL_NMEA, at)

    @Test fun freshnessAndTierLadder() {
        // A fix taken at 10 000 ms is fresh up to and including an age of 3 000 ms.
        assertTrue(PositionManager.isFresh(fix(FixQuality.STANDALONE), 13_000))
        assertFalse(PositionManager.isFresh(fix(FixQuality.STANDALONE), 13_001))
        // A fix with no position is never fresh, even at age zero.
        assertFalse(PositionManager.isFresh(fix(FixQuality.NO_FIX), 10_000))

        val now = 11_000L
        // At 11 000 ms the default fixes are 1 000 ms old, so they are fresh.
        fun tier(external: Fix?, internal: Fix?) = PositionManager.selectTier(external, internal, now)
        assertEquals(CaptureTier.EXTERNAL_RTK, tier(fix(FixQuality.RTK_FLOAT), fix(FixQuality.SBAS_CORRECTED)))
        assertEquals(CaptureTier.EXTERNAL_SBAS, tier(fix(FixQuality.SBAS_CORRECTED), fix(FixQuality.SBAS_CORRECTED)))
        // A standalone receiver yields to the phone's SBAS fix; a stale receiver counts for nothing.
        assertEquals(CaptureTier.INTERNAL_SBAS, tier(fix(FixQuality.STANDALONE), fix(FixQuality.SBAS_CORRECTED)))
        // At 4 000 ms old the receiver's RTK fix is stale, so only the phone's standalone fix
        // counts.
        assertEquals(CaptureTier.STANDALONE_AVERAGED, tier(fix(FixQuality.RTK_FIXED, at = 7_000), fix(FixQuality.STANDALONE)))
        assertEquals(CaptureTier.STANDALONE_AVERAGED, tier(null, null))
    }

    @Test fun averageKeepsTheBestQualityWithUpperMedianAccuracy() {
        val averaged = PositionManager.average(listOf(
            fix(FixQuality.RTK_FIXED, acc = 0.04f, lat = 5.0, alt = 10.0, sats = 12, hdop = 0.8f),
            fix(FixQuality.RTK_FIXED, acc = 0.02f, lat = 6.0, sats = 9, hdop = 1.1f),
            fix(FixQuality.RTK_FLOAT, acc = 0.3f, lat = 9.0),
            fix(FixQuality.NO_FIX, lat = 9.0),
        ))!!
        // Only the two RTK_FIXED samples are averaged: (5.0 + 6.0) / 2 = 5.5. The float and no-fix
        // samples are dropped.
        assertEquals(5.5, averaged.latitude, 1e-9)
        // Only one kept sample has a height, so the average height is that one value.
        assertEquals(10.0, averaged.altitude!!, 1e-9)
        // The upper median of 0.02 and 0.04 is 0.04.
        assertEquals(0.04f, averaged.accuracyM)
        assertEquals(AccuracyBasis.RECEIVER_GST, averaged.accuracyBasis)
        assertEquals(FixQuality.RTK_FIXED, averaged.fixQuality)
        // The worse value of each is kept: the fewer satellites (9 of 12, 9) and the higher HDOP
        // (1.1 of 0.8, 1.1).
        assertEquals(9, averaged.satellitesUsed)
        assertEquals(1.1f, averaged.hdop)
        assertEquals(2, averaged.sampleCount)

        val mixed = PositionManager.average(listOf(fix(FixQuality.STANDALONE), fix(FixQuality.STANDALONE, basis = AccuracyBasis.ANDROID_68)))!!
        // Samples with different accuracy bases report HDOP_ESTIMATE.
        assertEquals(AccuracyBasis.HDOP_ESTIMATE, mixed.accuracyBasis)
        val noAccuracy = PositionManager.average(listOf(fix(FixQuality.STANDALONE, acc = null)))!!
        assertNull(noAccuracy.accuracyM)
        assertNull(noAccuracy.accuracyBasis)
        assertNull(PositionManager.average(listOf(fix(FixQuality.NO_FIX))))
        // No usable sample gives null.
        assertNull(PositionManager.average(emptyList()))
    }

    @Test fun accuracyText() {
        // 0.045 m is shown in centimetres, 0.1 m and 2.3 m in metres with two decimals, and 10 m
        // with one decimal.
        assertEquals("±4.5 cm", formatAccuracy(0.045f))
        assertEquals("±0.10 m", formatAccuracy(0.1f))
        assertEquals("±2.30 m", formatAccuracy(2.3f))
        assertEquals("±10.0 m", formatAccuracy(10f))
    }
}
