package app.dorverex.field.data.preferences

import app.dorverex.field.location.position.ReceiverDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val UserPreferences.savedReceivers: Flow<List<ReceiverDevice>> get() = dataStore.data.map { prefs ->
    (prefs[UserPreferences.KEY_SAVED_RECEIVERS] ?: emptySet())
        .mapNotNull { entry ->
            val parts = entry.split('\t')
            // Skips entries with fewer than two tab-separated fields or an empty first field; a
            // missing third field becomes empty.
            if (parts.size < 2 || parts[0].isEmpty()) null
            else ReceiverDevice(parts[0], parts[1], parts.getOrNull(2).orEmpty())
        }
        .sortedBy { it.name.lowercase() }
}
