package app.dorverex.field.location.position

/** Observable state of the NTRIP consumer. */
sealed class NtripState {
    data object Idle : NtripState()

    data class Connecting(val config: NtripConfig, val attempt: Int) : NtripState()

    data class Streaming(
        val config: NtripConfig,
        val bytesReceived: Long,
        /** Elapsed-realtime timestamp, in milliseconds, of the last received data. */
        val lastDataAtElapsedMs: Long,
    ) : NtripState()

    /**
     * Unlike Connecting and Streaming, config is nullable here, so a failure may carry none.
     */
    data class Failed(val config: NtripConfig?, val message: String) : NtripState()
}
