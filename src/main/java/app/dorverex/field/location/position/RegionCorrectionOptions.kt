package app.dorverex.field.location.position

import app.dorverex.field.data.remote.dto.CorrectionSourceOption

/** The correction sources available for a region; [regionName] may be null. */
data class RegionCorrectionOptions(
    val regionName: String?,
    val sources: List<CorrectionSourceOption>,
)
