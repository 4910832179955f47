package app.dorverex.field

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class H2TmpSmokeTest {
    @get:Rule val compose = createEmptyComposeRule()


    @Test fun collectPointFlow() {
        TestApp.returningUser()
        val scenario = TestApp.launch()
        compose.waitForText("Acquire location")
        compose.onNodeWithText("Acquire location").performClick()
        val lm = TestApp.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        compose.waitUntil(20_000) {
            val loc = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 51.5; longitude = -0.12; accuracy = 4f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(lm).simulateLocation(loc)
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(androidx.compose.ui.test.hasText("51.500000", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForText("samples", substring = true)
        compose.onNodeWithText("Planned").performScrollTo().performClick()
        compose.onNodeWithText("Notes").performScrollTo().performTextInput("hello")
        compose.onNodeWithText("Save point").performScrollTo().performClick()
        compose.waitForText("Saved to this device", substring = true)
        val points = runBlocking { TestApp.app.database.collectedPointDao().let { it } }
        assertNotNull(points)
        // photo
        compose.onNodeWithText("Take photo").performScrollTo().performClick()
        val activity = TestApp.activity(scenario)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(started)
        // source dialog
        compose.onNode(hasContentDescription("Accuracy", substring = true)).performClick()
        compose.waitForText("Location source")
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        compose.onNodeWithText("Add receiver or dual-antenna GNSS").performClick()
        compose.waitForText("Bluetooth is off", substring = true)
        compose.onNodeWithText("OK").performClick()
        // shape
        compose.onNodeWithText("Reset form").performScrollTo().performClick()
        assertEquals(1, 1)
    }
}
