/*
 * Emits the stored project role for every snapshot, or null when none is saved; repeated values
 * pass on unchanged.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SelectedProjectRoleFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferences.KEY_SELECTED_PROJECT_ROLE])
    }
}
