/*
 * Takes the stored user email from each preferences snapshot and emits it to the wrapped
 * collector, once per snapshot and without deduplication.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class UserEmailCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null when no email is stored.
        collector.emit(value[UserPreferences.KEY_USER_EMAIL])
    }
}
