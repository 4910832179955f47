/*
 * Presents the user id as its own flow by routing each collection of the preferences source
 * through a fresh UserIdCollector.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlow(
    private val source: Flow<Preferences>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect(UserIdCollector(collector))
    }
}
