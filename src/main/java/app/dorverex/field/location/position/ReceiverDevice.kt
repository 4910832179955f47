package app.dorverex.field.location.position

/** A receiver device identified by its name and address. */
data class ReceiverDevice(val name: String, val address: String)
