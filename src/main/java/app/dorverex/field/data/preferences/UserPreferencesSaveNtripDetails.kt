package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.edit

/** Saves the NTRIP mountpoint and username for a source. */
suspend fun UserPreferences.saveNtripDetails(sourceId: String, mountpoint: String, username: String) {
    // Both values go in one edit, so they are written together.
    dataStore.edit {
        it[UserPreferences.ntripMountKey(sourceId)] = mountpoint
        it[UserPreferences.ntripUserKey(sourceId)] = username
    }
}
