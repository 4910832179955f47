/*
 * A cold flow of saved receivers: each collect runs a fresh collection of the preferences source
 * and re-parses the whole receiver set on every snapshot.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import app.dorverex.field.location.position.ReceiverDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedReceiversFlow(
    private val source: Flow<Preferences>,
) : Flow<List<ReceiverDevice>> {
    override suspend fun collect(collector: FlowCollector<List<ReceiverDevice>>) {
        source.collect(SavedReceiversCollector(collector))
    }
}
