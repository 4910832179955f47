package app.dorverex.field.ui.screens.collect

import app.dorverex.field.location.position.LiveFixStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class LiveStatusForwarder(private val model: CollectViewModel) {
    /**
     * The restart count is ignored; each call forwards the position manager's live-status flow.
     */
    suspend fun transform(collector: FlowCollector<LiveFixStatus?>, restartCount: Int) {
        collector.emitAll(model.positionManager.liveStatus())
    }
}
