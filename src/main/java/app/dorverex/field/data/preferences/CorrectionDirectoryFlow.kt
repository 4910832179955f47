/*
 * Exposes the correction directory as a flow. Each collect starts a fresh collection of the
 * source, and every snapshot yields one emission, even when the directory is unchanged.
 */
package app.dorverex.field.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CorrectionDirectoryFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(CorrectionDirectoryCollector(collector))
    }
}
