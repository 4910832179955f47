/*
 * Checks that PointsRepository.syncAllPoints leaves points unsynced whatever the failure: a server
 * refusal, a local geometry check, or an unreachable server. Two points are saved and synced first
 * with a bad token, then with a real token after the stub is shut down. The test checks the
 * result's counts and per-point errors, then the unsynced count and the stub's store.
 */
package app.dorverex.field.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.TestApp
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.stubs.StubServer
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** A failed upload, refused here or by the server or the network, leaves the point unsynced. */
@RunWith(AndroidJUnit4::class)
class SyncRulesTest {
    private val stub = StubServer().apply { start() }
    private val repo get() = TestApp.app.pointsRepository

    @Before fun reset() {
        TestApp.reset()
        TestApp.returningUser(serverUrl = stub.url)
    }

    @After fun stop() = stub.shutdown()

    @Test fun failedUploadsStayUnsynced() = runBlocking {
        // A valid point, refused only by the server over the token.
        repo.savePoint(CollectedPointEntity(name = "Tap", latitude = 1.0, longitude = 2.0, objectTypeId = 1, collectedAt = 1,
            customDataJson = """{"condition":"Good"}"""))
        // A one-vertex line, refused by the app before upload, so its error comes from the app's
        // check rather than the server's.
        repo.savePoint(CollectedPointEntity(name = "Stub", latitude = 1.0, longitude = 2.0, objectTypeId = 2, collectedAt = 2,
            geometryType = "line", verticesJson = Gson().toJson(listOf(Vertex(1.0, 2.0))), customDataJson = """{"condition":"Good"}"""))

        val refused = repo.syncAllPoints("not-a-token", 101)
        assertEquals(0, refused.successCount)
        // Each error is "name: reason", in the order the points were saved.
        assertEquals(
            listOf("Tap: Invalid or expired token", "Stub: This line has 1 vertices; at least 2 are needed."),
            refused.errors
        )
        val token = TestApp.app.authRepository.login("field@dorverex.test", "fieldpass1").getOrThrow()
        // Signing in before stopping the server gives a valid token, so every upload fails only on
        // connecting.
        stub.shutdown()
        val offline = repo.syncAllPoints(token, 101)
        assertEquals(2, offline.failCount)
        assertTrue(offline.errors[0].startsWith("Tap: Failed to connect"))
        // Both points still count as unsynced, and the stub holds nothing for project 101.
        assertEquals(2, repo.unsyncedCount.first())
        assertTrue(stub.points(101).isEmpty())
    }
}
