package app.dorverex.field.data.preferences

import app.dorverex.field.location.position.ReceiverDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val UserPreferences.savedReceivers: Flow<List<ReceiverDevice>> get() = dataStore.data.map { prefs ->
    (prefs[UserPreferences.KEY_SAVED_RECEIVERS] ?: emptySet())
        .mapNotNull { entry ->
            val parts = entry.split(UserPreferences.RECEIVER_SEPARATOR)
            // Skips entries with fewer than two tab-separated fields or an empty first field.
            if (parts.size < 2 || parts[0].isEmpty()) null
            else ReceiverDevice(name = parts[1], address = parts[0])
        }
        .sortedBy { it.name.lowercase() }
}
