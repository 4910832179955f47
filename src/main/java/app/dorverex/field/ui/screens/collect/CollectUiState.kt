package app.dorverex.field.ui.screens.collect

import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.data.remote.dto.CustomFieldDto
import app.dorverex.field.data.remote.dto.ObjectTypeDto
import app.dorverex.field.data.remote.dto.StatusOptionDto
import app.dorverex.field.location.position.AccuracyBasis
import app.dorverex.field.location.position.FixQuality
import app.dorverex.field.location.position.PositionSourceKind

/**
 * UI state for the collect screen.
 *
 * The status vocabulary defaults to [DEFAULT_STATUS_OPTIONS]. Defaults to the
 * Point capture flow; the capture side branches on [captureKind], where
 * line/polygon capture accumulates vertices.
 */
data class CollectUiState(
    val isAcquiringLocation: Boolean = false,
    val locationAcquired: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val altitude: Double? = null,
    // Quality metadata from the position provider.
    val sampleCount: Int? = null,
    val fixQuality: FixQuality? = null,
    val accuracyBasis: AccuracyBasis? = null,
    val positionSource: PositionSourceKind? = null,
    val correctionRef: String? = null,
    val satellitesUsed: Int? = null,
    val hdop: Float? = null,
    val notes: String = "",
    val photoPath: String? = null,
    val isSaving: Boolean = false,
    val saveSuccess: Boolean = false,
    val errorMessage: String? = null,
    val permissionNeeded: Boolean = false,
    /** The active project being collected into. */
    val projectId: Long? = null,
    val projectName: String? = null,
    val projectRole: String? = null,
    val isLoadingSchema: Boolean = false,
    val schemaLoaded: Boolean = false,
    val schemaError: String? = null,
    val objectTypes: List<ObjectTypeDto> = emptyList(),
    val selectedObjectType: ObjectTypeDto? = null,
    val customFields: List<CustomFieldDto> = emptyList(),
    /** Values entered for the custom fields. */
    val customFieldValues: Map<String, String> = emptyMap(),
    /** The available status options; defaults to [DEFAULT_STATUS_OPTIONS]. */
    val statuses: List<StatusOptionDto> = DEFAULT_STATUS_OPTIONS,
    val selectedStatus: StatusOptionDto = DEFAULT_STATUS_OPTIONS.first(),
    /** What capture mode the collector is in. */
    val captureKind: GeometryKind = GeometryKind.POINT,
    /** Accumulated vertices for a LineString/Polygon capture, in creation order. */
    val vertices: List<Vertex> = emptyList(),
    /** True while a fix is being taken for a new vertex. */
    val isAddingVertex: Boolean = false,
    /** True while a track is being recorded. */
    val isRecordingTrack: Boolean = false,
    val trackSpacingM: Float = 10f,
    val vertexMaxAccuracyM: Float = 5f,
    /** Whether the server supports line and polygon shapes. */
    val serverSupportsShapes: Boolean = true,
) {
    /** A viewer may view but not collect; everyone else may collect. */
    val canCollect: Boolean get() = projectRole != "viewer"

    /**
     * The capture kinds the collector may choose: Point plus any kind that
     * some configured object type uses, ordered by kind. Gated by the server's
     * shape support — when unsupported only Point is offered.
     */
    val availableKinds: List<GeometryKind>
        get() {
            // Without server shape support, line and polygon object types are ignored entirely.
            // Only Point is returned, whatever object types are configured.
            if (!serverSupportsShapes) return listOf(GeometryKind.POINT)
            // Each object type contributes one kind, so several types sharing a kind produce
            // duplicates here. The next line removes them.
            val fromTypes = objectTypes.map { GeometryKind.fromWire(it.geometryType) }
            // Point is always offered, even when no object type uses it, so an empty object type
            // list still yields just Point. distinct() drops repeats, and sorting by ordinal
            // follows GeometryKind's declaration order rather than object type order. For example,
            // three types whose kinds are the same non-Point kind give two entries: Point and that
            // kind, in enum order.
            return (listOf(GeometryKind.POINT) + fromTypes).distinct().sortedBy { it.ordinal }
        }

    /** Object types valid for the current capture kind. */
    val categoriesForKind: List<ObjectTypeDto>
        get() = objectTypes.filter { GeometryKind.fromWire(it.geometryType) == captureKind }

    /** True when enough vertices are captured to Save a shape. */
    val hasEnoughVertices: Boolean
        get() = vertices.size >= captureKind.minVertices
}
