package app.dorverex.field

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: start and onboarding, deep links to a tab. */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = TestApp.reset()

    @Test fun firstRunGoesThroughPermissionsAndStaysLocalOnCollect() {
        val scenario = TestApp.launch()
        compose.waitForText("Before you start")
        compose.onNodeWithText("Continue").performClick()
        val activity = TestApp.activity(scenario)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitForText("Continue without account")
        assertTrue(runBlocking { TestApp.app.userPreferences.hasRequestedPermissions.first() })
        compose.onNodeWithText("Continue without account").performClick()
        compose.waitForText("My Points")
        compose.selectedTab("Collect").assertIsDisplayed()
    }

    @Test fun signInChoiceLandsOnSyncTab() {
        runBlocking { TestApp.app.userPreferences.setPermissionsRequested() }
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestApp.launch()
        compose.waitForText("Continue without account")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("My Points")
        compose.selectedTab("Sync").assertIsDisplayed()
    }

    @Test fun signedInUserGoesStraightToMain() {
        TestApp.returningUser(token = "t0k3n")
        TestApp.launch()
        compose.waitForText("My Points")
        compose.selectedTab("Collect").assertIsDisplayed()
    }

    @Test fun permanentlyDeniedPreciseLocationOffersSettings() {
        runBlocking { TestApp.app.userPreferences.setPermissionsRequested() }
        val scenario = TestApp.launch()
        val activity = TestApp.activity(scenario)
        compose.waitUntil(10_000) { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        compose.waitForText("Precise location needed")
        compose.onNodeWithText("Open settings").assertIsDisplayed()
        compose.onNodeWithText("Not now").performClick()
        compose.waitForText("Continue without account")
    }

    @Test fun deepLinkOpensTabAtLaunchAndOnNewIntent() {
        TestApp.returningUser(token = "t0k3n")
        val scenario = TestApp.launch("dorverex://open?tab=SYNC")
        compose.waitForText("My Points")
        compose.selectedTab("Sync").assertIsDisplayed()
        fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(TestApp.app, MainActivity::class.java.name)
        // Android hands a new link to the running activity's onNewIntent only in this launch mode.
        val info = TestApp.app.packageManager.getActivityInfo(link("dorverex://open").component!!, 0)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, link("dorverex://open?tab=mypoints")) }
        compose.waitForIdle()
        compose.selectedTab("My Points").assertIsDisplayed()
        scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, link("dorverex://open?tab=settings")) }
        compose.waitForIdle()
        compose.selectedTab("My Points").assertIsDisplayed()
        scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, link("dorverex://open?tab=Collect")) }
        compose.waitForIdle()
        compose.selectedTab("Collect").assertIsDisplayed()
    }
}
