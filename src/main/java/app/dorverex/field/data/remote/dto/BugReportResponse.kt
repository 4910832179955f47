/*
 * Reports whether a bug report was accepted, with an optional message and reference.
 */
package app.dorverex.field.data.remote.dto

data class BugReportResponse(
    val success: Boolean,
    val message: String? = null,
    val reference: String? = null
)
