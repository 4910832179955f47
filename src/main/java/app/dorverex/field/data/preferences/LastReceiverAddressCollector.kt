/*
 * Reads the last used receiver address from each preferences snapshot and forwards it, one
 * emission per snapshot, to the downstream collector.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class LastReceiverAddressCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null while no receiver has been used.
        collector.emit(value[UserPreferences.KEY_LAST_RECEIVER_ADDRESS])
    }
}
