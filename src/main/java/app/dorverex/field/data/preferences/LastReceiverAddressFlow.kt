/*
 * Exposes the last receiver address as a cold flow: each collect subscribes to the preferences
 * source through a new LastReceiverAddressCollector.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastReceiverAddressFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LastReceiverAddressCollector(collector))
    }
}
