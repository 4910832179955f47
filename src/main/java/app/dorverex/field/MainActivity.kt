/*
 * Hosts the whole UI in one activity. onCreate and onNewIntent turn a VIEW intent's tab query
 * parameter into a requested tab, which DorveRexApp applies once and then clears. DorveRexApp
 * routes between splash, permissions onboarding, a sign-in choice and the main tabbed scaffold
 * using one in-memory Screen state. After splash, first-time users see the permissions screen,
 * returning users without fine location get a combined fine/coarse request, and the rest continue
 * directly; every one of these paths ends in proceedPastOnboarding, which picks main or sign-in
 * choice from the stored token. A bug-report overlay covers every route except splash, and a
 * dialog offers app settings when fine location is permanently refused.
 */
package app.dorverex.field

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.dorverex.field.data.preferences.UserPreferences
import app.dorverex.field.ui.bugreport.BugReportOverlay
import app.dorverex.field.ui.screens.collect.CollectScreen
import app.dorverex.field.ui.screens.onboarding.SignInChoiceScreen
import app.dorverex.field.ui.screens.permissions.PermissionsScreen
import app.dorverex.field.ui.screens.points.PointsScreen
import app.dorverex.field.ui.screens.splash.SplashScreen
import app.dorverex.field.ui.screens.sync.SyncScreen
import app.dorverex.field.ui.theme.DorverexTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Deep link 목적지 탭 — onNewIntent 로 갱신되어 DorveRexApp 으로 전달된다.
    private val requestedTab: MutableState<AppTab?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This is set before setContent so the first composition already sees a tab requested by
        // the launching intent.
        requestedTab.value = tabFromIntent(intent)
        setContent {
            DorverexTheme {
                DorveRexApp(requestedTab = requestedTab)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent return this one rather
        // than the launch intent.
        setIntent(intent)
        // Only a recognised tab overwrites the request; an intent without one leaves any pending
        // request and the current tab as they are.
        tabFromIntent(intent)?.let { requestedTab.value = it }
    }

    /** 딥링크의 tab 파라미터를 AppTab 으로 변환. */
    private fun tabFromIntent(intent: Intent?): AppTab? {
        // Only ACTION_VIEW intents are read, so a plain launcher start yields null and forces no
        // tab.
        if (intent?.action != Intent.ACTION_VIEW) return null
        val tab = intent.data?.getQueryParameter("tab") ?: return null
        // Matching ignores case: tab=MyPoints lowercases to "mypoints" and maps to POINTS, while
        // an unknown value such as "map" gives null.
        return when (tab.lowercase()) {
            "points", "mypoints" -> AppTab.POINTS
            "sync" -> AppTab.SYNC
            "collect" -> AppTab.COLLECT
            else -> null
        }
    }
}

/**
 * Single-Activity host. Drives the Splash → Permissions → SignIn → Main flow
 * by switching between composables on a single `Screen` state.
 */
@Composable
internal fun DorveRexApp(requestedTab: MutableState<AppTab?> = remember { mutableStateOf<AppTab?>(null) }) {
    // This is held with plain remember, so the route is not saved across activity recreation and
    // starts again at SPLASH, unlike currentTab below, which uses rememberSaveable.
    val screen = remember { mutableStateOf(Screen.SPLASH) }
    val currentTab = rememberSaveable { mutableStateOf(AppTab.COLLECT) }
    val context = LocalContext.current
    // The cast requires the manifest's Application class to be DorveRexApplication; with any other
    // class this line throws.
    val prefs: UserPreferences = (context.applicationContext as DorveRexApplication).userPreferences
    val scope = rememberCoroutineScope()
    // Apply any externally requested tab, then clear the request.
    LaunchedEffect(requestedTab.value) {
        // Clearing the request changes the key and restarts this effect with null, which does
        // nothing; a later deep link to the same tab is then a fresh key change and applies again.
        val tab = requestedTab.value
        if (tab != null) {
            currentTab.value = tab
            requestedTab.value = null
        }
    }
    val showLocationSettingsPrompt = remember { mutableStateOf(false) }

    // Requests precise location for returning users who don't have it yet.
    // ACCESS_COARSE_LOCATION is included in the request so the user sees a
    // single combined popup in which they pick "Precise" vs "Approximate".
    val preciseLocationLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val fineGranted = result[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Denied without a rationale to show means "Don't ask again".
        if (!fineGranted) {
            // The permanent-denial check needs an Activity; if the context is not one,
            // permanentlyDenied stays false and no settings prompt appears.
            val activity = context as? android.app.Activity
            // A denial right after which no rationale should be shown is treated as "Don't ask
            // again", because the system then refuses further requests without showing a dialog.
            val permanentlyDenied = activity != null &&
                !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, android.Manifest.permission.ACCESS_FINE_LOCATION,
                )
            if (permanentlyDenied) {
                // Offer to send the user straight to app settings.
                showLocationSettingsPrompt.value = true
            }
        }
        // Onboarding continues whatever the result, so refusing fine location never blocks entry
        // into the app.
        scope.launch { proceedPastOnboarding(prefs, screen) }
    }

    // The Box hosts the current routed screen with the bug-report overlay on top.
    Box(Modifier.fillMaxSize()) {
        when (screen.value) {
            Screen.SPLASH -> SplashScreen(
                onFinished = {
                    scope.launch {
                        // This reads the stored flag once; the PERMISSIONS route's onContinue
                        // writes it, which moves users onto the returning-user branches from then
                        // on.
                        val requested = prefs.hasRequestedPermissions.first()
                        if (!requested) {
                            // First-time user — generic permissions onboarding.
                            screen.value = Screen.PERMISSIONS
                        } else if (!hasPreciseLocation(context)) {
                            // Returning user without precise location — ask
                            // for it before continuing.
                            preciseLocationLauncher.launch(
                                arrayOf(
                                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                )
                            )
                        } else {
                            // This is a returning user who already has fine location, so routing
                            // depends only on the stored token.
                            proceedPastOnboarding(prefs, screen)
                        }
                    }
                },
            )
            Screen.PERMISSIONS -> PermissionsScreen(
                onContinue = {
                    scope.launch {
                        // The flag is stored before routing on, so the next launch takes a
                        // returning-user branch instead of showing this screen again.
                        prefs.setPermissionsRequested()
                        proceedPastOnboarding(prefs, screen)
                    }
                },
            )
            // Neither choice is persisted; while no token is stored, every launch reaches this
            // choice again through proceedPastOnboarding.
            Screen.SIGN_IN_CHOICE -> SignInChoiceScreen(
                onSignInHosted = {
                    // User intends to sign in — land on the Sync tab so they
                    // can tap "Sign in" there.
                    currentTab.value = AppTab.SYNC
                    screen.value = Screen.MAIN
                },
                onStayLocal = { screen.value = Screen.MAIN },
            )
            Screen.MAIN -> Scaffold(
                bottomBar = {
                    NavigationBar {
                        // entries follows declaration order, so the items appear as Collect, My
                        // Points, Sync.
                        AppTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = currentTab.value == tab,
                                onClick = { currentTab.value = tab },
                                icon = { Icon(tab.icon, contentDescription = tab.label) },
                                label = {
                                    Text(
                                        tab.label,
                                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                                    )
                                },
                            )
                        }
                    }
                },
            ) { innerPadding ->
                Box(Modifier.padding(innerPadding)) {
                    // This when is exhaustive over AppTab, so adding a tab to the enum needs a
                    // branch here.
                    when (currentTab.value) {
                        AppTab.COLLECT -> CollectScreen()
                        AppTab.POINTS -> PointsScreen()
                        AppTab.SYNC -> SyncScreen()
                    }
                }
            }
        }

        // Bug-report overlay, hidden during splash.
        if (screen.value != Screen.SPLASH) {
            // The label passed to the overlay names the route, or on the main screen the selected
            // tab; on the Sync tab it is "Sync".
            val tabLabel = when (screen.value) {
                Screen.SPLASH -> "Splash"
                Screen.PERMISSIONS -> "Permissions"
                Screen.SIGN_IN_CHOICE -> "Sign-in choice"
                Screen.MAIN -> currentTab.value.label
            }
            // Lift the bubble above the bottom nav bar on the main screen.
            val bottomPadding = if (screen.value == Screen.MAIN) 80.dp else 0.dp
            BugReportOverlay(
                currentTab = tabLabel,
                bottomPadding = bottomPadding,
            )
        }
    }

    // Location permission permanently denied → offer to open app settings.
    if (showLocationSettingsPrompt.value) {
        // The dialog is composed outside the Box, so it appears as a dialog window over whichever
        // route is active; every button and the dismissal clear the flag, so it shows once per
        // permanent denial.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showLocationSettingsPrompt.value = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showLocationSettingsPrompt.value = false
                    context.startActivity(
                        android.content.Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.fromParts("package", context.packageName, null),
                        )
                    )
                }) { Text("Open settings") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showLocationSettingsPrompt.value = false
                }) { Text("Not now") }
            },
            icon = { Icon(Icons.Filled.LocationOn, contentDescription = null) },
            title = { Text("Precise location needed") },
            text = { Text("Precise location was denied. You can grant it in the app settings.") },
        )
    }
}

/**
 * True iff `ACCESS_FINE_LOCATION` is currently granted. Used on splash to
 * decide whether to fire the precise-location request.
 */
private fun hasPreciseLocation(context: android.content.Context): Boolean =
    androidx.core.content.ContextCompat.checkSelfPermission(
        context, android.Manifest.permission.ACCESS_FINE_LOCATION,
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED

private suspend fun proceedPastOnboarding(
    prefs: UserPreferences,
    screen: MutableState<Screen>,
) {
    // A null, empty or whitespace-only token counts as signed out; only the first stored value is
    // read, so later token changes do not reroute.
    val isSignedIn = !prefs.authToken.first().isNullOrBlank()
    if (isSignedIn) {
        screen.value = Screen.MAIN
    } else {
        screen.value = Screen.SIGN_IN_CHOICE
    }
}
