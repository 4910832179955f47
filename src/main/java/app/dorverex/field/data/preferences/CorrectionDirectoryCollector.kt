package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class CorrectionDirectoryCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be a Preferences snapshot, or the cast throws ClassCastException.
        collector.emit((value as Preferences)[UserPreferences.KEY_CORRECTION_DIRECTORY])
    }
}
