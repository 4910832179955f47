/*
 * Holds one point record from the server, with location, collection details, administrative areas,
 * photos and geometry measures; every field except id may be null.
 */
package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps the snake_case JSON keys to camelCase properties, so renaming an annotated
 * property keeps its JSON key. lengthM, areaM2 and vertexCount stay null rather than zero when
 * absent.
 */
data class PointDto(
    val id: Long,
    val name: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val altitude: Double? = null,
    val notes: String? = null,
    val status: String? = null,
    @SerializedName("object_type_id") val objectTypeId: Long? = null,
    @SerializedName("type_name") val typeName: String? = null,
    @SerializedName("collector_name") val collectorName: String? = null,
    @SerializedName("collected_at") val collectedAt: String? = null,
    @SerializedName("admin_area_1") val adminArea1: String? = null,
    @SerializedName("admin_area_2") val adminArea2: String? = null,
    val locality: String? = null,
    val photos: List<String>? = null,
    @SerializedName("geometry_type") val geometryType: String? = null,
    @SerializedName("length_m") val lengthM: Double? = null,
    @SerializedName("area_m2") val areaM2: Double? = null,
    @SerializedName("vertex_count") val vertexCount: Int? = null,
    @SerializedName("geometry_repaired") val geometryRepaired: Boolean? = null,
)
