/*
 * Drives the Sync tab end to end under Robolectric, against a StubServer that each test instance
 * starts and shuts down afterwards. The helpers launch the activity by deep link or through the
 * signed-out prompt, find Compose nodes by their text, and run the main looper so that view-model
 * and WebView callbacks get a chance to run. The four tests cover setting the server URL and
 * signing in, creating an account through the registration WebView and its JavaScript bridge,
 * listing and choosing projects, and uploading unsynced points, lines and polygons. Each test
 * checks both the screen and the state the stub recorded.
 */
package app.dorverex.field.sync

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.MainActivity
import app.dorverex.field.TestApp
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.waitForText
import app.dorverex.stubs.StubServer
import com.google.gson.Gson
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 3–6 through the Sync tab, against the stub server. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit creates a fresh test instance for each test method, so every test gets its own stub,
     * freshly seeded and on a new free port; stop() shuts it down.
     */
    private val stub = StubServer().apply { start() }
    private val prefs get() = TestApp.app.userPreferences

    @Before fun reset() = TestApp.reset()
    @After fun stop() = stub.shutdown()

    private fun launchSync() = TestApp.launch("dorverex://open?tab=sync")

    /** Signed out, the app asks first; "Sign in" lands on the Sync tab. */
    private fun launchSignedOut() = TestApp.launch().also {
        // The prompt's Sign in is found as the node that carries a click action, so any other
        // "Sign in" text on the screen is not matched.
        compose.waitForText("Continue without account")
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    private fun click(text: String) =
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** Waits for [condition], running the main looper (where the view models resume) meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Runs what the WebView callbacks posted; a callback that keeps re-posting itself fails here. */
    private fun runPosted() {
        val looper = shadowOf(Looper.getMainLooper())
        // The looper runs at most 50 tasks. If a task keeps re-posting itself, the looper is still
        // busy afterwards and the assertion fails instead of the test hanging.
        repeat(50) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue("main looper still busy", looper.isIdle)
    }

    private fun signInAs(email: String, password: String) {
        // Logs in through the repository directly, so a token is already stored before any
        // activity starts; getOrThrow turns a failed login into a test failure.
        TestApp.returningUser(serverUrl = stub.url)
        runBlocking { TestApp.app.authRepository.login(email, password).getOrThrow() }
    }

    @Test fun job3SignInRestoreAndLogOut() {
        // No server URL is given here, so the test must first point the app at the stub from the
        // Sync tab.
        TestApp.returningUser()
        var scenario = launchSignedOut()
        compose.waitForText("Server URL")
        type("Server URL", stub.url)
        click("Save server URL")
        // The save takes effect asynchronously, so the Retrofit base URL is polled until it
        // switches; only then is the stored preference checked.
        until { RetrofitClient.baseUrl == stub.url }
        assertEquals(stub.url, runBlocking { prefs.serverUrl.first() })

        click("Sign in")
        // The stub would answer empty fields with "Email and password are required", so this
        // different message shows that the app checks the fields itself.
        compose.waitForText("Please enter email and password")
        type("Email", "field@dorverex.test")
        type("Password", "wrongpass")
        click("Sign in")
        compose.waitForText("Invalid email or password")
        type("Password", "fieldpass1")
        click("Sign in")
        compose.waitForText("Signed in as Field Tester")

        scenario.close()
        scenario = launchSync()
        compose.waitForText("Signed in as Field Tester")
        compose.waitForText("Riverside Survey")
        click("Log out")
        compose.waitForText("Create account")
        // The stub forgets a token only through auth.php?action=logout, so an empty set proves the
        // logout reached the server. The local token must be cleared as well.
        assertTrue(stub.tokensFor("field@dorverex.test").isEmpty())
        assertNull(runBlocking { prefs.authToken.first() })
        click("Sync now")
        // With no token stored, the sync is refused with this message.
        compose.waitForText("Not authenticated")
        scenario.close()
    }

    @Test fun job4CreateAccountReturnsToSignIn() {
        TestApp.returningUser(serverUrl = stub.url)
        val scenario = launchSignedOut()
        // The Sync tab shows the server URL that returningUser stored.
        compose.waitForText(stub.url)
        click("Create account")
        val page = stub.url + "register.php?page=register"
        // Robolectric's WebView does not run the page, so the test stands in for the browser: it
        // posts the form and calls the bridge itself.
        var webView = webView(scenario)
        assertEquals(page, webView.url)

        // What the page's form sends; the server's answer calls the bridge.
        val form = FormBody.Builder().add("first_name", "New").add("last_name", "Surveyor")
            .add("email", "new@dorverex.test").add("password", "newpass12").build()
        // Posting the form straight to the stub creates the account. The answer page carries the
        // script that would call the bridge's onRegisterSuccess.
        val answer = OkHttpClient().newCall(Request.Builder().url(page).post(form).build()).execute().use { it.body!!.string() }
        assertTrue("onRegisterSuccess" in answer)

        // This is the object the app registered as AndroidDorveRex; it is called by reflection, as
        // the page's script would call it.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidDorveRex")
        fun reportSuccess() {
            bridge.javaClass.getMethod("onRegisterSuccess", String::class.java).invoke(bridge, "new@dorverex.test")
            runPosted()
        }
        // This is the same path, but with host localhost instead of 127.0.0.1. A success reported
        // while this page is loaded must not fill in the email, as the next assertion expects.
        webView.loadUrl("http://localhost:${stub.port}/api/register.php?page=register")
        reportSuccess()
        assertTrue(compose.onAllNodes(hasText("new@dorverex.test")).fetchSemanticsNodes().isEmpty())
        // Back on the stub's own register URL, the same report fills in the sign-in email.
        webView.loadUrl(page)
        reportSuccess()
        compose.waitForText("new@dorverex.test")

        click("Create account")
        webView = webView(scenario)
        // Stands in for a tap on the page's Sign in link, as the request the WebViewClient
        // receives.
        val toLogin = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(stub.url + "register.php?page=login")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the client handles the link itself instead of loading it. Here that
        // takes the user back to sign in with the new email still filled in.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, toLogin))
        runPosted()
        compose.waitForText("new@dorverex.test")
        type("Password", "newpass12")
        click("Sign in")
        compose.waitForText("Signed in as New Surveyor")
        scenario.close()
    }

    @Test fun job5ProjectsListedAutoSelectedChosenAndRefreshed() {
        signInAs("solo@dorverex.test", "solopass1")
        var scenario = launchSync()
        compose.waitForText("Selected: Coastal Markers")
        // The test expects Coastal Markers (id 103) to be chosen and saved without any tap.
        until { runBlocking { prefs.selectedProjectId.first() } == 103L }
        scenario.close()

        signInAs("field@dorverex.test", "fieldpass1")
        // A saved selection with the viewer role, which the tab must show and mark as View only.
        runBlocking { prefs.saveSelectedProject(102, "Town Audit", "viewer") }
        scenario = launchSync()
        compose.waitForText("Selected: Town Audit")
        compose.waitForText("View only")
        click("Riverside Survey")
        compose.waitForText("Selected: Riverside Survey")
        until { runBlocking { prefs.selectedProjectId.first() } == 101L }

        val token = runBlocking { prefs.authToken.first() }!!
        // Invalidates the token on the stub behind the app's back. The app still sends it, so the
        // stub answers Refresh with 401 "Invalid or expired token", and the selection must survive
        // the failed refresh.
        runBlocking { RetrofitClient.apiService.logout("Bearer $token") }
        click("Refresh")
        compose.waitForText("Invalid or expired token")
        compose.waitForText("Selected: Riverside Survey")
        scenario.close()
    }

    @Test fun job6SyncUploadsEveryUnsyncedFeature() {
        signInAs("field@dorverex.test", "fieldpass1")
        val photo = File(TestApp.app.filesDir, "pole.jpg")
        // Writes a real 40×30 JPEG to disk so the first row's photo can be read and sent.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        val gson = Gson()
        // Takes (lng, lat) pairs and gives vertex i an accuracy of 0.5 + i and a time of 1000 + i,
        // which the assertions below read back.
        fun vertices(vararg lngLat: Pair<Double, Double>) = gson.toJson(
            lngLat.mapIndexed { i, (lng, lat) -> Vertex(lat, lng, acc = 0.5f + i, fix = "RTK_FIXED", src = "EXTERNAL", n = 3, t = 1000L + i) }
        )
        // Five rows: a point with a photo, a line whose photo file gone.jpg is never written, a
        // polygon, a point with no custom data, and a row already synced with remote id 9.
        val rows = listOf(
            CollectedPointEntity(name = "", latitude = -1.28, longitude = 36.81, objectTypeId = 1, collectedAt = 1,
                customDataJson = """{"condition":"Good","depth":"1.5"}""", photoPath = Uri.fromFile(photo).toString()),
            CollectedPointEntity(name = "Main pipe", latitude = -1.28, longitude = 36.81, objectTypeId = 2, collectedAt = 2,
                geometryType = "line", verticesJson = vertices(36.81 to -1.28, 36.82 to -1.29),
                customDataJson = """{"condition":"Fair"}""", photoPath = Uri.fromFile(File(photo.parent, "gone.jpg")).toString()),
            CollectedPointEntity(name = "", latitude = -1.28, longitude = 36.81, objectTypeId = 3, collectedAt = 3,
                geometryType = "polygon", verticesJson = vertices(36.81 to -1.28, 36.82 to -1.28, 36.82 to -1.29),
                customDataJson = """{"condition":"Poor"}"""),
            CollectedPointEntity(name = "", latitude = -1.28, longitude = 36.81, objectTypeId = 1, collectedAt = 4),
            CollectedPointEntity(name = "Old", latitude = 0.0, longitude = 0.0, collectedAt = 5, isSynced = true, remoteId = 9),
        )
        val ids = runBlocking { rows.map { TestApp.app.pointsRepository.savePoint(it) } }

        val scenario = launchSync()
        // 4 because four of the five rows are unsynced; the fifth has isSynced = true.
        compose.waitForText("Unsynced on this device: 4")
        compose.waitForText("Riverside Survey")
        click("Sync now")
        // This account has no project chosen yet, so the first Sync now is refused.
        compose.waitForText("Please select a project first")
        click("Riverside Survey")
        click("Sync now")
        compose.waitForText("Sync complete")
        // 3 of 4: the point, the line and the polygon upload, and the point without custom data
        // fails. The missing gone.jpg counts as one skipped photo, yet its line still uploads.
        listOf("Synced: 3 of 4", "Failed: 1", "Photos skipped: 1", "Name assigned on sync: Condition is required")
            .forEach { compose.waitForText(it) }

        val stored = stub.points(101)
        // The stub lists points oldest first, so this order shows the rows went up in collection
        // order and the failed fourth row is absent.
        assertEquals(listOf("point", "line", "polygon"), stored.map { it.geometryType })
        val (point, line, area) = stored
        assertEquals(mapOf("condition" to "Good", "depth" to "1.5"), point.customData)
        assertEquals("image/jpeg", point.photos.single().contentType)
        assertTrue(point.photos.single().bytes.isNotEmpty())
        assertEquals("LineString", line.geometry!!.get("type").asString)
        // The second vertex's first coordinate is 36.82, its longitude, so coordinates are sent as
        // [lng, lat].
        assertEquals(36.82, line.geometry!!.getAsJsonArray("coordinates")[1].asJsonArray[0].asDouble, 1e-9)
        // 0.5 and 1.5 are the accuracies vertices() gave to vertex 0 and vertex 1, in vertex
        // order.
        assertEquals(listOf(0.5, 1.5), line.vertexMeta!!.map { it.asJsonObject.get("acc").asDouble })
        assertEquals("RTK_FIXED", line.vertexMeta!![0].asJsonObject.get("fix").asString)
        assertTrue(line.photos.isEmpty())
        // The count is 3 either way, because the stub drops a closing vertex that repeats the
        // first.
        assertEquals(3, area.vertexCount)
        assertEquals("Poor", area.customData["condition"])

        val local = runBlocking { ids.map { TestApp.app.pointsRepository.getPointById(it)!! } }
        // Only the first three local rows pair with stored points, by index. Each must now carry
        // the server id, project 101 and the server's name, which replaces the empty names of rows
        // 0 and 2.
        stored.forEachIndexed { i, s ->
            assertTrue(local[i].isSynced)
            assertEquals(s.id, local[i].remoteId)
            assertEquals(101L, local[i].syncedProjectId)
            assertEquals(s.name, local[i].name)
        }
        assertEquals("Main pipe", local[1].name)
        // The failed row stays unsynced, and the row that was synced beforehand keeps remote id 9.
        assertFalse(local[3].isSynced)
        assertEquals(9L, local[4].remoteId)
        scenario.close()
    }

    private fun webView(scenario: ActivityScenario<MainActivity>): WebView {
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var found: WebView? = null
        // Polled, because the WebView is attached only after the screen composes; onActivity runs
        // the search on the main thread.
        compose.waitUntil(10_000) {
            scenario.onActivity { found = find(it.window.decorView) }
            found != null
        }
        return found!!
    }
}
