/*
 * Turns the stored receiver rows in each preferences snapshot into a sorted list of ReceiverDevice
 * values.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import app.dorverex.field.location.position.ReceiverDevice

import kotlinx.coroutines.flow.FlowCollector

internal class SavedReceiversCollector(
    private val collector: FlowCollector<List<ReceiverDevice>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key becomes an empty collection, so an empty list is still emitted rather than
        // nothing.
        val raw = value[UserPreferences.KEY_SAVED_RECEIVERS].orEmpty()
        // Each entry is "address<TAB>name"; without a tab the name falls back to the address.
        val devices = raw.mapNotNull { row ->
            val address = row.substringBefore(UserPreferences.RECEIVER_SEPARATOR)
            val name = row.substringAfter(UserPreferences.RECEIVER_SEPARATOR, address)
            // Rows whose address part is blank are dropped, for example a row that begins with the
            // separator. ReceiverDevice takes the name first and the address second.
            address.takeIf { it.isNotBlank() }?.let { ReceiverDevice(name, it) }
        }.sortedWith(SavedReceiversComparator())
        collector.emit(devices)
    }
}
