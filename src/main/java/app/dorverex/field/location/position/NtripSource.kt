package app.dorverex.field.location.position

import android.os.SystemClock
import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * NTRIP client: logs into a caster's mountpoint, streams RTCM corrections,
 * and forwards them verbatim to the RTK receiver over its link.
 *
 * It owns no position fixes — it observes the [ExternalNmeaSource] it feeds. That
 * receiver is the only gateway to the receiver, so without a connected chip there is
 * nowhere to deliver corrections to; [start] fails fast rather than streaming into a
 * void. The client reports the receiver's last GGA once the caster accepts the request,
 * and again periodically (NTRIP's "position upload").
 */
class NtripSource(
    private val receiver: ExternalNmeaSource,
    private val scope: CoroutineScope,
) : PositionSource {

    /** The fixes come from the receiver this client feeds — the caster supplies only the
     *  correction stream, never a position — so the kind matches the underlying link. */
    override val kind = PositionSourceKind.EXTERNAL_NMEA

    /** Positions are the receiver's; see [observePosition]. */
    override fun observePosition(): Flow<Fix> = receiver.observePosition()

    private val _state = MutableStateFlow<NtripState>(NtripState.Idle)
    /** Connection state for the UI. */
    val state: StateFlow<NtripState> = _state.asStateFlow()

    /**
     * Whether corrections are actually being delivered right now — the state is
     * `Streaming` and the last byte arrived recently. A caster connection is TCP,
     * so it can stay "open" through a network drop; judging delivery by elapsed
     * silence catches that.
     */
    fun isDelivering(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Boolean {
        // Example: with last data at 100 000 ms, now = 115 000 counts as delivering, while 115 001
        // does not.
        val s = _state.value
        return s is NtripState.Streaming &&
            nowElapsedMs - s.lastDataAtElapsedMs <= STALE_AFTER_MS
    }

    private var job: Job? = null
    /** Open socket, held so [stop] can unblock a pending read. */
    @Volatile private var activeSocket: Socket? = null
    /** Corrections delivered this session — resets the backoff once it proves useful. */
    @Volatile private var sessionBytes: Long = 0

    /** Connect to [config]'s caster and start forwarding corrections. Any running session is stopped first. */
    fun start(config: NtripConfig) {
        stop()
        job = scope.launch(Dispatchers.IO) {
            var attempt = 0
            while (isActive) {
                attempt++
                // Checked fresh on every attempt: the receiver can drop at any time, and
                // streaming corrections to a dead link is worse than failing.
                if (receiver.state.value !is ReceiverConnectionState.Connected) {
                    _state.value = NtripState.Failed(
                        config, "Connect the RTK receiver first. Corrections are sent to it.",
                    )
                    break
                }
                _state.value = NtripState.Connecting(config, attempt)
                val error = runSession(config)
                // After stop() the job is cancelled, so breaking here keeps a late error from
                // overwriting the Idle state that stop() set.
                if (!isActive) break
                // A session that delivered corrections was a good one: the
                // link broke for some other reason, so the caster's side is
                // fine and a reconnect starts from a clean slate.
                if (sessionBytes > 0) attempt = 1
                if (error is FatalNtripError || attempt >= MAX_ATTEMPTS) {
                    _state.value = NtripState.Failed(config, error.message ?: "Connection to the caster failed.")
                    break
                }
                _state.value = NtripState.Failed(config, "${error.message} Retrying…")
                delay(RETRY_DELAY_MS)
            }
        }
    }

    /** Disconnect and stop. Idempotent. */
    fun stop() {
        job?.cancel(); job = null
        try { activeSocket?.close() } catch (_: IOException) {}
        activeSocket = null
        _state.value = NtripState.Idle
    }

    /** An error retrying cannot fix, such as a missing mountpoint or rejected credentials. */
    private class FatalNtripError(message: String) : IOException(message)

    /**
     * One connect → stream cycle. Returns why it ended; a [FatalNtripError] means
     * retrying cannot help, any other error means the link died and may well come back.
     */
    private suspend fun runSession(config: NtripConfig): Exception {
        val socket = Socket()
        /**
         * Published before connect() so that stop() can close the socket and abort a pending
         * connect or read, not only an established stream.
         */
        activeSocket = socket
        sessionBytes = 0
        return try {
            socket.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            output.write(buildRequest(config).toByteArray(Charsets.ISO_8859_1))
            output.flush()

            // Read the caster's reply (status line + headers) before the RTCM stream begins.
            readResponseHeader(input)

            // Upload the receiver's position (GGA) so the caster knows where to compute corrections.
            sendGga(output)
            // Stamped now with 0 bytes, so isDelivering() reports true for up to STALE_AFTER_MS
            // before the first correction arrives. After stop() (job cancelled) the Idle it set stays.
            _state.update { if (coroutineContext.isActive) NtripState.Streaming(config, 0, SystemClock.elapsedRealtime()) else it }

            var bytes = 0L
            var lastGgaAt = SystemClock.elapsedRealtime()
            val buf = ByteArray(4096)
            while (true) {
                // A blocking read does not observe coroutine cancellation, so the loop checks it
                // between reads. stop() closing the socket is what wakes a read that is still
                // blocked.
                if (!coroutineContext.isActive) return IOException("Stopped.")
                val n = try {
                    input.read(buf)
                } catch (_: SocketTimeoutException) {
                    // No bytes for READ_TIMEOUT_MS: the link stalled.
                    break
                }
                if (n < 0) return IOException("The caster closed the connection.")
                if (n > 0) {
                    // A failed write means the receiver link is gone, so the error is fatal and no
                    // reconnect to the caster is attempted.
                    if (!receiver.write(buf, n)) {
                        return FatalNtripError(
                            "Lost the link to the receiver, so corrections can't be delivered.",
                        )
                    }
                    bytes += n
                    sessionBytes = bytes
                    _state.update {
                        if (coroutineContext.isActive) NtripState.Streaming(config, bytes, SystemClock.elapsedRealtime()) else it
                    }
                }
                val now = SystemClock.elapsedRealtime()
                // The GGA check runs only after a read returns, so during silence the gap between
                // uploads can stretch up to READ_TIMEOUT_MS.
                if (now - lastGgaAt >= GGA_INTERVAL_MS) { sendGga(output); lastGgaAt = now }
            }
            // Reached only when a read timed out, after READ_TIMEOUT_MS without a byte.
            IOException("The caster stopped sending corrections.")
        } catch (e: FatalNtripError) {
            e
        } catch (_: IOException) {
            // Covers a refused, reset or timed-out connection, or one dropped mid-stream.
            IOException("Couldn't reach the caster (${config.host}).")
        } finally {
            // Runs on every exit, including fatal errors and cancellation, so no socket outlives
            // its session.
            try { socket.close() } catch (_: IOException) {}
        }
    }

    /** The NTRIP v1 client request, with Basic auth when a username is set. */
    private fun buildRequest(config: NtripConfig): String = buildString {
        append("GET /").append(config.mountpoint).append(" HTTP/1.0\r\n")
        append("User-Agent: NTRIP DorveRex/1.1\r\n")
        append("Accept: */*\r\n")
        if (config.username.isNotEmpty()) {
            // NO_WRAP keeps the token on one line. Wrapped output would break the header across
            // lines.
            val token = Base64.encodeToString(
                "${config.username}:${config.password}".toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
            append("Authorization: Basic ").append(token).append("\r\n")
        }
        append("Connection: close\r\n\r\n")
    }

    /** Read and validate the caster's response, consuming the headers up to the blank line. */
    private fun readResponseHeader(input: InputStream) {
        val status = readLine(input) ?: throw IOException("The caster did not respond.")
        // A sourcetable means the mountpoint doesn't exist on that caster.
        if (status.startsWith("SOURCETABLE", ignoreCase = true)) {
            throw FatalNtripError("That mountpoint doesn't exist on this caster.")
        }
        // ICY 200 OK (v1), HTTP/1.x 200 OK (v2), or failure.
        val ok = Regex("^(ICY|HTTP/1\\.[01]) 200").containsMatchIn(status)
        if (!ok) {
            if (status.contains(" 401")) throw FatalNtripError("The caster rejected the username or password.")
            // Truncated so an unexpected binary or oversized reply stays readable in the message.
            throw FatalNtripError("The caster refused the connection: ${status.take(80)}")
        }
        // An ICY reply has no headers and RTCM follows the status line directly. Only HTTP replies
        // carry headers that must be consumed up to the blank line.
        if (status.startsWith("HTTP", ignoreCase = true)) {
            while (true) {
                val header = readLine(input) ?: break
                if (header.isEmpty()) break // blank line ends the headers
            }
        }
    }

    /** Report the receiver's current position so corrections can be computed (VRS casters). */
    private fun sendGga(output: OutputStream) {
        val gga = receiver.latestGgaSentence ?: return
        try {
            output.write("$gga\r\n".toByteArray(Charsets.ISO_8859_1))
            output.flush()
        } catch (_: IOException) { /* corrections still flow without a position */ }
    }

    /** Read one line (at most 512 chars) byte-at-a-time, so no RTCM bytes past a line end are consumed. */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            // Each byte maps to one Latin-1 char, matching the ISO_8859_1 encoding used for
            // writes.
            line.append(b.toChar())
            // The cap bounds memory when binary data without a newline arrives. The partial line
            // is returned as is.
            if (line.length >= 512) return line.toString()
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 5
        const val RETRY_DELAY_MS = 5_000L
        const val CONNECT_TIMEOUT_MS = 15_000

        /** Close a silent socket rather than leave it open indefinitely. */
        const val READ_TIMEOUT_MS = 30_000

        /** How often the GGA is re-sent to the caster. */
        const val GGA_INTERVAL_MS = 10_000L

        /** How old the last correction may be before delivery counts as stale. */
        const val STALE_AFTER_MS = 15_000L
    }
}
