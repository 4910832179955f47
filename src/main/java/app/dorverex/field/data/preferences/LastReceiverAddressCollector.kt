package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class LastReceiverAddressCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value is cast to Preferences, so any other upstream type throws ClassCastException.
        collector.emit((value as Preferences)[UserPreferences.KEY_LAST_RECEIVER_ADDRESS])
    }
}
