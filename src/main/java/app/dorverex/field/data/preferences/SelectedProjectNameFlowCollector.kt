/*
 * Adapts a downstream String? collector to accept Preferences snapshots, forwarding the value
 * under KEY_SELECTED_PROJECT_NAME, or null when that key is absent.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedProjectNameFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferences.KEY_SELECTED_PROJECT_NAME])
    }
}
