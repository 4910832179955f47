package app.dorverex.field.data.geo

/** The three shapes a sketched feature can take. Everything in [Vertex]/[FeatureGeometry] is
 *  generic over a list of vertices, so all three kinds share one capture path: a point is a
 *  single-vertex list, a line a ≥2 traverse, an area an ≥3 ring. */
enum class GeometryKind(val wire: String, val label: String) {
    POINT("point", "Point"),
    LINE("line", "Line"),
    POLYGON("polygon", "Area");

    /** Fewest vertices that make a real feature of this kind. */
    val minVertices: Int get() = when (this) {
        POINT -> 1
        LINE -> 2
        POLYGON -> 3
    }

    companion object {
        /**
         * An unknown or null wire value falls back to POINT instead of failing.
         */
        fun fromWire(value: String?): GeometryKind = entries.firstOrNull { it.wire == value } ?: POINT
    }
}
