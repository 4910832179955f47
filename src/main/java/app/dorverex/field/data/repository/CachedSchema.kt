package app.dorverex.field.data.repository

import app.dorverex.field.data.remote.dto.CustomFieldDto
import app.dorverex.field.data.remote.dto.ObjectTypeDto
import app.dorverex.field.data.remote.dto.StatusOptionDto

/**
 * The project schema (object types / custom fields / status options).
 */
data class CachedSchema(
    val projectName: String?,
    val objectTypes: List<ObjectTypeDto>,
    val customFields: List<CustomFieldDto>,
    val statuses: List<StatusOptionDto>
)
