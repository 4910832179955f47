package app.dorverex.field.data.repository

/**
 * Summary of one [PointsRepository.syncAllPoints] run. [photosSkipped] counts points that synced
 * without their photo; [errors] holds one "name: reason" line per failed point.
 */
data class SyncResult(
    val totalUnsynced: Int,
    val successCount: Int,
    val failCount: Int,
    val errors: List<String>,
    val photosSkipped: Int,
)
