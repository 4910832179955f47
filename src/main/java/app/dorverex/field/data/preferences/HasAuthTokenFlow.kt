/*
 * Turns preferences snapshots into booleans telling whether an auth token is stored, collecting
 * upstream through HasAuthTokenFlowCollector.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasAuthTokenFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HasAuthTokenFlowCollector(collector))
    }
}
