package app.dorverex.field.receiver

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.MainActivity
import app.dorverex.field.TestApp
import app.dorverex.field.location.position.AccuracyBasis
import app.dorverex.field.location.position.ExternalNmeaSource
import app.dorverex.field.location.position.NmeaParser
import app.dorverex.field.location.position.NtripState
import app.dorverex.field.location.position.PositionSourceKind
import app.dorverex.field.location.position.ReceiverConnectionState
import app.dorverex.field.location.position.ReceiverDevice
import app.dorverex.field.ui.screens.collect.CollectUiState
import app.dorverex.field.ui.screens.collect.CollectViewModel
import app.dorverex.field.waitForText
import app.dorverex.stubs.NtripCaster
import app.dorverex.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

/** An NMEA sentence with its checksum: `$`, the body, `*` and the XOR of the body as two hex digits. */
internal fun nmea(body: String) = "\$$body*%02X".format(body.fold(0) { x, c -> x xor c.code })

internal fun bluetoothAdapter() = TestApp.app.getSystemService(BluetoothManager::class.java)!!.adapter

/** Grants the Bluetooth permissions, turns the adapter on and bonds [receivers]. */
internal fun pair(vararg receivers: ReceiverDevice) {
    shadowOf(TestApp.app).grantPermissions(*ExternalNmeaSource.requiredPermissions())
    val adapter = bluetoothAdapter()
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(receivers.map { r ->
        adapter.getRemoteDevice(r.address).also {
            shadowOf(it).setName(r.name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }
    }.toSet())
}

/**
 * The receiver's end of the SPP socket (Robolectric hands every device the same one): a thread
 * feeds RTK-fixed GGA+GST pairs at 47.5, 8.0 every 100 ms, another keeps what the app writes.
 */
internal class ReceiverLink : Closeable {
    private val socket = shadowOf(
        bluetoothAdapter().getRemoteDevice("00:11:22:33:44:00").createRfcommSocketToServiceRecord(ExternalNmeaSource.SPP_UUID),
    )
    private val sink = ByteArrayOutputStream()
    private val drain = thread(isDaemon = true) {
        val buf = ByteArray(256)
        runCatching {
            while (true) {
                val n = socket.outputStreamSink.read(buf)
                if (n < 0) break
                synchronized(sink) { sink.write(buf, 0, n) }
            }
        }
    }
    private var feeder: Thread? = null

    /** What the app wrote to the receiver so far. */
    val written: ByteArray get() = synchronized(sink) { sink.toByteArray() }

    fun startFeeding() {
        feeder = thread(isDaemon = true) {
            var n = 0
            runCatching {
                while (true) {
                    // The height changes so that no two fixes are equal (a StateFlow drops repeats).
                    val utc = "%06d.%d0".format(Locale.ROOT, 120000 + n / 10, n % 10)
                    val alt = "%.2f".format(Locale.ROOT, 500 + n % 10 * 0.01)
                    val text = nmea("GPGST,$utc,0.012,0.010,0.008,15.0,0.009,0.012,0.020") + "\r\n" +
                        nmea("GPGGA,$utc,4730.0000,N,00800.0000,E,4,14,0.7,$alt,M,47.0,M,1.0,0001") + "\r\n"
                    socket.inputStreamFeeder.write(text.toByteArray())
                    n++
                    Thread.sleep(100)
                }
            }
        }
    }

    override fun close() {
        feeder?.interrupt()
        drain.interrupt()
        runCatching { socket.inputStreamFeeder.close() }
    }
}

/** Jobs 10 and 11: the position source, a Bluetooth receiver as the live fix, NTRIP corrections to it. */
@RunWith(AndroidJUnit4::class)
class ReceiverTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val caster = NtripCaster(setOf("STUBVALLEY"), "surveyor", "s3cret").start()
    private val stub = StubServer().apply { start(casterPort = caster.port) }
    private var link: ReceiverLink? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() = TestApp.launch().also { scenario = it }

    private val collectState: CollectUiState
        get() = ViewModelProvider(TestApp.activity(scenario!!) as ComponentActivity)[CollectViewModel::class.java].uiState.value

    @Before fun setUp() {
        ShadowBluetoothDevice.reset()
        TestApp.reset()
        TestApp.returningUser(stub.url, "t0k3n")
    }

    @After fun tearDown() {
        scenario?.close()
        TestApp.app.positionManager.ntrip.stop()
        TestApp.app.positionManager.external.disconnect()
        link?.close()
        caster.stop()
        stub.shutdown()
    }

    private fun launchWithPhoneFix() {
        launch()
        compose.waitForText("Searching…")
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.5; longitude = 8.0; accuracy = 3f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val locations = shadowOf(TestApp.app.getSystemService(LocationManager::class.java))
        compose.waitUntil(10_000) { locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        locations.simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForText("±3.0 m")
    }

    private fun openSourceDialog() = compose.onNodeWithContentDescription("Accuracy", substring = true).performClick()

    private fun acquire(): CollectUiState {
        compose.onNodeWithText("Acquire location").performScrollTo().performClick()
        compose.waitForText("RTK fixed · 5 samples", substring = true)
        return collectState
    }

    @Test fun pairedReceiverBecomesTheLiveFixAndCapturesRtk() {
        val zeta = ReceiverDevice("Zeta RTK", "00:11:22:33:44:02")
        pair(ReceiverDevice("Alpha GNSS", "00:11:22:33:44:01"), zeta)
        runBlocking { TestApp.app.userPreferences.saveLastReceiverAddress(zeta.address) }
        launchWithPhoneFix()
        compose.onNodeWithContentDescription("Accuracy ±3.0 m. Phone GPS", substring = true).assertExists()

        openSourceDialog()
        compose.onNodeWithText("This phone's GPS").assertExists()
        compose.onNodeWithText("Add receiver or dual-antenna GNSS").performClick()
        compose.waitForText("Paired devices")
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("last used first", top("Zeta RTK") < top("Alpha GNSS"))
        compose.onNodeWithText("Zeta RTK").performClick()
        compose.waitForText("No fix")

        link = ReceiverLink().apply { startFeeding() }
        compose.waitForText("±1.5 cm")
        val captured = acquire()
        assertEquals("receiver", captured.correctionRef)
        assertEquals(PositionSourceKind.EXTERNAL_NMEA, captured.positionSource)
        assertEquals(AccuracyBasis.RECEIVER_GST, captured.accuracyBasis)
        assertEquals(47.5, captured.latitude!!, 1e-9)

        openSourceDialog()
        compose.onNodeWithText("Zeta RTK · RTK fixed · ready to collect").assertExists()
        compose.onNodeWithContentDescription("Remove Zeta RTK").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Zeta RTK", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithContentDescription("Accuracy ±3.0 m. Phone GPS", substring = true).assertExists()
        assertEquals(ReceiverConnectionState.Disconnected, TestApp.app.positionManager.external.state.value)
    }

    @Test fun addingADeviceExplainsPermissionAndBluetoothState() {
        val activity = TestApp.activity(launch())
        compose.waitForText("Searching…")
        fun addDevice(expect: String, grant: Boolean? = null) {
            openSourceDialog()
            compose.onNodeWithText("Add receiver or dual-antenna GNSS").performClick()
            if (grant != null) {
                compose.waitUntil(10_000) { shadowOf(activity).lastRequestedPermission != null }
                val request = shadowOf(activity).lastRequestedPermission
                assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
                if (grant) shadowOf(TestApp.app).grantPermissions(*request.requestedPermissions)
                val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result },
                )
            }
            compose.waitForText(expect)
            compose.onNodeWithText("OK").performClick()
        }
        addDevice("Bluetooth permission is needed to connect a receiver.", grant = false)
        addDevice("Bluetooth is off. Turn it on, then try again.", grant = true)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        addDevice("Bluetooth is not available on this device.")
    }

    /** Opens the dialog of the free, verified source; returns the prefilled mountpoint and username. */
    private fun startCorrections(password: String, mountpoint: String? = null, username: String? = null): Pair<String, String> {
        compose.onAllNodesWithText("Use")[0].performScrollTo().performClick()
        compose.waitForText("Start corrections")
        val field = { label: String -> compose.onNode(hasSetTextAction() and hasText(label)) }
        val shown = { label: String -> field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text }
        val prefilled = shown("Mountpoint") to shown("Username")
        mountpoint?.let { field("Mountpoint").performTextReplacement(it) }
        username?.let { field("Username").performTextReplacement(it) }
        field("Password").performTextReplacement(password)
        compose.onNodeWithText("Start corrections").performClick()
        return prefilled
    }

    @Test fun paidOrUnverifiedSourceIsConfirmedBeforeItsNtripDialog() {
        runBlocking { TestApp.app.correctionDirectory.refresh() }
        launchWithPhoneFix()
        compose.waitForText("Valley VRS Pro")
        // The action, not a tap: on this small screen the floating report button covers the second "Use".
        val use = { compose.onAllNodesWithText("Use")[1].performSemanticsAction(SemanticsActions.OnClick) }
        use()
        compose.waitForText("Use Valley VRS Pro?")
        compose.waitForText("Cost: paid\nThis source is unverified.")
        compose.onNodeWithText("Cancel").performClick()
        compose.waitUntil { compose.onAllNodesWithText("Use Valley VRS Pro?").fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodesWithText("Start corrections").fetchSemanticsNodes().isEmpty())
        use()
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Start corrections")
        compose.onNodeWithText("127.0.0.1:${caster.port}").assertExists()
    }

    @Test fun correctionsForThePositionStreamFromTheCasterToTheReceiver() {
        val rover = ReceiverDevice("Rover", "00:11:22:33:44:03")
        pair(rover)
        runBlocking {
            TestApp.app.userPreferences.addSavedReceiver(rover)
            // The start-up refresh ran when the Application was created, before the test set the server URL.
            TestApp.app.correctionDirectory.refresh()
        }
        launchWithPhoneFix()
        compose.waitForText("Corrections · Stub Valley")
        compose.onNodeWithText("SBAS satellite augmentation").assertExists()

        assertEquals("STUBVALLEY" to "", startCorrections("s3cret", username = "surveyor"))
        compose.waitForText("Corrections failed: Connect the RTK receiver first. Corrections are sent to it.")

        openSourceDialog()
        compose.onNodeWithText("Rover").performClick()
        compose.onNodeWithText("Done").performClick()
        link = ReceiverLink().apply { startFeeding() }
        compose.waitForText("±1.5 cm")

        assertEquals("STUBVALLEY" to "surveyor", startCorrections("wrong"))
        compose.waitForText("Corrections failed: The caster rejected the username or password.")
        startCorrections("s3cret", mountpoint = "NOWHERE")
        compose.waitForText("Corrections failed: That mountpoint doesn't exist on this caster.")

        val ntrip = TestApp.app.positionManager.ntrip
        val states = mutableListOf<NtripState>()
        val recorder = CoroutineScope(Dispatchers.Unconfined).apply { launch { ntrip.state.collect { synchronized(states) { states += it } } } }
        assertEquals("NOWHERE" to "surveyor", startCorrections("s3cret", mountpoint = "STUBVALLEY"))
        compose.waitUntil(10_000) { ((ntrip.state.value as? NtripState.Streaming)?.bytesReceived ?: 0) > 0 && link!!.written.isNotEmpty() }
        recorder.cancel()
        synchronized(states) {
            assertTrue(states.toString(), states.indexOfFirst { it is NtripState.Connecting } in 0 until states.indexOfFirst { it is NtripState.Streaming })
        }
        compose.waitForText("Streaming corrections from Stub Valley RTK network · ", substring = true)
        assertEquals(0xD3, link!!.written[0].toInt() and 0xFF) // an RTCM frame
        // The receiver's own GGA went up to the caster.
        compose.waitUntil(10_000) { caster.lastGga != null }
        assertEquals(4, NmeaParser.parseGga(caster.lastGga!!)?.qualityCode)

        assertEquals("ntrip:stub-valley-rtk/STUBVALLEY", acquire().correctionRef)

        compose.onNodeWithText("Stop corrections").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Streaming corrections", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(NtripState.Idle, ntrip.state.value)
    }
}
