/*
 * Exposes a Preferences flow as a flow of the selected project name, one emission per snapshot,
 * null when the snapshot lacks the key.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedProjectNameFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SelectedProjectNameFlowCollector(collector))
    }
}
