package app.dorverex.field.data.remote.dto

/** A selectable status with an optional display label and color. */
data class StatusOptionDto(
    val value: String,
    val label: String? = null,
    val color: String? = null,
)
