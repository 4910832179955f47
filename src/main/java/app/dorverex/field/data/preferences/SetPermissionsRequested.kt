/*
 * Marks permissions as requested when used as a DataStore edit transform; it only ever writes
 * true.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPermissionsRequested : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[UserPreferences.KEY_PERMISSIONS_REQUESTED] = true
    }
}
