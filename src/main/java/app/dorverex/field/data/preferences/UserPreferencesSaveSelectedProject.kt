/*
 * Records the chosen project's id, name and role together in one edit.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.saveSelectedProject(
    projectId: Long,
    projectName: String,
    projectRole: String?,
) {
    dataStore.edit { prefs ->
        prefs[UserPreferences.KEY_SELECTED_PROJECT_ID] = projectId
        prefs[UserPreferences.KEY_SELECTED_PROJECT_NAME] = projectName
        // A null role deletes the stored role, so a previous project's role does not carry over.
        if (projectRole != null) {
            prefs[UserPreferences.KEY_SELECTED_PROJECT_ROLE] = projectRole
        } else {
            prefs.remove(UserPreferences.KEY_SELECTED_PROJECT_ROLE)
        }
    }
}
