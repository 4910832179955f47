/*
 * Wraps a list reply, with a success flag, an optional message, points and total.
 */
package app.dorverex.field.data.remote.dto

data class PointsListResponse(
    val success: Boolean,
    val message: String? = null,
    val points: List<PointDto>? = null,
    val total: Int? = null,
)
