package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

/** The `schema` payload inside [SchemaResponse]. */
data class SchemaData(
    @SerializedName("object_types") val objectTypes: List<ObjectTypeDto>? = null,
    @SerializedName("custom_fields") val customFields: List<CustomFieldDto>? = null,
    val statuses: List<StatusOptionDto>? = null,
    val capabilities: SpatialCapabilitiesDto? = null,
)
