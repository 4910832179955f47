/*
 * Builds the JSON body for creating a point. Gson's SerializedName maps snake_case keys such as
 * project_id and collected_at onto camelCase properties. Properties without the annotation, such
 * as latitude, hdop and photos, use their own names as keys.
 */
package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only projectId, latitude and longitude must be given. Every other property has a Kotlin default,
 * which applies when the request is built in code: null for most, and "active" for status.
 */
data class CreatePointRequest(
    @SerializedName("project_id") val projectId: Long,
    val name: String? = null,
    @SerializedName("collected_at") val collectedAt: Long? = null,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null,
    val altitude: Double? = null,
    @SerializedName("fix_quality") val fixQuality: String? = null,
    @SerializedName("accuracy_basis") val accuracyBasis: String? = null,
    @SerializedName("position_source") val positionSource: String? = null,
    @SerializedName("correction_ref") val correctionRef: String? = null,
    @SerializedName("satellites_used") val satellitesUsed: Int? = null,
    val hdop: Float? = null,
    @SerializedName("sample_count") val sampleCount: Int? = null,
    @SerializedName("object_type_id") val objectTypeId: Long? = null,
    val notes: String? = null,
    val status: String = "active",
    @SerializedName("custom_data") val customData: Map<String, String>? = null,
    val photos: List<String>? = null,
    @SerializedName("geometry_type") val geometryType: String? = null,
    val geometry: Map<String, Any>? = null,
    @SerializedName("vertex_meta") val vertexMeta: List<Map<String, Any?>>? = null
)
