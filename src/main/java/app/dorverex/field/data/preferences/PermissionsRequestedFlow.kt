/*
 * Adapts the preferences stream into a permissions-requested flag by collecting upstream through
 * PermissionsRequestedFlowCollector, one boolean per snapshot, with no caching or deduplication.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits whether permissions have already been requested.
 */
class PermissionsRequestedFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PermissionsRequestedFlowCollector(collector))
    }
}
