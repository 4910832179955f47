/*
 * Exposes the selected project role as a nullable string stream, one value per upstream
 * preferences snapshot, through SelectedProjectRoleFlowCollector.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedProjectRoleFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SelectedProjectRoleFlowCollector(collector))
    }
}
