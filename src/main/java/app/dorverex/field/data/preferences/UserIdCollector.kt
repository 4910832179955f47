/*
 * Forwards the stored user id, typed as Long, from every preferences snapshot to the downstream
 * collector, emitting even when the id is unchanged.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class UserIdCollector(
    private val collector: FlowCollector<Long?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null when no user id is stored.
        collector.emit(value[UserPreferences.KEY_USER_ID])
    }
}
