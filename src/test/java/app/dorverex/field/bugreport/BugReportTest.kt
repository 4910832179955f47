package app.dorverex.field.bugreport

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.getBoundsInRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.TestApp
import app.dorverex.field.waitForText
import app.dorverex.stubs.StubServer
import java.io.File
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
import org.robolectric.annotation.GraphicsMode

/** Job 13: the bubble, the sheet with the screen's screenshot, a picked image, sending to the server. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BugReportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().apply { start() }

    @Before fun reset() = TestApp.reset()

    @After fun stop() = stub.shutdown()

    @Test fun signedInReportWithScreenshotAndPickedImageReachesServer() {
        TestApp.returningUser(stub.url)
        runBlocking { TestApp.app.authRepository.login("field@dorverex.test", "fieldpass1").getOrThrow() }
        val activity = TestApp.activity(TestApp.launch())
        compose.waitForText("My Points")
        val bubble = compose.onNodeWithContentDescription("Report a problem")
        assertTrue(bubble.getBoundsInRoot().bottom < compose.onNodeWithText("My Points").getBoundsInRoot().top)

        bubble.performClick()
        compose.waitForText("Screenshot of this screen attached", substring = true)
        compose.onNodeWithText("Replies go to field@dorverex.test").assertExists()
        compose.onNode(hasSetTextAction() and hasText("What went wrong?")).performTextInput("Save button does nothing")
        compose.onNodeWithText("Suggestion").performClick()

        compose.onNodeWithText("Attach image").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pickedPng()))
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Screenshot 2")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Send").performClick()
        compose.waitForText("Reference: BR-00001")
        val report = stub.bugReports().single()
        assertEquals(stub.account("field@dorverex.test")!!.id, report.userId)
        assertEquals(2, report.screenshots.size)
        assertEquals("Save button does nothing", report.fields["description"])
        assertEquals("suggestion", report.fields["category"])
        assertEquals("Collect", report.fields["page_title"])
        assertEquals("", report.fields["email"])
    }
}

/** A small PNG written where the image picker would hand it over, as a file uri. */
internal fun pickedPng(): Uri {
    val png = File(TestApp.app.cacheDir, "picked.png")
    png.outputStream().use {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    return Uri.fromFile(png)
}
