package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class UserEmailCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null when no email is stored, and non-Preferences values throw on the cast.
        collector.emit((value as Preferences)[UserPreferences.KEY_USER_EMAIL])
    }
}
