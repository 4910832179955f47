/*
 * Deletes, in one edit, every saved receiver entry whose text before the separator equals the
 * given address.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.edit

/** Removes a saved receiver. */
suspend fun UserPreferences.removeSavedReceiver(address: String) {
    dataStore.edit {
        val existing = it[UserPreferences.KEY_SAVED_RECEIVERS] ?: emptySet()
        // A missing set is treated as empty. An address that matches nothing leaves the contents
        // unchanged.
        it[UserPreferences.KEY_SAVED_RECEIVERS] =
            existing.filter { it.substringBefore(UserPreferences.RECEIVER_SEPARATOR) != address }.toSet()
    }
}
