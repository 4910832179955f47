/*
 * Response envelope pairing a success flag with a single ProjectDto, which may be null.
 */
package app.dorverex.field.data.remote.dto

data class ProjectDetailResponse(
    val success: Boolean,
    val data: ProjectDto? = null,
)
