/*
 * Holds one custom field definition read from JSON. SerializedName maps snake_case keys onto
 * camelCase properties, and isRequired is nullable, so readers must handle null.
 */
package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CustomFieldDto(
    val id: Long,
    @SerializedName("field_name") val fieldName: String,
    @SerializedName("field_label") val fieldLabel: String,
    @SerializedName("field_type") val fieldType: String,
    @SerializedName("is_required") val isRequired: Boolean? = false,
    val unit: String? = null,
    val placeholder: String? = null,
    val options: List<String>? = null
)
