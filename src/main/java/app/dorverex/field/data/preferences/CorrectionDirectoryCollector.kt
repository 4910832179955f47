/*
 * Maps each preferences snapshot to its correction directory value and passes that string, or
 * null, to the wrapped downstream collector.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class CorrectionDirectoryCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null while no directory is stored.
        collector.emit(value[UserPreferences.KEY_CORRECTION_DIRECTORY])
    }
}
