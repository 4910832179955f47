/*
 * Describes an object type and reads the JSON key geometry_type into geometryType.
 */
package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ObjectTypeDto(
    val id: Long,
    val name: String,
    val icon: String? = null,
    val color: String? = null,
    @SerializedName("geometry_type") val geometryType: String? = null,
)
