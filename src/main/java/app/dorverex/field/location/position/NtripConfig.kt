package app.dorverex.field.location.position

data class NtripConfig(
    val sourceId: String,
    val label: String,
    val host: String,
    val port: Int,
    val mountpoint: String,
    val username: String,
    val password: String,
) {
    /** Reference to this correction source in the form "ntrip:<sourceId>/<mountpoint>". */
    val correctionRef: String get() = "ntrip:$sourceId/$mountpoint"
}
