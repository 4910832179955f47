/*
 * Describes a named region with optional bounds, an outline and the correction sources it offers.
 */
package app.dorverex.field.data.remote.dto

data class CorrectionRegion(
    val id: String? = null,
    val name: String,
    val boundingBox: List<Double>? = null,
    val sources: List<CorrectionSourceOption>? = null,
    val outline: List<List<List<List<Double>>>>? = null
)
