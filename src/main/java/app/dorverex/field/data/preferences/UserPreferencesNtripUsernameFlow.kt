/*
 * Streams the saved NTRIP username for a source, or null if unset.
 */
package app.dorverex.field.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun UserPreferences.ntripUsername(sourceId: String): Flow<String?> = dataStore.data.map { it[UserPreferences.ntripUserKey(sourceId)] }
