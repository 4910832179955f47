/*
 * Emits true for each snapshot holding any auth token value and false when the key is absent;
 * contents go unchecked.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class HasAuthTokenFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferences.KEY_AUTH_TOKEN] != null)
    }
}
