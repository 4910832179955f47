package app.dorverex.field.data.geo

/**
 * One captured position in a sketched feature, carrying the quality reported at that instant.
 * acc/fix/src/n/t are the per-vertex channels emitted by `FeatureGeometry.vertexMeta`.
 *
 * `alt` is OPTIONAL height metadata; it is NOT used by `FeatureGeometry.distanceM`, which is pure
 * horizontal great-circle distance. When present it becomes the third GeoJSON coordinate.
 *
 * `basis` records which horizontal-accuracy convention `acc` follows; null when unknown.
 */
data class Vertex(
    val lat: Double,
    val lng: Double,
    val alt: Double? = null,
    val acc: Float? = null,
    val fix: String? = null,
    val src: String? = null,
    val n: Int? = null,
    val t: Long = System.currentTimeMillis(),
    val basis: String? = null,
)
