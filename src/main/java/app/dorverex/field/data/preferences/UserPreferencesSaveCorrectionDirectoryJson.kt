/*
 * Stores the JSON string under the correction directory key, replacing any previous value.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.edit

/** Persists the correction directory JSON. */
suspend fun UserPreferences.saveCorrectionDirectoryJson(json: String) {
    dataStore.edit { it[UserPreferences.KEY_CORRECTION_DIRECTORY] = json }
}
