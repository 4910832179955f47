/*
 * Serves one fixed correction stream on the loopback interface. start() binds the port and runs an
 * accept loop. Each client thread reads the request and headers, then sends a sourcetable, a 401,
 * or ICY 200 OK followed by the same precomputed message 1005 frame every intervalMs, reading GGA
 * lines in between into lastGga.
 */
package app.dorverex.stubs

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A stand-in NTRIP caster for tests and local runs, in place of the real caster `NtripSource`
 * talks to. On 127.0.0.1 it answers an NTRIP v1 request for one of its [mountpoints] with
 * `ICY 200 OK` when the Basic credentials match, with the sourcetable for an unknown or empty
 * mountpoint, else `HTTP/1.0 401 Unauthorized`. An accepted client (one thread each) gets an RTCM3
 * frame (message 1005) every [intervalMs] until either side closes; its GGA uploads go to [lastGga].
 */
class NtripCaster(
    private val mountpoints: Set<String>,
    private val username: String,
    private val password: String,
    private val requestedPort: Int = 0,
    private val intervalMs: Long = 200,
) : Closeable {
    /** The port listened on; known once [start] has returned. */
    @Volatile var port: Int = 0
        private set

    /** The last GGA sentence any client uploaded, without its line end. */
    @Volatile var lastGga: String? = null
        private set

    @Volatile private var running = false
    private var server: ServerSocket? = null
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    /** Binds the port and starts accepting connections. */
    fun start(): NtripCaster {
        // Binds to loopback only, so unlike a public caster, no other machine can connect.
        val s = ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        port = s.localPort
        running = true
        thread(name = "ntrip-caster-$port", isDaemon = true) {
            while (running) {
                val client = try { s.accept() } catch (_: IOException) { break }
                clients += client
                thread(name = "ntrip-caster-client", isDaemon = true) { serve(client) }
            }
        }
        return this
    }

    /** Closes the port and every open connection. Idempotent. */
    fun stop() {
        running = false
        try { server?.close() } catch (_: IOException) {}
        clients.forEach { try { it.close() } catch (_: IOException) {} }
        clients.clear()
    }

    override fun close() = stop()

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val input = it.getInputStream()
                val output = it.getOutputStream()
                val request = readLine(input) ?: return
                var auth: String? = null
                while (true) {
                    val line = readLine(input) ?: return
                    if (line.isEmpty()) break
                    if (line.startsWith("Authorization:", ignoreCase = true)) auth = line.substringAfter(':').trim()
                }
                val mount = Regex("^GET /(\\S*) HTTP/1\\.[01]$").find(request)?.groupValues?.get(1)
                when {
                    mount == null || mount !in mountpoints -> write(output, sourcetable())
                    auth != expectedAuth() ->
                        write(output, "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/$mount\"\r\n\r\n")
                    else -> {
                        // NTRIP v1: no headers after the status line, the corrections follow at once.
                        write(output, "ICY 200 OK\r\n")
                        // Always gives the v1 reply, even to a client sending Ntrip-Version:
                        // Ntrip/2.0, which a v2 caster answers with an HTTP/1.1 status line and
                        // headers.
                        it.stream(input, output)
                    }
                }
            }
        } catch (_: IOException) {
            // The client went away or the caster stopped.
        } finally {
            clients -= socket
        }
    }

    /** Sends a frame every [intervalMs]; in between, reads the client's GGA lines until it disconnects. */
    private fun Socket.stream(input: InputStream, output: OutputStream) {
        val partial = StringBuilder()
        var nextSendAt = 0L
        while (running) {
            val now = System.currentTimeMillis()
            if (now >= nextSendAt) {
                output.write(FRAME)
                output.flush()
                nextSendAt = now + intervalMs
                continue
            }
            soTimeout = (nextSendAt - now).toInt().coerceAtLeast(1)
            // A timeout only means the next frame is due; the partial line is kept for the next read.
            val sentence = try { readLine(input, partial) } catch (_: SocketTimeoutException) { continue } ?: return
            partial.setLength(0)
            if (Regex("^\\$..GGA,").containsMatchIn(sentence)) lastGga = sentence
        }
    }

    private fun expectedAuth(): String =
        "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))

    /** NTRIP v1 sourcetable: one STR record per mountpoint. */
    private fun sourcetable(): String {
        val body = mountpoints.joinToString("") {
            "STR;$it;$it;RTCM 3.2;1005(1);2;GPS;STUB;XXX;${STATION_LAT};${STATION_LON};1;0;DorveRex stub caster;none;B;N;9600;\r\n"
        } + "ENDSOURCETABLE\r\n"
        return "SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\nContent-Length: ${body.length}\r\n\r\n$body"
    }

    private fun write(output: OutputStream, text: String) =
        output.run { write(text.toByteArray(Charsets.ISO_8859_1)); flush() }

    /** One CRLF- or LF-ended line, read byte by byte so nothing past it is consumed. */
    private fun readLine(input: InputStream, line: StringBuilder = StringBuilder()): String? {
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            if (line.length < 1024) line.append(b.toChar())
        }
    }

    companion object {
        const val STATION_LAT = 47.5
        const val STATION_LON = 8.0
        private const val STATION_HEIGHT = 500.0
        /**
         * Every client gets this one frame for a fixed station, where a real caster relays the
         * live RTCM messages of the mountpoint's base station.
         */
        private val FRAME = rtcmFrame(encode1005())

        /** RTCM3 framing: preamble 0xD3, 6 zero bits and a 10-bit length, payload, CRC-24Q. */
        fun rtcmFrame(payload: ByteArray): ByteArray {
            val frame = byteArrayOf(0xD3.toByte(), (payload.size shr 8 and 0x03).toByte(), payload.size.toByte()) +
                payload + ByteArray(3)
            val crc = crc24q(frame, payload.size + 3)
            for (k in 0..2) frame[payload.size + 3 + k] = (crc shr (16 - 8 * k)).toByte()
            return frame
        }

        /** CRC-24Q (polynomial 0x1864CFB, initial value 0) over the first [length] bytes. */
        fun crc24q(data: ByteArray, length: Int = data.size): Int {
            var crc = 0
            for (i in 0 until length) {
                crc = crc xor ((data[i].toInt() and 0xFF) shl 16)
                repeat(8) { crc = (crc shl 1).let { c -> if (c and 0x1000000 != 0) c xor 0x1864CFB else c } }
            }
            return crc and 0xFFFFFF
        }

        /** Message 1005: the station's WGS-84 ECEF position in units of 0.1 mm (152 bits). */
        private fun encode1005(): ByteArray {
            val e2 = 6.69437999014e-3 // WGS-84 first eccentricity squared; semi-major axis 6378137 m
            val lat = Math.toRadians(STATION_LAT)
            val lon = Math.toRadians(STATION_LON)
            val n = 6378137.0 / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat))
            val x = (n + STATION_HEIGHT) * Math.cos(lat) * Math.cos(lon)
            val y = (n + STATION_HEIGHT) * Math.cos(lat) * Math.sin(lon)
            val z = (n * (1 - e2) + STATION_HEIGHT) * Math.sin(lat)
            val bits = StringBuilder()
            fun put(value: Long, width: Int) {
                for (i in width - 1 downTo 0) bits.append(if (value shr i and 1L == 1L) '1' else '0')
            }
            put(1005, 12); put(1, 12); put(0, 6) // station 1, ITRF year unset
            put(0b1000, 4) // GPS only; a physical reference station
            put(Math.round(x * 10_000), 38); put(0, 2)
            put(Math.round(y * 10_000), 38); put(0, 2)
            put(Math.round(z * 10_000), 38)
            return ByteArray(bits.length / 8) { i -> bits.substring(i * 8, i * 8 + 8).toInt(2).toByte() }
        }
    }
}
