package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

/** Spatial capability flags reported by the server. */
data class SpatialCapabilitiesDto(
    @SerializedName("lines_polygons") val linesPolygons: Boolean? = null,
    val network: Boolean? = null,
    val routing: Boolean? = null,
)
