/*
 * Tests the correction-source directory and the NTRIP client without UI. Lookup runs on four
 * regions built in memory, and the checks cover region order and merged sources. The offline test
 * refreshes against the stub, stops the stub, and expects a fresh instance to answer from the copy
 * kept in user preferences. The NTRIP test runs its own socket caster and a paired receiver, and
 * walks NtripSource through refusal, streaming and a lost receiver, in that order.
 */
package app.dorverex.field.receiver

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.TestApp
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.remote.dto.CorrectionDirectory
import app.dorverex.field.data.remote.dto.CorrectionRegion
import app.dorverex.field.data.remote.dto.CorrectionSourceOption
import app.dorverex.field.location.position.CorrectionSourceDirectory
import app.dorverex.field.location.position.ExternalNmeaSource
import app.dorverex.field.location.position.NtripConfig
import app.dorverex.field.location.position.NtripSource
import app.dorverex.field.location.position.NtripState
import app.dorverex.field.location.position.ReceiverConnectionState
import app.dorverex.field.location.position.ReceiverDevice
import app.dorverex.stubs.StubServer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBluetoothDevice

/** The rules under job 11: the directory's region lookup and offline copy, the caster's replies. */
@RunWith(AndroidJUnit4::class)
class CorrectionRulesTest {
    @Before fun reset() {
        ShadowBluetoothDevice.reset()
        TestApp.reset()
    }

    private fun region(name: String, box: List<Double>, outline: List<List<Double>>?, vararg sources: String) =
        CorrectionRegion(name, name, box, sources.map { CorrectionSourceOption(it, "ntrip") }, outline?.let { listOf(listOf(it)) })

    @Test fun lookupRanksOutlineThenMarginThenNoOutlineAndSmallestBox() {
        // [lng, lat] rings; the valley's north-west edge runs from (7.8, 48.0) to (7.0, 47.6).
        val valley = region("Valley", listOf(47.0, 7.0, 48.0, 8.5),
            listOf(listOf(7.0, 47.0), listOf(8.5, 47.0), listOf(8.5, 47.8), listOf(7.8, 48.0), listOf(7.0, 47.6)), "valley-rtk", "shared")
        val canton = region("Canton", listOf(47.0, 7.0, 48.5, 9.0),
            listOf(listOf(7.0, 47.0), listOf(9.0, 47.0), listOf(9.0, 48.5), listOf(7.0, 48.5)), "canton", "shared")
        val town = region("Town", listOf(47.4, 7.9, 47.6, 8.1), null, "town")
        val world = region("World", listOf(-90.0, -180.0, 90.0, 180.0), null, "sbas")
        val directory = CorrectionDirectory(regions = listOf(world, town, canton, valley))
        // Pairs the matched region's name with the merged source ids, or gives null when lookup
        // finds nothing.
        fun ids(lat: Double, lng: Double) = CorrectionSourceDirectory.lookup(directory, lat, lng)?.let { it.regionName to it.sources.map { s -> s.id } }

        // Inside two outlines: the smaller box first; regions without an outline last, smaller first; sources once.
        assertEquals("Valley" to listOf("valley-rtk", "shared", "canton", "town", "sbas"), ids(47.5, 8.0))
        // 0.03° outside the valley's edge: within the margin, so after the outline it is inside of.
        assertEquals("Canton" to listOf("canton", "shared", "valley-rtk", "sbas"), ids(47.66, 7.05))
        // In the valley's box but far outside its outline.
        assertEquals("Canton" to listOf("canton", "shared", "sbas"), ids(47.95, 7.05))
        // Only the whole world covers it: no region name.
        assertEquals(null to listOf("sbas"), ids(10.0, 20.0))
        assertNull(CorrectionSourceDirectory.lookup(CorrectionDirectory(regions = listOf(valley, town)), 10.0, 20.0))
    }

    @Test fun directoryIsKeptForOfflineUse() = runBlocking {
        // The caster port is fixed so that the saved copy can be checked for it after the stub is
        // gone.
        val stub = StubServer().apply { start(casterPort = 2101) }
        TestApp.returningUser(stub.url)
        val online = CorrectionSourceDirectory(RetrofitClient.apiService, TestApp.app.userPreferences)
        assertNull(online.optionsAt(47.5, 8.0))
        online.refresh()
        assertEquals("Stub Valley", online.optionsAt(47.5, 8.0)?.regionName)
        stub.shutdown()
        val offline = CorrectionSourceDirectory(RetrofitClient.apiService, TestApp.app.userPreferences)
        // This refresh cannot reach the stopped server, yet the same sources and caster port come
        // back from the saved copy.
        offline.refresh()
        val options = offline.optionsAt(47.5, 8.0)!!
        assertEquals(listOf("stub-valley-rtk", "stub-valley-vrs-pro", "sbas"), options.sources.map { it.id })
        assertEquals(2101, options.sources.first().casterPort)
    }

    @Test fun ntripRepliesAndTheReceiverLink() {
        val rover = ReceiverDevice("Rover", "00:11:22:33:44:05")
        pair(rover)
        val link = ReceiverLink()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val receiver = ExternalNmeaSource(TestApp.app, scope)
        val ntrip = NtripSource(receiver, scope)
        val corrections = byteArrayOf(0xD3.toByte(), 0, 3, 1, 2, 3, 9, 9, 9)
        // A caster that refuses /DENY and answers NTRIP v2 (HTTP with headers) for anything else.
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val requests = LinkedBlockingQueue<List<String>>()
        val clients = LinkedBlockingQueue<Socket>()
        thread(isDaemon = true) {
            // Closing the server socket in finally makes accept throw; runCatching swallows that
            // and ends the thread.
            runCatching {
                while (true) {
                    val client = server.accept()
                    val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                    // Lines are read up to the first empty line or the end of the stream, so
                    // request[0] is the request line.
                    val request = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                    val reply = if (request[0].startsWith("GET /DENY ")) "HTTP/1.1 403 Forbidden\r\n\r\n"
                    else "HTTP/1.1 200 OK\r\nContent-Type: gnss/data\r\nCache-Control: no-store\r\n\r\n"
                    client.getOutputStream().run { write(reply.toByteArray()); if (reply.contains("200")) write(corrections); flush() }
                    // The request and socket are queued only after the reply is out. The test can
                    // then poll the request, and later write more bytes to the last client.
                    requests += request
                    clients += client
                }
            }
        }
        fun waitFor(what: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!what()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20) }
        }
        fun config(mount: String, user: String) = NtripConfig("src", "Test caster", "127.0.0.1", server.localPort, mount, user, "p:w")
        try {
            receiver.connect(rover)
            waitFor { receiver.state.value is ReceiverConnectionState.Connected }

            ntrip.start(config("DENY", ""))
            waitFor { ntrip.state.value is NtripState.Failed }
            assertEquals("The caster refused the connection: HTTP/1.1 403 Forbidden", (ntrip.state.value as NtripState.Failed).message)
            // With an empty username no Authorization header is sent, and the request line uses
            // HTTP/1.0.
            val anonymous = requests.poll(5, TimeUnit.SECONDS)!!
            assertEquals("GET /DENY HTTP/1.0", anonymous[0])
            assertFalse(anonymous.any { it.startsWith("Authorization:") })

            ntrip.start(config("V2", "user"))
            // bytesReceived counts only the bytes after the reply headers, here the nine payload
            // bytes.
            waitFor { (ntrip.state.value as? NtripState.Streaming)?.bytesReceived == corrections.size.toLong() }
            // The reply's headers are the caster's; only the bytes after them reach the receiver.
            waitFor { link.written.size >= corrections.size }
            assertArrayEquals(corrections, link.written)

            // With the receiver gone, the next corrections have nowhere to go: a failure, no retry.
            receiver.disconnect()
            // The last accepted socket belongs to the streaming session, so these bytes arrive
            // while no receiver can take them.
            clients.last().getOutputStream().run { write(corrections); flush() }
            waitFor { ntrip.state.value is NtripState.Failed }
            assertEquals("Lost the link to the receiver, so corrections can't be delivered.", (ntrip.state.value as NtripState.Failed).message)
        } finally {
            // Runs after a failed assertion too, stopping the client, receiver, scope, link and
            // caster so that no thread outlives the test.
            ntrip.stop()
            receiver.disconnect()
            scope.cancel()
            link.close()
            server.close()
            clients.forEach { it.close() }
        }
    }
}
