/*
 * Response envelope carrying a nullable SchemaData payload with a success flag and an optional
 * message.
 */
package app.dorverex.field.data.remote.dto

data class SchemaResponse(
    val success: Boolean,
    val message: String? = null,
    val schema: SchemaData? = null,
)
