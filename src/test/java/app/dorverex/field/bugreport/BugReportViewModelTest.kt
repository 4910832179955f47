/*
 * Robolectric tests that drive BugReportViewModel against a local StubServer, reading results only
 * through uiState and the stub's logs. Each test opens the sheet, edits the draft, calls send(),
 * and then pumps the main looper with await until the expected state appears. TestApp.reset() runs
 * before every test and the stub is shut down after it, so no draft, user or stored report carries
 * over between tests.
 */
package app.dorverex.field.bugreport

import android.graphics.Bitmap
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dorverex.field.TestApp
import app.dorverex.field.ui.bugreport.BUG_REPORT_DESC_MAX
import app.dorverex.field.ui.bugreport.BUG_REPORT_MAX_SCREENSHOTS
import app.dorverex.field.ui.bugreport.BugReportUiState
import app.dorverex.field.ui.bugreport.BugReportViewModel
import app.dorverex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules job 13 rests on: description, email and screenshot limits, failures keeping the draft. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BugReportViewModelTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own server here; stop()
     * shuts it down.
     */
    private val stub = StubServer().apply { start() }

    @Before fun reset() = TestApp.reset()

    @After fun stop() = stub.shutdown()

    /** Runs the main looper (DataStore, network and encoding finish on other threads) until [done]. */
    private fun BugReportViewModel.await(done: (BugReportUiState) -> Boolean): BugReportUiState {
        // The ten-second limit makes a hung wait fail, and the message shows the last state seen.
        val end = System.currentTimeMillis() + 10_000
        while (!done(uiState.value)) {
            check(System.currentTimeMillis() < end) { "timed out in ${uiState.value}" }
            // Idling the main looper delivers the posted results, and the short sleep gives the
            // worker threads time to post them.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return uiState.value
    }

    private fun capture() = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888)

    @Test fun descriptionAndEmailAreCheckedBeforeSending() {
        TestApp.returningUser(stub.url)
        val vm = BugReportViewModel(TestApp.app)
        vm.open(null, "Sync")
        assertNull(vm.await { it.isOpen }.accountEmail)

        // Trimmed, this is "too short", only 9 characters, so the 10-character minimum refuses it.
        vm.setDescription("  too short      ")
        vm.send()
        assertTrue(vm.uiState.value.error!!.contains("at least 10 characters"))
        // Input that is too long is cut to BUG_REPORT_DESC_MAX characters instead of being
        // refused.
        vm.setDescription("x".repeat(BUG_REPORT_DESC_MAX + 100))
        assertEquals(BUG_REPORT_DESC_MAX, vm.uiState.value.description.length)

        vm.setDescription("  Map does not load  ")
        vm.setEmail("not-an-email")
        vm.send()
        assertTrue(vm.uiState.value.error!!.contains("valid email"))
        // Neither validation failure reached the network.
        assertTrue(stub.requestLog().isEmpty())

        vm.setEmail(" me@example.org ")
        vm.send()
        // Description and email are sent trimmed, and the reference is the one the stub returns
        // for this report.
        assertEquals("BR-00001", vm.await { it.sentReference != null }.sentReference)
        val report = stub.bugReports().single()
        assertNull(report.userId)
        assertEquals("Map does not load", report.fields["description"])
        assertEquals("me@example.org", report.fields["email"])
        // returningUser got no token here, so the request has no Authorization header and the
        // report has no userId.
        assertNull(stub.requestLog().single().authorization)

        // A sent report is not reopened: the next sheet starts empty.
        vm.open(null, "Sync")
        val fresh = vm.await { it.sentReference == null }
        assertEquals("", fresh.description)
        assertEquals("", fresh.email)
    }

    @Test fun screenshotsStopAtTheLimitAndCanBeRemoved() {
        TestApp.returningUser(stub.url)
        val vm = BugReportViewModel(TestApp.app)
        vm.open(capture(), "Collect")
        // Opening with a capture attaches it as the first screenshot and sets a notice.
        assertNotNull(vm.await { it.screenshots.size == 1 }.notice)
        vm.attachImage(pickedPng())
        vm.await { it.screenshots.size == 2 && !it.isProcessingImage }
        vm.attachImage(pickedPng())
        vm.await { it.screenshots.size == 3 && !it.isProcessingImage }
        vm.attachImage(pickedPng())
        // After three awaited screenshots, a fourth pick and a reopen with a new capture still
        // leave the count at the limit, and closing an unsent sheet keeps its screenshots.
        vm.close()
        vm.open(capture(), "Collect")
        assertEquals(BUG_REPORT_MAX_SCREENSHOTS, vm.await { it.isOpen }.screenshots.size)

        val kept = vm.uiState.value.screenshots
        // With three screenshots, index 3 is past the end and changes nothing.
        vm.removeScreenshot(3)
        assertEquals(kept, vm.uiState.value.screenshots)
        vm.removeScreenshot(0)
        assertEquals(kept.drop(1), vm.uiState.value.screenshots)
    }

    @Test fun failedSendKeepsDraftAndShowsWhy() {
        TestApp.returningUser(stub.url, "expired-token")
        val vm = BugReportViewModel(TestApp.app)
        vm.open(capture(), "Collect")
        assertEquals("field@dorverex.test", vm.await { it.screenshots.size == 1 }.accountEmail)
        vm.setDescription("Crash when saving a point")

        vm.send()
        // close() during a send leaves the sheet open.
        vm.close()
        assertTrue("closing refused while sending", vm.uiState.value.isOpen)
        var state = vm.await { !it.isSending }
        // The stub rejects this token, and its message becomes the error.
        assertEquals("Invalid or expired token", state.error)
        assertEquals("Bearer expired-token", stub.requestLog().single().authorization)

        // With the server gone, the second send cannot connect, but the draft's description and
        // screenshot stay.
        stub.shutdown()
        vm.send()
        state = vm.await { !it.isSending }
        assertTrue(state.error!!.startsWith("Couldn't reach"))
        assertTrue(state.isOpen)
        assertEquals("Crash when saving a point", state.description)
        assertEquals(1, state.screenshots.size)
        assertTrue(stub.bugReports().isEmpty())
    }
}
