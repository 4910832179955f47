/*
 * Drives the My Points screen and the app's image loader against a local stub server, and checks
 * two entity rules without any UI. Device points are seeded through the points repository, and
 * server points are posted straight to the stub's points endpoint. The UI test walks one flow in a
 * fixed order, because each step's counts depend on what the previous step removed.
 */
package app.dorverex.field.points

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.TestApp
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.waitForText
import app.dorverex.stubs.StubServer
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 12: My Points (device list, delete, clear synced, server list with photos through Coil). */
@RunWith(AndroidJUnit4::class)
class PointsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().apply { start() }

    @Before fun reset() {
        TestApp.reset()
        // Coil keeps one loader per process; each Robolectric test has a new Application.
        Coil.reset()
    }

    @After fun stop() = stub.shutdown()

    /** Signs in through the app's AuthRepository against the stub; returns the token. */
    private fun signIn(): String {
        TestApp.returningUser(stub.url)
        // getOrThrow makes a failed sign-in fail the test here rather than later, at a missing
        // token.
        return runBlocking { TestApp.app.authRepository.login("field@dorverex.test", "fieldpass1").getOrThrow() }
    }

    /** Creates a point with a PNG photo in project 101 through the stub's points.php. */
    private fun serverPoint(token: String, name: String) {
        // The photo travels as a base64 PNG data URL inside the JSON, and the stub must answer 201
        // before any UI waits for the point.
        val body = """{"project_id":101,"name":"$name","latitude":5.6,"longitude":-0.2,
            "custom_data":{"condition":"Good"},"photos":["data:image/png;base64,$PNG"]}"""
        val request = Request.Builder().url(stub.url + "points.php").header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { assertEquals(201, it.code) }
    }

    private fun device(name: String, at: Long, synced: Boolean = false, kind: String? = null, vertices: String? = null) =
        CollectedPointEntity(name = name, latitude = 5.6, longitude = -0.2, collectedAt = at, isSynced = synced,
            geometryType = kind, verticesJson = vertices)

    /**
     * Fixes the screen size and density, so the row positions compared below come from one known
     * layout.
     */
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test fun myPointsListsDeletesClearsAndShowsServerPointsWithPhotos() {
        val token = signIn()
        runBlocking {
            TestApp.app.userPreferences.saveSelectedProject(101, "Riverside Survey", "collector")
            val repo = TestApp.app.pointsRepository
            // The points are saved out of time order (1000, 3000, 2000), so the list order must
            // come from collectedAt and not from insertion; two synced points and one unsynced
            // point give the 3/1/2 counts.
            repo.savePoint(device("Oldest synced", 1_000, synced = true))
            repo.savePoint(device("Newest", 3_000))
            repo.savePoint(device("Middle synced", 2_000, synced = true))
        }
        serverPoint(token, "Well A")
        TestApp.launch("dorverex://open?tab=points")
        listOf("Total: 3", "Unsynced: 1", "Synced: 2").forEach { compose.waitForText(it) }
        val tops = listOf("Newest", "Middle synced", "Oldest synced")
            .map { compose.waitForText(it); compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Tops grow down the screen, so sorted tops in the order Newest, Middle, Oldest mean the
        // newest point is shown first.
        assertEquals(tops.sorted(), tops)

        // With the newest first, index 1 is the Middle synced row. The icon only asks, and the
        // Delete button confirms, leaving Total 2 and Synced 1.
        compose.onAllNodesWithContentDescription("Delete point")[1].performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Point deleted")
        listOf("Total: 2", "Synced: 1").forEach { compose.waitForText(it) }
        compose.waitUntil { compose.onAllNodesWithText("Middle synced").fetchSemanticsNodes().isEmpty() }
        // Clear synced removes Oldest synced, the only synced point left, and keeps the unsynced
        // Newest.
        compose.onNodeWithText("Clear synced").performClick()
        listOf("Total: 1", "Synced: 0").forEach { compose.waitForText(it) }
        compose.waitUntil { compose.onAllNodesWithText("Oldest synced").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Newest").assertExists()

        compose.onNodeWithText("On the server").performClick()
        compose.waitForText("Well A")
        compose.onNodeWithText("Project: Riverside Survey").assertExists()
        // The stub serves photos only with the token: the app's loader sent it.
        compose.waitUntil(10_000) {
            stub.requestLog().any { it.path.startsWith("/api/photo.php") && it.authorization == "Bearer $token" }
        }
        // Well B is added after the list has loaded, so it can appear only if Refresh fetches the
        // list again.
        serverPoint(token, "Well B")
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Well B")

        // After logout a refresh cannot reach the server: the message appears and the already
        // loaded Well B stays on screen.
        runBlocking { TestApp.app.authRepository.logout(token) }
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Log in and select a project in the Sync tab first.")
        compose.onNodeWithText("Well B").assertExists()
    }

    @Test fun imageLoaderSendsTokenToServerHostOnly() {
        val token = signIn()
        serverPoint(token, "Well A")
        val photo = stub.points(101).single().photos.single().url
        assertTrue(photo.startsWith("http://127.0.0.1:"))
        val loader = TestApp.app.newImageLoader()
        // Coil resumes on the main looper, which the test thread runs: pump it while waiting.
        fun until(done: () -> Boolean) {
            // Each wait is capped at 10 seconds, and the assertion fails the test once the
            // deadline passes instead of letting it hang.
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                assertTrue(System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        fun load(url: String): ImageResult {
            val job = loader.enqueue(ImageRequest.Builder(TestApp.app).data(url).build()).job
            // The job completes only while the main looper is pumped, so it is polled through
            // until before await.
            until { job.isCompleted }
            return runBlocking { job.await() }
        }
        // The app reads the saved token asynchronously: load until the server's host gets it.
        var result: ImageResult? = null
        // Loads repeat until the latest logged request carries the token, because early loads may
        // go out before the token has been read.
        until {
            result = load(photo)
            stub.requestLog().last().authorization == "Bearer $token"
        }
        assertTrue(result is SuccessResult)
        // This is the same stub under a different host name, so the loader sends no token and the
        // photo is refused. The logged request shows it still reached the photo endpoint.
        assertTrue(load(photo.replace("127.0.0.1", "localhost")) is ErrorResult)
        val last = stub.requestLog().last()
        assertTrue(last.path.startsWith("/api/photo.php"))
        assertNull(last.authorization)
    }

    @Test fun displayNameFallsBackByKindAndSyncState() {
        // A non-blank name is kept for any kind. A blank name, spaces included, on an unsynced
        // point shows the on-sync text. Once synced, line maps to line, polygon maps to area, and
        // any other kind such as circle maps to point.
        assertEquals("Well 7", device("Well 7", 0, kind = "line").displayName)
        assertEquals("Name assigned on sync", device("  ", 0, kind = "polygon").displayName)
        assertEquals("Unnamed line", device("", 0, synced = true, kind = "line").displayName)
        assertEquals("Unnamed area", device("", 0, synced = true, kind = "polygon").displayName)
        assertEquals("Unnamed point", device("", 0, synced = true, kind = "circle").displayName)
    }

    @Test fun verticesParseOrFallBackToEmpty() {
        // Null, empty, blank, the JSON literal null, broken JSON and an object instead of an array
        // all give an empty list, not an error.
        listOf(null, "", " ", "null", "{not json", """{"lat":1}""").forEach {
            assertEquals(emptyList<Vertex>(), device("", 0, vertices = it).vertices)
        }
        // Only lat and lng are needed per vertex; acc, fix, t and alt are read when they are
        // present.
        val parsed = device("", 0, kind = "line",
            vertices = """[{"lat":5.1,"lng":-0.2,"acc":1.5,"fix":"RTK","t":7},{"lat":5.2,"lng":-0.3,"alt":12.0}]""").vertices
        assertEquals(listOf(5.1 to -0.2, 5.2 to -0.3), parsed.map { it.lat to it.lng })
        assertEquals(Vertex(5.1, -0.2, acc = 1.5f, fix = "RTK", t = 7), parsed[0])
        assertEquals(12.0, parsed[1].alt)
    }

    private companion object {
        /** A 4×4 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGO4YGAARwzEcQD4QxMBrujpGwAAAABJRU5ErkJggg=="
    }
}
