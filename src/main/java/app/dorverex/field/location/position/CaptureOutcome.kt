/*
 * Models a position capture's three results: a captured position, denied permission, or an error
 * message.
 */
package app.dorverex.field.location.position

sealed class CaptureOutcome {
    data class Success(val position: CapturedPosition) : CaptureOutcome()
    data object PermissionDenied : CaptureOutcome()
    data class Error(val message: String) : CaptureOutcome()
}
