package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class UserIdCollector<T>(
    private val collector: FlowCollector<Long?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The value must be Preferences, or the unchecked cast throws.
        collector.emit((value as Preferences)[UserPreferences.KEY_USER_ID])
    }
}
