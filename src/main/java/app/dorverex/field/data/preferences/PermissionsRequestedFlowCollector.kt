/*
 * Reduces each snapshot to a strict boolean: a missing permissions key yields false, so an unset
 * key reads as not yet requested.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PermissionsRequestedFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferences.KEY_PERMISSIONS_REQUESTED] == true)
    }
}
