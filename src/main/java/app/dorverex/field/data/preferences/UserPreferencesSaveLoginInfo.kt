/*
 * Writes the auth token and user identity in a single edit, so readers of the store see all fields
 * change together.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.saveLoginInfo(
    token: String,
    userId: Long,
    email: String,
    name: String,
    role: String?,
    organisation: String?,
) {
    dataStore.edit { prefs ->
        prefs[UserPreferences.KEY_AUTH_TOKEN] = token
        prefs[UserPreferences.KEY_USER_ID] = userId
        prefs[UserPreferences.KEY_USER_EMAIL] = email
        prefs[UserPreferences.KEY_USER_NAME] = name
        // A null role or organisation leaves any previously stored value in place rather than
        // clearing it.
        if (role != null) prefs[UserPreferences.KEY_USER_ROLE] = role
        if (organisation != null) prefs[UserPreferences.KEY_ORGANISATION] = organisation
    }
}
