package app.dorverex.field

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorverex.field.data.remote.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric starts it, and the state that outlives one test (DataStore, Room). */
internal object TestApp {
    val app: DorveRexApplication get() = ApplicationProvider.getApplicationContext()

    /** Empties preferences and the database, which are process singletons. */
    fun reset() = runBlocking {
        app.userPreferences.dataStore.edit { it.clear() }
        withContext(Dispatchers.IO) { app.database.clearAllTables() }
    }

    /** A returning user with location granted: onboarding goes straight to its end. */
    fun returningUser(serverUrl: String? = null, token: String? = null) = runBlocking {
        app.userPreferences.setPermissionsRequested()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (serverUrl != null) {
            app.userPreferences.saveServerUrl(serverUrl)
            RetrofitClient.updateBaseUrl(serverUrl)
        }
        if (token != null) app.userPreferences.saveLoginInfo(token, 1, "field@dorverex.test", "Field User", "user", "")
    }

    /** MainActivity started as the launcher starts it, or by a VIEW deep link. */
    fun launch(deepLink: String? = null): ActivityScenario<MainActivity> {
        // The lifecycle library keeps its AndroidViewModel factory, with the Application it was first
        // given, in a static; each test has a new Application, so ViewModels would get the previous one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val intent = if (deepLink == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        }
        return ActivityScenario.launch(intent.setClassName(app, MainActivity::class.java.name))
    }

    fun activity(scenario: ActivityScenario<MainActivity>): Activity {
        var activity: Activity? = null
        scenario.onActivity { activity = it }
        return activity!!
    }
}

/** Waits (real time: DataStore, Room and the network run on their own threads) for a text. */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** The bottom-bar item that is selected. */
internal fun ComposeTestRule.selectedTab(text: String) =
    onNode(isSelected() and hasClickAction() and hasText(text))

