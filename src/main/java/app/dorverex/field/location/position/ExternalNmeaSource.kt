package app.dorverex.field.location.position

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A Bluetooth Classic (SPP) external GNSS receiver connection.
 *
 * The user picks a **paired** receiver; the app opens a Serial Port Profile socket and feeds the
 * NMEA lines it reads to an [NmeaFixAssembler].
 */
class ExternalNmeaSource(
    private val context: Context,
    private val scope: CoroutineScope
) : PositionSource {

    override val kind: PositionSourceKind = PositionSourceKind.EXTERNAL_NMEA

    private val _state = MutableStateFlow<ReceiverConnectionState>(ReceiverConnectionState.Disconnected)
    val state: StateFlow<ReceiverConnectionState> = _state.asStateFlow()

    private val _latestFix = MutableStateFlow<Fix?>(null)
    val latestFix: StateFlow<Fix?> = _latestFix.asStateFlow()

    /**
     * Clearing the fix to null emits nothing here, so observers keep their last value.
     */
    override fun observePosition(): Flow<Fix> = _latestFix.filterNotNull()

    /** The raw GGA sentence behind the most recent fix that had a position. */
    @Volatile
    var latestGgaSentence: String? = null
        private set

    private var readJob: Job? = null

    @Volatile
    private var socket: BluetoothSocket? = null

    @Volatile
    private var output: OutputStream? = null

    private val writeLock = Mutex()

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    val isBluetoothAvailable: Boolean
        get() = adapter != null

    val isBluetoothEnabled: Boolean
        get() = try { adapter?.isEnabled == true } catch (_: SecurityException) { false }

    fun hasPermissions(): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun pairedDevices(): List<ReceiverDevice> {
        // Without permission bondedDevices may throw; an empty list is returned.
        if (!hasPermissions()) return emptyList()
        return try {
            // A device with no readable name is listed by its address.
            adapter?.bondedDevices.orEmpty()
                .map { ReceiverDevice(it.name ?: it.address, it.address) }
                .sortedBy { it.name.lowercase(Locale.ROOT) }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    fun connect(device: ReceiverDevice) {
        // Any previous connection is closed and cleared first, so only one read job and socket
        // exist at a time.
        disconnect()
        if (!hasPermissions()) {
            _state.value = ReceiverConnectionState.Failed(
                "Bluetooth permission is needed to connect to a receiver."
            )
            return
        }
        val bt = adapter
        // isBluetoothEnabled reports false when the adapter state cannot be read for lack of
        // permission.
        if (bt == null || !isBluetoothEnabled) {
            _state.value = ReceiverConnectionState.Failed("Turn Bluetooth on, then try again.")
            return
        }

        _state.value = ReceiverConnectionState.Connecting(device)
        readJob = scope.launch(Dispatchers.IO) {
            val attempt = try {
                openSocket(bt, device.address)
            } catch (_: IOException) {
                _state.value = ReceiverConnectionState.Failed(
                    "Couldn't connect to ${device.name}. Check it is switched on and not " +
                        "connected to another app."
                )
                return@launch
            } catch (_: SecurityException) {
                _state.value = ReceiverConnectionState.Failed("Bluetooth permission was denied.")
                return@launch
            }

            // connect() blocks and does not respond to cancellation, so disconnect() may have run
            // meanwhile; the new socket is then closed here instead of being published.
            if (!isActive) {
                closeSocket(attempt)
                return@launch
            }
            // Published only after connect succeeds, so disconnect() never sees a half-open
            // socket.
            socket = attempt
            output = attempt.outputStream
            _state.value = ReceiverConnectionState.Connected(device)

            try {
                readLines(attempt.inputStream)
            } catch (_: IOException) {
                // The link dropped; handled below.
            } finally {
                closeSocket(attempt)
                // Only report a drop if this connection is still the current one — otherwise
                // disconnect() or a reconnect already closed it deliberately.
                if (socket === attempt) {
                    clearConnection()
                    // A cancelled job means disconnect() already set Disconnected, which this must
                    // not overwrite.
                    if (isActive) {
                        _state.value =
                            ReceiverConnectionState.Failed("Lost connection to ${device.name}.")
                    }
                }
            }
        }
    }

    fun disconnect() {
        // Cancelling does not interrupt a blocking read; closing the socket below makes read()
        // throw, which ends the read loop.
        readJob?.cancel()
        readJob = null
        socket?.let { closeSocket(it) }
        clearConnection()
        _state.value = ReceiverConnectionState.Disconnected
    }

    /**
     * Writes raw bytes down the transport. Returns whether the write went through; false when
     * there is no connection or the write failed.
     */
    suspend fun write(bytes: ByteArray, length: Int = bytes.size): Boolean = withContext(Dispatchers.IO) {
        writeLock.withLock {
            // Read under the lock; after clearConnection() it is null and the write returns false.
            val stream = output ?: return@withContext false
            try {
                stream.write(bytes, 0, length)
                stream.flush()
                true
            } catch (_: IOException) {
                false
            }
        }
    }

    /**
     * Cancels any running discovery, then tries the SPP service record on a secure RFCOMM socket
     * first and on an insecure one if that fails. A socket whose connect throws is closed.
     */
    private fun openSocket(bt: BluetoothAdapter, address: String): BluetoothSocket {
        try {
            // A running discovery slows the connection attempt.
            bt.cancelDiscovery()
        } catch (_: SecurityException) {
            // Cancelling discovery is best effort.
        }
        val remote = bt.getRemoteDevice(address)
        return try {
            remote.createRfcommSocketToServiceRecord(SPP_UUID).apply { try { connect() } catch (e: IOException) { close(); throw e } }
        } catch (_: IOException) {
            // If the insecure attempt also throws, the IOException reaches the caller and is
            // reported as a failed connect.
            remote.createInsecureRfcommSocketToServiceRecord(SPP_UUID).apply { try { connect() } catch (e: IOException) { close(); throw e } }
        }
    }

    private fun readLines(input: InputStream) {
        // A fresh assembler per connection keeps partial state from carrying over between
        // receivers.
        val assembler = NmeaFixAssembler(clock = SystemClock::elapsedRealtime)
        val buffer = ByteArray(1024)
        val line = StringBuilder(MAX_LINE)

        while (true) {
            val read = input.read(buffer)
            // End of stream is treated like a dropped link so the finally block reports the loss.
            if (read < 0) throw IOException("stream closed")
            for (i in 0 until read) {
                // Bytes are signed; masking gives 0..255, so 0xB0 is 176 and not -80.
                val value = buffer[i].toInt() and 0xFF
                when {
                    value == '\n'.code -> {
                        if (line.isNotEmpty()) handleLine(line.toString(), assembler)
                        line.setLength(0)
                    }
                    // Ignoring CR lets both CRLF and bare LF end a line.
                    value == '\r'.code -> Unit
                    // Printable ASCII only; an overlong line or any other byte discards the line.
                    value in 32..126 -> {
                        // A line holds at most MAX_LINE (256) characters; the next printable byte
                        // clears it.
                        if (line.length < MAX_LINE) line.append(value.toChar())
                        else line.setLength(0)
                    }
                    else -> line.setLength(0)
                }
            }
        }
    }

    private fun handleLine(line: String, assembler: NmeaFixAssembler) {
        val fix = assembler.accept(line) ?: return
        // Fixes without a position keep the previous GGA sentence.
        if (fix.hasPosition) {
            latestGgaSentence = assembler.lastGga?.raw
        }
        _latestFix.value = fix
    }

    private fun closeSocket(s: BluetoothSocket) {
        try {
            s.close()
        } catch (_: IOException) {
            // Already closed.
        }
    }

    private fun clearConnection() {
        socket = null
        output = null
        // The last fix is stale once the receiver connection is gone.
        _latestFix.value = null
        latestGgaSentence = null
    }

    companion object {
        /** Maximum buffered line length; longer lines are discarded. */
        private const val MAX_LINE = 256

        /** The Serial Port Profile service UUID. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun requiredPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            } else {
                arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
            }
    }
}
