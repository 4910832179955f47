/*
 * Picks a position from a live status and looks up the correction options for those coordinates in
 * the given directory.
 */
package app.dorverex.field.ui.screens.collect

import app.dorverex.field.data.remote.dto.CorrectionDirectory
import app.dorverex.field.location.position.CorrectionSourceDirectory
import app.dorverex.field.location.position.LiveFixStatus
import app.dorverex.field.location.position.RegionCorrectionOptions

internal fun correctionOptionsOf(
    status: LiveFixStatus?,
    directory: CorrectionDirectory?,
): RegionCorrectionOptions? {
    // The fix is preferred, then receiverFix, then internalFix; the first non-null one is used.
    val active = status?.fix ?: status?.receiverFix ?: status?.internalFix
    // A missing status, position or directory gives null with no lookup.
    if (active == null || directory == null) return null
    return CorrectionSourceDirectory.lookup(directory, active.latitude, active.longitude)
}
