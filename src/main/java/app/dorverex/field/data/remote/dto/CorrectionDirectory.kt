/*
 * Holds a versioned list of correction regions, and any field may be absent.
 */
package app.dorverex.field.data.remote.dto

data class CorrectionDirectory(
    val version: Int? = null,
    val updatedAt: String? = null,
    val regions: List<CorrectionRegion>? = null
)
