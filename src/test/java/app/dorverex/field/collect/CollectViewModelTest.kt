/*
 * Tests CollectViewModel directly, with no activity. Each case builds the ViewModel on a saved
 * project selection and a cached or served schema, then pumps the main looper with until so its
 * coroutines run. Schema loads follow preference changes. A MockWebServer placed in front of the
 * StubServer lets one test delay a single project's reply. Other cases call savePoint, finishShape
 * and the capture setters and check errorMessage, or write the draft file before construction to
 * see which drafts are restored.
 */
package app.dorverex.field.collect

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.TestApp
import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.remote.dto.CustomFieldDto
import app.dorverex.field.data.remote.dto.ObjectTypeDto
import app.dorverex.field.ui.screens.collect.CollectUiState
import app.dorverex.field.ui.screens.collect.CollectViewModel
import app.dorverex.stubs.StubServer
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** CollectViewModel's branches: schema errors and a stale schema reply, savePoint validation, the draft restore conditions. */
@RunWith(AndroidJUnit4::class)
class CollectViewModelTest {
    /**
     * Only the two tests that sign in talk to it; model() works from the cached schema alone.
     */
    private val stub = StubServer().apply { start() }
    private val app get() = TestApp.app
    /**
     * One point, one line and one polygon category, so every shape kind is offered unless a test
     * passes fewer.
     */
    private val types = listOf(
        ObjectTypeDto(1, "Water point", geometryType = "point"),
        ObjectTypeDto(2, "Pipe", geometryType = "line"),
        ObjectTypeDto(3, "Parcel", geometryType = "polygon"),
    )

    @Before fun reset() = TestApp.reset()
    @After fun stop() = stub.shutdown()

    /** Runs the main looper (the ViewModel's scope) until [done], or for [ms] when [done] is null. */
    private fun until(ms: Long = 10_000, done: (() -> Boolean)? = null) {
        val end = System.currentTimeMillis() + ms
        // With done null the condition never holds, so only the deadline ends the loop, quietly;
        // with a condition, reaching the deadline throws instead.
        while (done?.invoke() != true) {
            if (System.currentTimeMillis() > end) if (done == null) return else throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives work off the main thread, such as database or network calls, time to
            // finish between idles.
            Thread.sleep(10)
        }
    }

    /** A signed-out ViewModel on the cached schema of [projectId]. */
    private fun model(projectId: Long, role: String, objectTypes: List<ObjectTypeDto> = types): CollectViewModel {
        // A single required select field, so savePoint refuses until condition is set.
        val required = CustomFieldDto(11, "condition", "Condition", "select", isRequired = true, options = listOf("Good"))
        runBlocking {
            app.pointsRepository.cacheSchema(projectId, "Project $projectId", objectTypes, listOf(required), emptyList())
            app.userPreferences.saveSelectedProject(projectId, "Project $projectId", role)
        }
        // Returns only once the cached schema is in uiState.
        return CollectViewModel(app).also { vm -> until { vm.uiState.value.schemaLoaded } }
    }

    private val CollectViewModel.error get() = uiState.value.errorMessage

    @Test fun schemaErrorsNameTheCause() {
        TestApp.returningUser(stub.url)
        runBlocking {
            app.authRepository.login("field@dorverex.test", "fieldpass1").getOrThrow()
            app.userPreferences.saveSelectedProject(103, "Coastal Markers", "owner")
        }
        // The ViewModel follows the saved selection and token, so each preference change below
        // triggers a reload with its own error text: 103 refuses this user, 999 is unknown, and
        // "expired" is not a valid token.
        val vm = CollectViewModel(app)
        until { vm.uiState.value.schemaError == "You don't have access to this project." }
        runBlocking { app.userPreferences.saveSelectedProject(999, "Gone", "collector") }
        until { vm.uiState.value.schemaError == "This project no longer exists." }
        runBlocking { app.userPreferences.saveLoginInfo("expired", 1, "field@dorverex.test", "Field User", "user", "") }
        until { vm.uiState.value.schemaError == "Your session has expired — sign in again on the Sync tab." }
    }

    @Test fun aSchemaReplyForAProjectNoLongerSelectedIsDropped() {
        TestApp.returningUser(stub.url)
        runBlocking { app.authRepository.login("field@dorverex.test", "fieldpass1").getOrThrow() }
        // In front of the stand-in: once holding, project 101's schema is held back until the test lets it go.
        val holding = AtomicBoolean(false)
        val release = CountDownLatch(1)
        val client = OkHttpClient()
        val front = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Holds only project 101's schema requests, for up to 10 s, so 102's reply can
                    // overtake them.
                    if (holding.get() && request.requestUrl?.queryParameter("project_id") == "101") release.await(10, TimeUnit.SECONDS)
                    // Forwards to the StubServer. stub.url ends in api/ and the request path
                    // starts with /api/, so the overlap is removed once, keeping the query and the
                    // Authorization header.
                    val reply = client.newCall(Request.Builder().url(stub.url.removeSuffix("api/") + request.path!!.removePrefix("/"))
                        .header("Authorization", request.getHeader("Authorization").orEmpty()).build()).execute()
                    return MockResponse().setResponseCode(reply.code).setBody(reply.body!!.string())
                }
            }
            // Port 0 takes any free port.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        // From here on, every Retrofit call goes through the front server.
        RetrofitClient.updateBaseUrl(front.url("/api/").toString())
        runBlocking { app.userPreferences.saveSelectedProject(101, "Riverside Survey", "collector") }
        // ViewModels of earlier tests in this JVM reload too: theirs are not held.
        until(ms = 1_000)
        holding.set(true)
        // Counting from here makes sure the awaited request is this ViewModel's own, which is the
        // one held.
        val before = front.requestCount
        val vm = CollectViewModel(app)
        until { front.requestCount > before }
        // Switches project while 101's reply is held; 102's schema, a single Building type,
        // arrives first.
        runBlocking { app.userPreferences.saveSelectedProject(102, "Town Audit", "viewer") }
        until { vm.uiState.value.objectTypes.map { it.name } == listOf("Building") }
        release.countDown()
        // After release, the stale 101 reply lands. A second of looper time gives it every chance
        // to overwrite, yet the state must still show 102's types.
        until(ms = 1_000)
        assertEquals(listOf("Building"), vm.uiState.value.objectTypes.map { it.name })
        front.shutdown()
    }

    @Test fun savePointValidation() {
        val viewer = model(102, "viewer")
        viewer.savePoint()
        // The role check comes before any location check.
        assertEquals("You have view-only access to Project 102. Ask a project manager to change your role if you need to collect data.", viewer.error)

        val vm = model(101, "collector")
        vm.savePoint()
        assertEquals("Location not acquired yet", vm.error)
        vm.setCaptureKind(GeometryKind.LINE)
        vm.appendVertex(Vertex(5.6, -0.2))
        vm.savePoint()
        assertEquals("A line needs at least 2 vertices.", vm.error)
        // The single vertex is still there, so finishing the shape is refused too.
        vm.finishShape()
        assertEquals("Add at least 2 vertices first.", vm.error)

        vm.setCaptureKind(GeometryKind.POINT)
        // Writes the location straight into the state, skipping a capture.
        vm._uiState.value = vm.uiState.value.copy(latitude = 5.6, longitude = -0.2)
        vm.selectObjectType(types[1])
        vm.savePoint()
        // A point cannot be saved under a line category.
        assertEquals("\"Pipe\" is for lines. Pick another category.", vm.error)
        vm.selectObjectType(types[0])
        vm.savePoint()
        assertEquals("Condition is required", vm.error)
        vm.updateCustomFieldValue("condition", "Good")
        vm.savePoint()
        // The save completes asynchronously, so the test waits for saveSuccess.
        until { vm.uiState.value.saveSuccess }
    }

    @Test fun draftRestoredOnlyForItsProjectAndAnOfferedShapeKind() {
        // Two vertices, the fewest a line accepts.
        val two = """[{"lat":5.6,"lng":-0.2},{"lat":5.7,"lng":-0.2}]"""
        fun restored(projectId: Long, draft: String, objectTypes: List<ObjectTypeDto> = types): CollectUiState {
            File(app.filesDir, "collect_vertex_draft.json").writeText(draft)
            val vm = model(projectId, "collector", objectTypes)
            // Half a second gives the restore time to run after construction.
            until(ms = 500)
            return vm.uiState.value
        }
        val line = restored(101, """{"kind":"line","projectId":101,"vertices":$two}""")
        assertEquals(GeometryKind.LINE, line.captureKind)
        assertEquals(listOf(5.6, 5.7), line.vertices.map { it.lat })
        // Restoring a line also selects the line category.
        assertEquals("Pipe", line.selectedObjectType?.name)

        // Each of these is dropped: a draft from another project, a point kind, empty or missing
        // vertices, and unparsable text. Each leaves point mode with no vertices.
        listOf(
            """{"kind":"line","projectId":102,"vertices":$two}""",
            """{"kind":"point","projectId":101,"vertices":$two}""",
            """{"kind":"polygon","projectId":101,"vertices":[]}""",
            """{"kind":"polygon","projectId":101}""",
            "not a draft",
        ).forEach { draft ->
            val state = restored(101, draft)
            // The draft text is the assertion message, so a failure names its case.
            assertEquals(draft, GeometryKind.POINT to 0, state.captureKind to state.vertices.size)
        }
        // A kind the project does not offer.
        val pointsOnly = restored(103, """{"kind":"polygon","projectId":103,"vertices":$two}""", types.take(1))
        assertEquals(GeometryKind.POINT to 0, pointsOnly.captureKind to pointsOnly.vertices.size)
    }
}
