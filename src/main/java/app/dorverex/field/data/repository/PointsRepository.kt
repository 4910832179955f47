package app.dorverex.field.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.Log

import app.dorverex.field.data.geo.FeatureGeometry
import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.local.dao.CollectedPointDao
import app.dorverex.field.data.local.dao.ProjectSchemaDao
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.data.local.entity.ProjectSchemaEntity
import app.dorverex.field.data.remote.ApiService
import app.dorverex.field.data.remote.dto.CreatePointRequest
import app.dorverex.field.data.remote.dto.CreatePointResponse
import app.dorverex.field.data.remote.dto.CustomFieldDto
import app.dorverex.field.data.remote.dto.ObjectTypeDto
import app.dorverex.field.data.remote.dto.PointDto
import app.dorverex.field.data.remote.dto.StatusOptionDto
import app.dorverex.field.data.remote.serverErrorMessage

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.Flow

// Longest edge + size cap for a point photo before it's uploaded.
private const val MAX_PHOTO_DIMEN = 1600
/**
 * 5 * 1024 * 1024 = 5,242,880 bytes.
 */
private const val MAX_PHOTO_BYTES = 5 * 1024 * 1024

/**
 * Repository that manages local point storage and syncing with the server.
 * Photos are encoded as base64 at sync time.
 */
class PointsRepository(
    private val dao: CollectedPointDao,
    private val schemaDao: ProjectSchemaDao,
    private val api: ApiService,
    private val context: Context
) {
    private val gson = Gson()
    // Local point storage
    val allPoints: Flow<List<CollectedPointEntity>> = dao.getAllPoints()

    fun getUnsyncedPoints(): Flow<List<CollectedPointEntity>> = dao.getUnsyncedPoints()

    val totalCount: Flow<Int> = dao.getTotalCount()

    val unsyncedCount: Flow<Int> = dao.getUnsyncedCount()

    val syncedCount: Flow<Int> = dao.getSyncedCount()

    suspend fun getPointById(id: Long): CollectedPointEntity? = dao.getPointById(id)

    suspend fun savePoint(point: CollectedPointEntity): Long = dao.insertPoint(point)

    suspend fun updatePoint(point: CollectedPointEntity) {
        dao.updatePoint(point)
    }

    suspend fun deletePoint(id: Long) {
        dao.deletePointById(id)
    }

    suspend fun clearSyncedPoints() {
        dao.clearSyncedPoints()
    }

    /**
     * Encodes a local photo URI as a base64 data URL, compressed to keep the
     * upload small and memory usage low. Returns null if the photo can't be
     * read.
     */
    private fun encodePhotoAsBase64(photoPath: String?): String? {
        if (photoPath.isNullOrBlank()) return null
        return try {
            val uri = Uri.parse(photoPath)
            // First pass: bounds only, so we can compute a safe sample size
            // without ever loading the full-resolution image into memory.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val boundsStream = context.contentResolver.openInputStream(uri) ?: return null
            boundsStream.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // Non-positive bounds mean the decoder could not read the data as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight)
            }
            // The bounds stream is already consumed, so the image is reopened for the real decode.
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return null

            // Apply the EXIF rotation explicitly so the photo uploads the
            // right way up.
            val bitmap = applyExifRotation(uri, decoded)

            // Compress as JPEG, stepping the quality down until the result
            // fits under MAX_PHOTO_BYTES.
            var quality = 85
            var out = compressToJpeg(bitmap, quality)
            // Quality runs 85, 70, 55, 40, so there are at most four compressions. A photo still
            // over MAX_PHOTO_BYTES at 40 is dropped below rather than sent oversized.
            while (out.size > MAX_PHOTO_BYTES && quality > 40) {
                quality -= 15
                out = compressToJpeg(bitmap, quality)
            }
            // The bitmap is not used after compression, and it may be the rotated copy, which
            // nothing else holds.
            bitmap.recycle()
            if (out.size > MAX_PHOTO_BYTES) return null
            "data:image/jpeg;base64," + Base64.encodeToString(out, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            // Degrade gracefully to "no photo": the point still syncs.
            null
        }
    }

    /**
     * Power-of-two sample size, doubled while either side, halved again,
     * would still reach MAX_PHOTO_DIMENSION.
     */
    private fun sampleSizeFor(width: Int, height: Int): Int {
        // Example: 4000x3000 gives sample 2, since 4000/2 = 2000 still reaches 1600 but 4000/4 =
        // 1000 does not, so it decodes at 2000x1500. A decoded side can therefore stay above
        // MAX_PHOTO_DIMENSION, up to just under twice it. Sizes where neither half reaches 1600
        // keep sample 1.
        var sample = 1
        while (width / (sample * 2) >= MAX_PHOTO_DIMENSION ||
            height / (sample * 2) >= MAX_PHOTO_DIMENSION
        ) {
            sample *= 2
        }
        return sample
    }

    private fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.toByteArray()
        }

    /** Returns [bitmap] rotated to match its EXIF orientation tag. */
    private fun applyExifRotation(uri: Uri, bitmap: Bitmap): Bitmap {
        val degrees = try {
            // A third stream is opened because both decode passes have consumed theirs. A null
            // stream also leaves the bitmap unrotated.
            val orientation = context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } ?: return bitmap
            // Only the three pure rotations are handled. Mirrored or transposed orientations fall
            // to else and upload unrotated.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> return bitmap // no rotation needed
            }
        } catch (_: Exception) {
            return bitmap
        }
        return try {
            // A new rotated bitmap is allocated before the original is freed;
            // on low memory that allocation can throw, so keep the unrotated
            // original rather than crashing the sync.
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            // The identity check keeps the returned bitmap from being recycled if createBitmap
            // hands back the same instance.
            if (rotated !== bitmap) bitmap.recycle()
            rotated
        } catch (_: OutOfMemoryError) {
            bitmap
        }
    }

    private fun decodeCustomData(json: String?): Map<String, String>? {
        // Blank or malformed custom data becomes null, so the point still syncs without custom
        // fields.
        if (json.isNullOrBlank()) return null
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            gson.fromJson<Map<String, String>>(json, type)
        } catch (_: Exception) {
            null
        }
    }

    /** Uploads a single point to the server and marks it as synced locally. */
    suspend fun syncPoint(token: String, projectId: Long, point: CollectedPointEntity): Result<CreatePointResponse> {
        return try {
            val photoBase64 = encodePhotoAsBase64(point.photoPath)
            // Flag photos that exist on the phone but couldn't be read, so a
            // "synced without photo" result is visible instead of silent.
            if (point.photoPath != null && photoBase64 == null) {
                Log.w("PointsRepository", "Photo for point ${point.id} could not be encoded; uploading without it")
            }
            val kind = point.geometryKind
            // For POINT the stored vertices are ignored. An empty list sends null geometry and
            // vertexMeta.
            val vertices = if (kind != GeometryKind.POINT) point.vertices else emptyList()
            // A geometry with too few vertices is failed here with a clear
            // reason instead of being uploaded; it stays unsynced.
            if (kind != GeometryKind.POINT && vertices.size < kind.minVertices) {
                return Result.failure(Exception(
                    "This ${kind.label.lowercase()} has ${vertices.size} vertices; at least ${kind.minVertices} are needed."
                ))
            }
            val request = CreatePointRequest(
                projectId = projectId,
                name = point.name.ifBlank { null },
                collectedAt = point.collectedAt,
                latitude = point.latitude,
                longitude = point.longitude,
                accuracy = point.accuracy,
                altitude = point.altitude,
                fixQuality = point.fixQuality,
                accuracyBasis = point.accuracyBasis,
                positionSource = point.positionSource,
                correctionRef = point.correctionRef,
                satellitesUsed = point.satellitesUsed,
                hdop = point.hdop,
                sampleCount = point.sampleCount,
                objectTypeId = point.objectTypeId,
                notes = point.notes,
                status = point.status,
                customData = decodeCustomData(point.customDataJson),
                photos = photoBase64?.let { listOf(it) },
                geometryType = point.geometryType,
                geometry = vertices.takeIf { it.isNotEmpty() }
                    ?.let { FeatureGeometry.toGeoJson(kind, it) },
                vertexMeta = vertices.takeIf { it.isNotEmpty() }
                    ?.let { FeatureGeometry.vertexMeta(it) }
            )
            val response = api.createPoint("Bearer $token", request)
            // Success needs both an HTTP 2xx and the body's own success flag. A 2xx with success
            // false is still a failure.
            if (response.isSuccessful && response.body()?.success == true) {
                val body = response.body()!!
                dao.markAsSynced(
                    localId = point.id,
                    syncedAt = System.currentTimeMillis(),
                    remoteId = body.point?.id ?: 0L,
                    projectId = projectId,
                    name = body.point?.name
                )
                Result.success(body)
            } else {
                // The body's message takes priority over the generic server error text.
                val error = response.body()?.message ?: response.serverErrorMessage("Sync failed")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Downloads the server's points for a project. */
    suspend fun fetchRemotePoints(token: String, projectId: Long): Result<List<PointDto>> {
        return try {
            val response = api.getPoints("Bearer $token", projectId)
            if (response.isSuccessful && response.body()?.success == true) {
                // A successful response without a points list is treated as an empty project.
                Result.success(response.body()?.points ?: emptyList())
            } else {
                // Unlike syncPoint, this falls back to a fixed message rather than
                // serverErrorMessage.
                Result.failure(Exception(response.body()?.message ?: "Failed to load server points"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Syncs all unsynced points to the given project. Returns the result summary. */
    suspend fun syncAllPoints(token: String, projectId: Long): SyncResult {
        // Points are sent one at a time from this snapshot. A failure is recorded and does not
        // stop the rest.
        val unsynced = dao.getUnsyncedPointsList()
        var successCount = 0
        var failCount = 0
        var photosSkipped = 0
        val errors = mutableListOf<String>()

        for (point in unsynced) {
            // This decodes the photo separately from syncPoint, only to count successful uploads
            // that went without their photo.
            val photoLost = point.photoPath != null && encodePhotoAsBase64(point.photoPath) == null
            val result = syncPoint(token, projectId, point)
            if (result.isSuccess) {
                successCount++
                if (photoLost) photosSkipped++
            } else {
                failCount++
                errors.add("${point.displayName}: ${result.exceptionOrNull()?.message}")
            }
        }

        return SyncResult(
            totalUnsynced = unsynced.size,
            successCount = successCount,
            failCount = failCount,
            errors = errors,
            photosSkipped = photosSkipped
        )
    }

    // ================================
    // Project Schema Caching
    // ================================

    suspend fun getCachedSchema(projectId: Long): CachedSchema? {
        val entity = schemaDao.getSchema(projectId) ?: return null
        // If any one stored list fails to parse, the whole schema is treated as not cached. A list
        // stored as JSON null reads back as empty.
        return try {
            CachedSchema(
                projectName = entity.projectName,
                objectTypes = gson.fromJson(entity.objectTypesJson, Array<ObjectTypeDto>::class.java)?.toList() ?: emptyList(),
                customFields = gson.fromJson(entity.customFieldsJson, Array<CustomFieldDto>::class.java)?.toList() ?: emptyList(),
                statuses = gson.fromJson(entity.statusesJson, Array<StatusOptionDto>::class.java)?.toList() ?: emptyList()
            )
        } catch (_: Exception) {
            null
        }
    }

    suspend fun cacheSchema(
        projectId: Long,
        projectName: String?,
        objectTypes: List<ObjectTypeDto>,
        customFields: List<CustomFieldDto>,
        statuses: List<StatusOptionDto>
    ) {
        // The lists are stored as Gson JSON strings, and getCachedSchema parses them back with the
        // same element types.
        schemaDao.upsert(
            ProjectSchemaEntity(
                projectId = projectId,
                projectName = projectName,
                objectTypesJson = gson.toJson(objectTypes),
                customFieldsJson = gson.toJson(customFields),
                statusesJson = gson.toJson(statuses)
            )
        )
    }

    companion object {
        /** Dimension threshold used when choosing the decode sample size. */
        private const val MAX_PHOTO_DIMENSION = 1600

        /** Upper bound for an encoded photo's size in bytes. */
        private const val MAX_PHOTO_BYTES = 5 * 1024 * 1024
    }
}
