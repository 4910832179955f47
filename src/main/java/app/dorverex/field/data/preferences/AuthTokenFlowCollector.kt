/*
 * Forwards the auth token from every preferences snapshot downstream, emitting null whenever the
 * key is absent.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AuthTokenFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferences.KEY_AUTH_TOKEN])
    }
}
