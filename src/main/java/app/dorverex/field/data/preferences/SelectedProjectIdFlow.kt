package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the selected project id for each Preferences snapshot that holds one;
 * SelectedProjectIdFlowCollector does the mapping.
 */
class SelectedProjectIdFlow(
    private val source: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(SelectedProjectIdFlowCollector(collector))
    }
}
