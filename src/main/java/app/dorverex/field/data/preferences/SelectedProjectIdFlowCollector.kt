package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedProjectIdFlowCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A Long cannot carry "unset", so snapshots without a selected project emit nothing.
        value[UserPreferences.KEY_SELECTED_PROJECT_ID]?.let { collector.emit(it) }
    }
}
