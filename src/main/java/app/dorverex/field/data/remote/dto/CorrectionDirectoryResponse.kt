/*
 * Wraps a correction directory with a success flag and an optional message.
 */
package app.dorverex.field.data.remote.dto

data class CorrectionDirectoryResponse(
    val success: Boolean,
    val message: String? = null,
    val directory: CorrectionDirectory? = null
)
