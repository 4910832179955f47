/*
 * Exposes a flow of the stored mountpoint for one source, or null when none is saved.
 */
package app.dorverex.field.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun UserPreferences.ntripMountpoint(sourceId: String): Flow<String?> = dataStore.data.map { it[UserPreferences.ntripMountKey(sourceId)] }
