package app.dorverex.field.data.remote.dto

import com.google.gson.annotations.SerializedName

/** Project metadata as returned by the server. */
data class ProjectDto(
    val id: Long,
    val name: String,
    val description: String? = null,
    val location: String? = null,
    val status: String? = null,
    @SerializedName("project_type") val projectType: String? = null,
    // Server-derived display labels for data points.
    @SerializedName("object_label") val objectLabel: String? = null,
    @SerializedName("object_label_plural") val objectLabelPlural: String? = null,
    @SerializedName("member_count") val memberCount: Int? = null,
    @SerializedName("point_count") val pointCount: Int? = null,
    // The caller's effective role on this project.
    @SerializedName("effective_role") val effectiveRole: String? = null,
) {
    /**
     * Collection is blocked only when the caller is an explicit "viewer"
     * (read-only). An absent role permits collection.
     */
    val canCollect: Boolean
        get() = effectiveRole != "viewer"
}
