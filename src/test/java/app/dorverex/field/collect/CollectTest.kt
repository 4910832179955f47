/*
 * Drives the Collect tab end to end under Robolectric, using a launched MainActivity, its Compose
 * UI, the phone's location provider fed through ShadowLocationManager, and a StubServer for
 * sign-in, schema and sync. Each test signs in through launchCollect and then steers the UI with
 * click and type. Meanwhile gps and capture push fixes and advance main-looper time, so a
 * capture's sample window can open and close. Results are checked on screen, in the device
 * database through devicePoints, and in the stub's stored points and request log.
 */
package app.dorverex.field.collect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.MainActivity
import app.dorverex.field.TestApp
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.waitForText
import app.dorverex.stubs.StubServer
import coil.Coil
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 7–9 on the Collect tab, with the phone's GNSS from ShadowLocationManager and the stub server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CollectTest {
    /**
     * An empty rule: each test starts its activity through ActivityScenario, and compose finds
     * whatever content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Started on construction, so JUnit's new instance per test gives every test its own server;
     * its url is handed to TestApp before sign-in.
     */
    private val stub = StubServer().apply { start() }
    private val app get() = TestApp.app
    /**
     * Read through getters on every use because TestApp.app is a new Application in each test.
     */
    private val locationManager get() = app.getSystemService(LocationManager::class.java)!!

    @Before fun reset() {
        TestApp.reset()
        // Coil keeps one loader per process; each Robolectric test has a new Application.
        Coil.reset()
        // FileProvider keeps its roots in a static cache; each test has a new data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stop() = stub.shutdown()

    /** Signed in on the stub with Riverside Survey (collector) selected, on the Collect tab. */
    private fun launchCollect(): ActivityScenario<MainActivity> {
        // A real login against the stub and a saved selection with the collector role, so the tab
        // opens with a schema to load and collecting allowed; the deep link lands directly on the
        // Collect tab.
        TestApp.returningUser(stub.url)
        runBlocking {
            app.authRepository.login("field@dorverex.test", "fieldpass1").getOrThrow()
            app.userPreferences.saveSelectedProject(101, "Riverside Survey", "collector")
        }
        return TestApp.launch("dorverex://open?tab=collect")
    }

    /**
     * Scrolls first because the form can be taller than the configured screen; requiring a click
     * action skips plain labels with the same text.
     */
    private fun click(text: String) =
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * Finds the text field by its label text; performTextReplacement replaces any earlier value
     * rather than appending.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /** One phone GNSS fix, then [seconds] of main-looper time. */
    private fun gps(lat: Double, lng: Double, acc: Float, seconds: Long = 1) {
        // The fix carries the current wall-clock time and elapsed-realtime stamp, as a live fix
        // would.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = acc
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Advancing the main looper lets the app's location callbacks and any pending timers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Taps [button] with a fresh live fix, then feeds the capture's sample window [fixes] and lets it end. */
    private fun capture(button: String, vararg fixes: Triple<Double, Double, Float>) {
        // The first fix is delivered before the tap, so the capture has a live fix to start from.
        // It is delivered again inside the window. Job 7 sees "3 samples" for three fixes, which
        // shows only the fixes inside the window are counted.
        fixes.first().let { (lat, lng, acc) -> gps(lat, lng, acc) }
        click(button)
        fixes.forEach { (lat, lng, acc) -> gps(lat, lng, acc) }
        // Six seconds of looper time let the sample window close and its result reach the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    /**
     * Takes one snapshot of the repository's flow of all saved points.
     */
    private fun devicePoints(): List<CollectedPointEntity> = runBlocking { app.pointsRepository.allPoints.first() }

    /**
     * Job 7: saving needs a location; the averaged capture is shown; the required Condition field
     * blocks a save; the saved row's columns are checked; the form clears; a denied permission is
     * requested; and a cached schema survives an offline restart.
     */
    @Test fun job7SchemaLocationFormSaveAndOfflineStart() {
        var scenario = launchCollect()
        listOf("Riverside Survey", "Water point", "Needs repair", "Condition *").forEach { compose.waitForText(it) }
        click("Save point")
        compose.waitForText("Location not acquired yet")

        // The capture falls back to the phone's fix, averaged over the fixes of its sample window.
        capture("Acquire location", Triple(5.6001, -0.2001, 4f), Triple(5.6003, -0.2003, 8f), Triple(5.6005, -0.2005, 6f))
        // Mean of the three fixes: latitude (5.6001 + 5.6003 + 5.6005) / 3 = 5.6003, longitude
        // likewise −0.2003, shown to six decimals.
        compose.waitForText("5.600300, -0.200300")
        // Accuracy is averaged too: (4 + 8 + 6) / 3 = 6.00 m.
        compose.waitForText("±6.00 m · Standalone GPS · 3 samples")

        click("Water point")
        click("Needs repair")
        type("Depth", "2.5")
        type("Notes", "By the bridge")
        click("Save point")
        // The save fails on the one required field left empty, while everything already entered
        // stays in the form.
        compose.waitForText("Condition is required")
        click("Good")
        click("Save point")
        compose.waitForText("Saved to this device", substring = true)
        val saved = devicePoints().single()
        assertEquals("Water point", saved.objectTypeName)
        // The chip label "Needs repair" is stored as the key needs_repair, and custom fields go
        // into customDataJson as strings keyed by field key.
        assertEquals("needs_repair", saved.status)
        assertEquals(mapOf("depth" to "2.5", "condition" to "Good"), Gson().fromJson(saved.customDataJson, Map::class.java))
        assertEquals("By the bridge", saved.notes)
        assertEquals(3, saved.sampleCount)
        // A successful save clears the location, ready for the next point.
        compose.waitForText("No location yet")
        compose.onNode(hasText("My Points") and hasClickAction()).performClick()
        compose.waitForText("Total: 1")
        compose.onNode(hasText("Collect") and hasClickAction()).performClick()

        // Reset clears the form.
        capture("Acquire location", Triple(5.61, -0.21, 3f))
        compose.waitForText("5.610000, -0.210000")
        click("Reset form")
        compose.waitForText("No location yet")

        // Denied location: the capture asks for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("Acquire location")
        // The permission request is posted after the tap, so this waits for it to appear.
        compose.waitUntil { shadowOf(TestApp.activity(scenario)).lastRequestedPermission != null }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(TestApp.activity(scenario)).lastRequestedPermission.requestedPermissions)

        // Offline: the cached schema stays usable and the network error is shown.
        scenario.close()
        // With the server gone, the relaunch can only use the schema cached on the first launch.
        // Permission is granted again so the earlier denial plays no part.
        stub.shutdown()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        scenario = TestApp.launch("dorverex://open?tab=collect")
        // The load error and the cached categories are shown together.
        compose.waitForText("Could not load the project schema: Failed to connect", substring = true)
        listOf("Water point", "Needs repair", "Condition *").forEach { compose.waitForText(it) }
        scenario.close()
    }

    /**
     * Job 8: the camera round trip through a FileProvider Uri, cleanup after a cancel, Remove
     * photo, the Uri saved with the point, and the photo bytes uploaded during sync.
     */
    @Test fun job8PhotoTakenSavedAndUploadedWithThePoint() {
        val scenario = launchCollect()
        val activity = TestApp.activity(scenario)
        compose.waitForText("Water point")
        // Plays the camera app's part: checks the capture intent, writes the bytes to the Uri it
        // was given, then returns the result to the activity.
        fun takePhoto(bytes: ByteArray, result: Int = Activity.RESULT_OK): Uri {
            click("Take photo")
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            // The output Uri comes from the app's FileProvider authority, so the camera writes
            // into the app's own storage.
            val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("app.dorverex.field.fileprovider", uri.authority)
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            shadowOf(activity).receiveResult(started.intent, result, Intent())
            compose.waitForIdle()
            return uri
        }
        // A cancelled camera leaves no file behind.
        takePhoto(byteArrayOf(1), Activity.RESULT_CANCELED)
        // list() is non-null only if the photos directory exists, and it must be empty after the
        // cancelled capture.
        assertTrue(File(app.cacheDir, "photos").list()!!.isEmpty())
        // A one-byte photo is attached just to check that Remove photo brings the Take photo
        // button back.
        takePhoto(byteArrayOf(1))
        click("Remove photo")
        compose.waitForText("Take photo")
        // A real 12×9 JPEG, so the server's copy can be decoded and its size compared.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val uri = takePhoto(jpeg)
        compose.onNodeWithContentDescription("Attached photo").assertExists()

        capture("Acquire location", Triple(5.6, -0.2, 3f))
        click("Good")
        click("Save point")
        compose.waitForText("Saved to this device", substring = true)
        // The point stores the content Uri string, and the form drops the photo once saved.
        assertEquals(uri.toString(), devicePoints().single().photoPath)
        compose.waitForText("Take photo")

        // Synced from the Sync tab, the photo reaches the server and My Points loads it from there.
        compose.onNode(hasText("Sync") and hasClickAction()).performClick()
        listOf("Unsynced on this device: 1", "Selected: Riverside Survey").forEach { compose.waitForText(it) }
        click("Sync now")
        // "Photos skipped: 0" shows the photo went up with the point.
        listOf("Synced: 1 of 1", "Photos skipped: 0").forEach { compose.waitForText(it) }
        val stored = stub.points(101).single().photos.single()
        assertEquals("image/jpeg", stored.contentType)
        val image = ImageIO.read(stored.bytes.inputStream())
        assertEquals(12 to 9, image.width to image.height)
        compose.onNode(hasText("My Points") and hasClickAction()).performClick()
        compose.onNode(hasText("On the server") and hasClickAction()).performClick()
        compose.waitForText("Point 1")
        // Opening the server list makes the app fetch the photo by its server id; this waits up to
        // 10 s for that request in the stub's log.
        compose.waitUntil(10_000) { stub.requestLog().any { it.path == "/api/photo.php?id=${stored.id}" } }
        scenario.close()
    }

    /**
     * Job 9: tracing a line by hand and while walking, the accuracy limit, Undo, the details step,
     * the saved geometry, and the vertex draft kept across an activity restart.
     */
    @Test fun job9TraceLineWalkUndoFinishSaveAndRestore() {
        var scenario = launchCollect()
        listOf("Point (asset)", "Line (route, cable, pipe)", "Area (zone, parcel)").forEach { compose.waitForText(it) }
        click("Line (route, cable, pipe)")
        compose.waitForText("No vertices yet")
        capture("Add vertex here", Triple(5.6, -0.2, 8f))
        // An 8 m fix exceeds the ±5.0 m limit and is refused with this message; the 2 m fix next
        // is accepted.
        compose.waitForText("Vertex accuracy ±8.00 m is outside your ±5.0 m limit", substring = true)
        capture("Add vertex here", Triple(5.6, -0.2, 2f))
        compose.waitForText("1 vertex")
        // With one vertex, the finish button names what is missing and stays disabled.
        compose.onNode(hasText("Needs 1 more vertex") and hasClickAction()).assertIsNotEnabled()

        // Walking at 5 m spacing: too close, far enough, too inaccurate, far enough.
        click("5 m")
        click("Record while walking (every 5 m)")
        compose.waitForText("Stop recording")
        // At this latitude 0.00001° is about 1.1 m. 5.60003 is about 3.3 m from 5.6, so it is
        // skipped. 5.60006 is about 6.7 m away and is added. 5.60012 is far enough, but its ±9 m
        // accuracy is over the limit. 5.60013 is about 7.8 m past 5.60006 and is added.
        gps(5.60003, -0.2, 2f)
        gps(5.60006, -0.2, 2f)
        gps(5.60012, -0.2, 9f)
        gps(5.60013, -0.2, 2f)
        // 6.7 m + 7.8 m = 14.5 m over three vertices.
        compose.waitForText("14.5 m · 3 vertices")
        // While recording, the window is kept awake.
        assertTrue(keepsScreenOn(TestApp.activity(scenario)))
        click("Stop recording")
        // The flag reaches the window only after the main looper runs, so each poll advances it by
        // 50 ms.
        compose.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); !keepsScreenOn(TestApp.activity(scenario)) }

        click("Undo")
        // Undo drops the last walked vertex, leaving 5.6 and 5.60006, about 6.7 m apart.
        compose.waitForText("6.7 m · 2 vertices")
        click("Done: add details")
        compose.waitForText("Line traced")
        // Continue goes back from the details step to tracing, keeping the vertices.
        click("Continue")
        compose.waitForText("Trace the line")
        click("Done: add details")
        click("Good")
        click("Save line")
        compose.waitForText("Saved to this device", substring = true)
        val line = devicePoints().single()
        assertEquals("line", line.geometryType)
        // No category was picked on screen, yet the line is saved as Pipe.
        assertEquals("Pipe", line.objectTypeName)
        assertEquals(listOf(5.6, 5.60006), line.vertices.map { it.lat })

        // An unfinished trace comes back in a new ViewModel after a restart; Clear drops it.
        compose.waitForText("No vertices yet")
        capture("Add vertex here", Triple(5.7, -0.2, 2f))
        compose.waitForText("1 vertex")
        val draft = File(app.filesDir, "collect_vertex_draft.json")
        // Closing before the draft file is written would leave nothing to restore.
        compose.waitUntil { draft.exists() }
        scenario.close()
        // The relaunch builds a new ViewModel, which reads the draft and reopens line mode with
        // its vertex.
        scenario = TestApp.launch("dorverex://open?tab=collect")
        compose.waitForText("Trace the line")
        compose.waitForText("1 vertex")
        click("Clear")
        compose.waitForText("No vertices yet")
        // Clear deletes the draft file as well as the on-screen vertices.
        compose.waitUntil { !draft.exists() }
        scenario.close()
    }

    /** FLAG_KEEP_SCREEN_ON on the window as the window manager gets it (ViewRootImpl's attributes). */
    private fun keepsScreenOn(activity: Activity): Boolean {
        // The decor view's parent is the window's root. Reading its private mWindowAttributes by
        // reflection means a flag counts only once it has been pushed to that root.
        val root = activity.window.decorView.parent
        val attrs = root.javaClass.getDeclaredField("mWindowAttributes").apply { isAccessible = true }.get(root)
        return (attrs as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    }
}
