/*
 * Records track vertices automatically from the live fix stream and appends each accepted fix
 * through the model. A fix is kept only if it has a position, its horizontal accuracy is within
 * the vertex limit, and it lies at least the track spacing from the last vertex.
 */
package app.dorverex.field.ui.screens.collect

import app.dorverex.field.data.geo.FeatureGeometry
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.location.position.LiveFixStatus
import kotlinx.coroutines.flow.FlowCollector

internal class StartTrackCollector(private val model: CollectViewModel) : FlowCollector<LiveFixStatus?> {
    override suspend fun emit(value: LiveFixStatus?) {
        val fix = value?.fix ?: return
        if (!fix.hasPosition) return
        val state = model._uiState.value
        val accuracy = fix.horizontalAccuracyM ?: return
        // With a 5 m limit, a 5 m fix passes and a 5.2 m fix is dropped.
        if (accuracy > state.vertexMaxAccuracyM) return
        val last = state.vertices.lastOrNull()
        // With no previous vertex, the spacing check is skipped, so the first accurate fix is
        // recorded.
        if (last != null && FeatureGeometry.distanceM(
                last.lat,
                last.lng,
                fix.latitude,
                fix.longitude,
            ) < state.trackSpacingM
        ) {
            return
        }
        // Every auto-recorded vertex carries the fix's horizontal accuracy and quality.
        model.appendVertex(
            Vertex(
                lat = fix.latitude,
                lng = fix.longitude,
                alt = fix.altitude,
                acc = accuracy,
                fix = fix.fixQuality.name,
                src = fix.source.wire,
                n = 1,
                basis = fix.accuracyBasis?.wire,
            ),
        )
    }
}
