/*
 * Saves the given server URL, replacing any earlier one.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.saveServerUrl(url: String) {
    dataStore.edit { it[UserPreferences.KEY_SERVER_URL] = url }
}
