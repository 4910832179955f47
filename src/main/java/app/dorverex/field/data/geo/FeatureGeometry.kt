package app.dorverex.field.data.geo

import app.dorverex.field.location.position.FixQuality
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure (Android-free) model of what a captured feature looks like. A feature is always a LIST of
 * vertices; the notable subtlety is that a point feature is still a list — one vertex — so there
 * are NOT two capture paths, one tap recipe just yields different shapes.
 */
object FeatureGeometry {

    /** Mean Earth radius used for the spherical distance and area formulas. */
    private const val EARTH_RADIUS_M = 6_371_008.8

    /**
     * Horizontal great-circle (haversine) distance between two positions on a sphere of
     * [EARTH_RADIUS_M]. Altitude is never folded in: horizontal extent is horizontal.
     */
    fun distanceM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val rad = Math.PI / 180
        val dLat = (bLat - aLat) * rad
        val dLng = (bLng - aLng) * rad
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(aLat * rad) * cos(bLat * rad) * sin(dLng / 2) * sin(dLng / 2)
        // Rounding can push sqrt(h) just past 1 for near-antipodal points, and asin would then
        // return NaN, so it is clamped.
        return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
    }

    fun distanceM(a: Vertex, b: Vertex): Double = distanceM(a.lat, a.lng, b.lat, b.lng)

    fun lengthM(kind: GeometryKind, vertices: List<Vertex>): Double {
        var total = 0.0
        // The range is empty for zero or one vertex, so those give a length of 0.
        for (i in 1..vertices.lastIndex) total += distanceM(vertices[i - 1], vertices[i])
        // Close the ring for an area so the perimeter reflects the polygon, not the open traverse.
        if (kind == GeometryKind.POLYGON && vertices.size >= 3) {
            total += distanceM(vertices.last(), vertices.first())
        }
        return total
    }

    /** Spherical polygon area. `vertices` is the OPEN traverse — the implicit last→first closing
     *  edge is added here, so 3 vertices is a valid triangle; fewer give 0. */
    fun areaM2(vertices: List<Vertex>): Double {
        if (vertices.size < 3) return 0.0
        val rad = Math.PI / 180
        var sum = 0.0
        for (i in vertices.indices) {
            val p1 = vertices[i]
            val p2 = vertices[(i + 1) % vertices.size]
            // Each edge adds Δlng × (2 + sin lat1 + sin lat2). The modulo makes the last vertex
            // pair with the first to close the ring.
            sum += (p2.lng - p1.lng) * rad * (2 + sin(p1.lat * rad) + sin(p2.lat * rad))
        }
        // abs makes the result the same for clockwise and anticlockwise vertex order.
        return abs(sum * EARTH_RADIUS_M * EARTH_RADIUS_M / 2)
    }

    /**
     * GeoJSON geometry for the kind. Coordinates are [lng, lat]; when `[Vertex.alt]` is present the
     * coordinate is the 3D form `[lng, lat, height]` — omitting it when absent keeps 2D-only traces clean.
     */
    fun toGeoJson(kind: GeometryKind, vertices: List<Vertex>): Map<String, Any> {
        // GeoJSON puts longitude first, so every coordinate is [lng, lat] or [lng, lat, alt].
        fun coord(v: Vertex): List<Double> = if (v.alt != null) listOf(v.lng, v.lat, v.alt) else listOf(v.lng, v.lat)
        val coords = vertices.map { coord(it) }
        return when (kind) {
            GeometryKind.LINE -> mapOf("type" to "LineString", "coordinates" to coords)
            // A GeoJSON Polygon holds a list of rings, so the traverse is wrapped as the single
            // outer ring, closed by repeating its first vertex.
            GeometryKind.POLYGON -> mapOf("type" to "Polygon", "coordinates" to listOf(coords + coords.take(1)))
            // first() throws NoSuchElementException when the vertex list is empty.
            GeometryKind.POINT -> mapOf("type" to "Point", "coordinates" to coords.first())
        }
    }

    /** Per-vertex channels, parallel with the vertices (a polygon's closing coordinate has none), so a trace keeps its own quality. */
    fun vertexMeta(vertices: List<Vertex>): List<Map<String, Any?>> = vertices.map {
        mapOf("acc" to it.acc, "fix" to it.fix, "src" to it.src, "n" to it.n, "t" to it.t)
    }

    /**
     * One honest statement about the geometry as a whole. `fixQuality` is the all-vertex
     * worst-case (min across the geometry) so a single weak vertex flags the whole feature.
     * `accuracyM` is the MAX across vertices; null if ANY vertex lacks a measured accuracy,
     * because a guessed aggregate is worse than none.
     */
    data class Summary(val accuracyM: Float?, val fixQuality: String?, val positionSource: String?, val accuracyBasis: String?, val sampleCount: Int)

    fun summarize(vertices: List<Vertex>): Summary {
        val accs = vertices.mapNotNull { it.acc }
        /**
         * Unknown fix strings are dropped, which leaves fixes shorter than vertices and makes
         * fixQuality null.
         */
        val fixes = vertices.mapNotNull { v -> v.fix?.let { runCatching { FixQuality.valueOf(it) }.getOrNull() } }
        val sources = vertices.mapNotNull { it.src }.distinct()
        val bases = vertices.map { it.basis }.distinct() // may contain null
        return Summary(
            accuracyM = if (accs.size == vertices.size && accs.isNotEmpty()) accs.maxOrNull() else null,
            fixQuality = if (fixes.size == vertices.size && fixes.isNotEmpty()) fixes.minBy { it.ordinal }.name else null,
            positionSource = sources.singleOrNull(),
            accuracyBasis = if (accs.size == vertices.size && accs.isNotEmpty()) bases.singleOrNull() else null,
            sampleCount = vertices.sumOf { it.n ?: 1 },
        )
    }

    /** Compact units for a ruler readout, under 1 km metres and above it kilometres. */
    fun formatLength(m: Double): String =
        if (m >= 1000) "%.2f km".format(m / 1000) else "%.1f m".format(m)

    /** Compact units for an area readout — below a hectare in square metres, above it hectares. */
    fun formatArea(m2: Double): String =
        if (m2 >= 10_000) "%.2f ha".format(m2 / 10_000) else "%.0f m\u00B2".format(m2)

    /** One-line summary for review: kind + vertex count + headline measure. */
    fun describe(kind: GeometryKind, vertices: List<Vertex>): String {
        val n = vertices.size
        val unit = if (n == 1) "vertex" else "vertices"
        val measure = when {
            kind == GeometryKind.LINE && n >= 2 -> formatLength(lengthM(kind, vertices)) + " · "
            kind == GeometryKind.POLYGON && n >= 3 -> formatArea(areaM2(vertices)) + " · "
            else -> ""
        }
        return "$measure$n $unit"
    }
}
