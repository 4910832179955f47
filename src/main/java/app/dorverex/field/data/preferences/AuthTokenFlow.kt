/*
 * Maps each preferences snapshot to its stored auth token, or null when unset, by routing upstream
 * collection through AuthTokenFlowCollector.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthTokenFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AuthTokenFlowCollector(collector))
    }
}
