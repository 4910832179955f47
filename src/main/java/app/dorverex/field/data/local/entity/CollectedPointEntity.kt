package app.dorverex.field.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.geo.Vertex
import com.google.gson.Gson

/**
 * Default id 0 lets Room assign the key on insert. Real rows always carry a generated id.
 */
@Entity(tableName = "collected_points")
data class CollectedPointEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val name: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null,
    val altitude: Double? = null,

    // Position metadata captured at the moment of recording. All nullable.
    val fixQuality: String? = null,
    val accuracyBasis: String? = null,
    val positionSource: String? = null,   // the location provider for this fix
    val correctionRef: String? = null,    // base-station reference when differentially corrected
    val satellitesUsed: Int? = null,
    val hdop: Float? = null,
    val sampleCount: Int? = null,         // number of fixes averaged

    val objectTypeName: String? = null,
    val objectTypeId: Long? = null,

    // JSON snapshot of custom attribute values.
    val customDataJson: String? = null,
    val notes: String? = null,

    val photoPath: String? = null,

    val collectedAt: Long = System.currentTimeMillis(),

    val isSynced: Boolean = false,
    val syncedAt: Long? = null,
    val remoteId: Long? = null,
    val syncedProjectId: Long? = null,

    val status: String = "active",

    // Wire value of the geometry kind; see [geometryKind].
    val geometryType: String? = null,

    /**
     * Gson serialization of the full [List]<[Vertex]>; null or blank means
     * no vertices.
     */
    val verticesJson: String? = null
) {
    val geometryKind: GeometryKind get() = GeometryKind.fromWire(geometryType)

    /**
     * Never throws: null, blank or malformed JSON, and a JSON null literal, all give an empty
     * list.
     */
    val vertices: List<Vertex>
        get() = verticesJson
            ?.takeIf { it.isNotBlank() }
            ?.runCatching { Gson().fromJson(this, Array<Vertex>::class.java)?.toList() }
            ?.getOrNull()
            .orEmpty()

    /**
     * Only a blank name falls back. Synced rows get a label from the geometry kind, and unsynced
     * rows show placeholder text instead.
     */
    val displayName: String
        get() =
            name.ifBlank {
                // No else branch, so adding a GeometryKind constant stops this from compiling
                // until it gets a label.
                val kindDescriptor = when (geometryKind) {
                    GeometryKind.POINT -> "point"
                    GeometryKind.LINE -> "line"
                    GeometryKind.POLYGON -> "area"
                }
                if (isSynced) "Unnamed $kindDescriptor" else "Name assigned on sync"
            }
}
