/*
 * Holds the reply to a create-point call: a success flag, an optional message and an optional
 * PointDto.
 */
package app.dorverex.field.data.remote.dto

data class CreatePointResponse(
    val success: Boolean,
    val message: String? = null,
    val point: PointDto? = null
)
