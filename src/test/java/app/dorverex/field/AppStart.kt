package app.dorverex.field

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.stubs.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test suite): starts the server stand-in, launches
 * MainActivity through its launcher intent on a first run with the server URL setting pointed at
 * the stand-in, then prints the text on screen and saves a PNG of it, for the splash and for the
 * screen after it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val stub = StubServer().apply { start() }
        try {
            TestApp.reset()
            TestApp.app.let { app -> kotlinx.coroutines.runBlocking { app.userPreferences.saveServerUrl(stub.url) } }
            app.dorverex.field.data.remote.RetrofitClient.updateBaseUrl(stub.url)
            val scenario = TestApp.launch()
            show(scenario, "splash")
            compose.waitForText("Before you start")
            show(scenario, "screen")
        } finally {
            stub.shutdown()
        }
    }

    private fun show(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== On screen ($name) ==")
        texts.forEach { println("  $it") }
        val view = TestApp.activity(scenario).window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   PNG: ${file.absolutePath}")
    }
}
