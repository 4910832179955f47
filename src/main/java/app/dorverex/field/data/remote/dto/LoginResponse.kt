/*
 * Models a login reply, in which message, user and token may each be null.
 */
package app.dorverex.field.data.remote.dto

data class LoginResponse(
    val success: Boolean,
    val message: String? = null,
    val user: UserDto? = null,
    val token: String? = null,
)
