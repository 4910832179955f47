/*
 * Defines four receiver link states, and only Connecting and Connected carry the ReceiverDevice
 * involved.
 */
package app.dorverex.field.location.position

/** Observable receiver connection state. */
sealed class ReceiverConnectionState {
    data object Disconnected : ReceiverConnectionState()
    data class Connecting(val device: ReceiverDevice) : ReceiverConnectionState()
    data class Connected(val device: ReceiverDevice) : ReceiverConnectionState()
    /**
     * Failed keeps only a message and does not keep the device.
     */
    data class Failed(val message: String) : ReceiverConnectionState()
}
