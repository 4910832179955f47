package app.dorverex.field.data.remote.dto

/** Body of the login call. */
data class LoginRequest(
    val email: String,
    val password: String,
)
