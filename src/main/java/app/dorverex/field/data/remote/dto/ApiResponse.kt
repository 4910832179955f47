/*
 * Carries a success flag and an optional message from a remote call.
 */
package app.dorverex.field.data.remote.dto

data class ApiResponse(
    val success: Boolean,
    val message: String? = null
)
