package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one value per Preferences snapshot; LongPreferenceCollector does the mapping.
 */
class LongPreferenceFlow(
    private val source: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(LongPreferenceCollector(collector))
    }
}
