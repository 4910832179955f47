/*
 * Response envelope for a project list: a success flag, plus an optional message, projects and
 * count.
 */
package app.dorverex.field.data.remote.dto

data class ProjectsResponse(
    val success: Boolean,
    val message: String? = null,
    val projects: List<ProjectDto>? = null,
    val count: Int? = null,
)
