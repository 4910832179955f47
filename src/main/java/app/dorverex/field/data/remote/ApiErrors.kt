package app.dorverex.field.data.remote

import app.dorverex.field.data.remote.dto.ApiResponse
import com.google.gson.Gson
import retrofit2.Response

private val gson = Gson()

fun Response<*>.serverErrorMessage(fallback: String): String {
    // The API returns its real reason in a JSON body — prefer it.
    val fromBody = try {
        // Non-JSON or malformed bodies throw and fall back to status text; string() consumes the
        // body, so it cannot be read again.
        errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { gson.fromJson(it, ApiResponse::class.java)?.message }
    } catch (e: Exception) {
        null
    }
    if (!fromBody.isNullOrBlank()) return fromBody

    // No usable body — give a status-aware message (429 is rate limiting).
    return when (val code = code()) {
        401 -> "$fallback: invalid email or password."
        403 -> "$fallback: access denied."
        429 -> "Too many attempts. Please wait a few minutes and try again."
        in 500..599 -> "$fallback: the server had a problem (HTTP $code). Please try again later."
        else -> "$fallback (HTTP $code)."
    }
}
