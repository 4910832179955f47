package app.dorverex.field.data.repository

import app.dorverex.field.data.preferences.UserPreferences
import app.dorverex.field.data.remote.ApiService
import app.dorverex.field.data.remote.dto.LoginRequest
import app.dorverex.field.data.remote.dto.ProjectDto
import app.dorverex.field.data.remote.serverErrorMessage

/**
 * Authentication gateway against the backend API. Login validates credentials
 * and persists the session to [prefs]. [fetchProjects] pulls the projects the
 * user can access. [logout] clears the session best-effort.
 */
class AuthRepository(
    private val api: ApiService,
    private val prefs: UserPreferences
) {

    /**
     * Attempts to log in with the given credentials.
     * @return Result.success(token) on success, Result.failure(Exception) on failure.
     */
    suspend fun login(email: String, password: String): Result<String> {
        return try {
            val response = api.login(
                LoginRequest(email = email, password = password)
            )
            // A 2xx response with success false still takes the failure path, so both checks must
            // hold.
            if (response.isSuccessful && response.body()?.success == true) {
                // Non-null here, since the check above read success from this body.
                val body = response.body()!!
                val token = body.token ?: return Result.failure(Exception("No token received"))
                val user = body.user ?: return Result.failure(Exception("No user data received"))

                // The session is stored only once both token and user are present; earlier
                // failures leave prefs untouched.
                prefs.saveLoginInfo(
                    token = token,
                    userId = user.id,
                    email = user.email,
                    name = user.fullname ?: listOfNotNull(user.firstName, user.lastName).joinToString(" "),
                    role = user.role.orEmpty(),
                    organisation = user.organisation.orEmpty()
                )
                Result.success(token)
            } else {
                // A message from the server wins over the generic text.
                val errorMsg = response.body()?.message
                    ?: response.serverErrorMessage("Login failed")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Fetch the projects this user can access. */
    suspend fun fetchProjects(token: String): Result<List<ProjectDto>> {
        return try {
            val response = api.getProjects("Bearer $token")
            if (response.isSuccessful && response.body()?.success == true) {
                // A successful reply without projects yields an empty list, not a failure.
                Result.success(response.body()?.projects ?: emptyList())
            } else {
                val errorMsg = response.body()?.message
                    ?: response.serverErrorMessage("Failed to fetch projects")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Best-effort server logout, then clears locally stored login info. */
    suspend fun logout(token: String?) {
        if (!token.isNullOrBlank()) {
            try {
                api.logout("Bearer $token")
            } catch (e: Exception) {
                // Ignore logout API errors — clear local state regardless
            }
        }
        // Runs even when the server call failed or was skipped.
        prefs.clearLoginInfo()
    }
}
