package app.dorverex.field.location.position

import app.dorverex.field.data.preferences.UserPreferences
import app.dorverex.field.data.remote.ApiService
import app.dorverex.field.data.remote.dto.CorrectionDirectory
import app.dorverex.field.data.remote.dto.CorrectionRegion
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlin.math.hypot

/**
 * Correction-source directory, stale-while-revalidate:
 *  - in-memory → persisted snapshot → network (the network result refreshes memory + disk,
 *    network wins);
 *  - [optionsAt] does the point-in-outline lookup locally and is `null` before any directory has
 *    loaded or when no region covers the spot.
 */
class CorrectionSourceDirectory(private val api: ApiService, private val prefs: UserPreferences) {

    private val gson = Gson()
    private val _directory = MutableStateFlow<CorrectionDirectory?>(null)
    val directory: StateFlow<CorrectionDirectory?> = _directory.asStateFlow()

    suspend fun refresh() {
        // The snapshot is read only while memory is empty, so a loaded directory is never
        // overwritten from disk.
        if (_directory.value == null) {
            prefs.correctionDirectoryJson.first()?.let { raw ->
                // A corrupt snapshot is ignored; the network refresh below replaces it.
                try {
                    _directory.value = gson.fromJson(raw, CorrectionDirectory::class.java)
                } catch (e: Exception) {
                }
            }
        }
        try {
            val resp = api.getCorrectionSources()
            // Counts only when the HTTP call succeeded and the envelope reports success. Otherwise
            // memory and disk keep their current directory.
            val env = resp.body()?.takeIf { resp.isSuccessful && it.success == true }
            env?.directory?.let {
                _directory.value = it
                prefs.saveCorrectionDirectoryJson(gson.toJson(it))
            }
        } catch (e: Exception) {
            // Errors are ignored: the cached directory (if any) stays authoritative.
        }
    }

    /**
     * What to offer for this exact position. `null` until a directory has loaded or when no region
     * covers the spot. Bounds pre-filter, then outline point-in-polygon before a candidate counts:
     * a bounding box is a rectangle and overlaps real neighbors. A region without an outline is
     * kept at the lowest rank.
     */
    fun optionsAt(latitude: Double, longitude: Double): RegionCorrectionOptions? {
        val dir = _directory.value ?: return null
        return lookup(dir, latitude, longitude)
    }

    companion object {
        /** Margin past a polygon edge, in degrees, within which a spot still ranks as near the outline. */
        private const val OUTLINE_MARGIN_DEG = 0.05

        /** Resolves the options for a position against [directory]; `null` when no region matches. */
        fun lookup(directory: CorrectionDirectory, latitude: Double, longitude: Double): RegionCorrectionOptions? {
            // Tiers: 0 = inside the outline; 1 = within the margin of an edge; 2 = no outline.
            // The smallest bounding area wins within a tier.
            val matching = directory.regions.orEmpty()
                .filter {
                    val b = it.boundingBox
                    // Bounds read as [minLat, minLng, maxLat, maxLng]. The size check lets the
                    // sort and isWholeWorld index b[0]..b[3] without further checks.
                    b != null && b.size == 4 && latitude in b[0]..b[2] && longitude in b[1]..b[3]
                }
                .mapNotNull { r ->
                    val outline = r.outline
                    // A null rank, meaning outside the outline and beyond the margin, drops the
                    // region.
                    val rank = if (outline.isNullOrEmpty()) 2 else outlineRank(outline, latitude, longitude)
                    rank?.let { r to it }
                }
                .sortedWith(compareBy<Pair<CorrectionRegion, Int>> { it.second }
                    .thenBy { val b = it.first.boundingBox!!; (b[2] - b[0]) * (b[3] - b[1]) })
                .map { it.first }
            if (matching.isEmpty()) return null
            // Dedupe by source id, keeping the first (most specific) occurrence.
            val sources = matching.flatMap { it.sources.orEmpty() }.distinctBy { it.id }
            // The most specific region that is not whole-world names the area; a region is
            // whole-world only when its bounds span the full ±90/±180 box.
            val specific = matching.firstOrNull { !isWholeWorld(it) }
            // The name is null when every matching region is whole-world.
            return RegionCorrectionOptions(specific?.name, sources)
        }

        /**
         * Outline rank: 0 when inside [outline]; 1 when within [OUTLINE_MARGIN_DEG] of an edge;
         * null beyond. [outline] is MultiPolygon coordinates
         * `[ polygon: [ ring: [ [lng, lat] ... ] ... ] ]` — outer rings only (holes and other rings
         * are ignored), any polygon may match.
         */
        internal fun outlineRank(outline: List<List<List<List<Double>>>>, lat: Double, lng: Double): Int? {
            var margin = false
            for (poly in outline) {
                val ring = poly.firstOrNull().orEmpty().filter { it.size >= 2 }
                var inside = false
                // j starts at the last vertex, so the closing edge (last to first) is tested too.
                // A ring that repeats its first point adds a zero-length edge.
                var j = ring.lastIndex
                for (i in ring.indices) {
                    val xi = ring[i][0]; val yi = ring[i][1]
                    val xj = ring[j][0]; val yj = ring[j][1]
                    // Ray casting with x = lng and y = lat. The straddle test guarantees yj != yi,
                    // so the division never hits zero.
                    if (((yi > lat) != (yj > lat)) &&
                        (lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)) inside = !inside
                    // Distance to this edge, only until one edge is within the margin.
                    if (!margin) {
                        val dx = xj - xi; val dy = yj - yi
                        val len2 = dx * dx + dy * dy
                        // Projection onto the edge, clamped to the segment. A zero-length edge
                        // measures to its vertex. Example: edge (0,0)-(1,0) and point lng 0.5, lat
                        // 0.03 give t = 0.5 and d = 0.03, within the 0.05 margin.
                        val t = if (len2 > 0) (((lng - xi) * dx + (lat - yi) * dy) / len2).coerceIn(0.0, 1.0) else 0.0
                        val d = hypot(lng - (xi + t * dx), lat - (yi + t * dy))
                        if (d <= OUTLINE_MARGIN_DEG) margin = true
                    }
                    j = i
                }
                // Inside any one polygon ranks 0 at once. The margin flag carries across polygons.
                if (inside) return 0
            }
            return if (margin) 1 else null
        }

        private fun isWholeWorld(region: CorrectionRegion): Boolean {
            val b = region.boundingBox ?: return false
            return b[0] <= -90.0 && b[1] <= -180.0 && b[2] >= 90.0 && b[3] >= 180.0
        }
    }
}
