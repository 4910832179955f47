/*
 * Holds one user record as Gson reads it, mapping the snake_case name keys; only id and email are
 * declared non-null.
 */
package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * AuthRepository.login saves fullname as the name, or else joins firstName and lastName with a
 * space, skipping nulls.
 */
data class UserDto(
    val id: Long,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("other_names") val otherNames: String?,
    @SerializedName("last_name") val lastName: String?,
    val fullname: String?,
    val email: String,
    val role: String?,
    val organisation: String?,
    val status: String?
)
