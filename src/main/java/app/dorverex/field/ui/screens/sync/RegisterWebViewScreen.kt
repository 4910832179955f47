/*
 * Shows a registration web page inside the app through two composable overloads. The shorter one
 * hands the URL, title and icons to AppWebViewScaffold. The longer one builds its own top bar and
 * hosts a WebView through AndroidView. Remembered state in the longer one holds the loading flag
 * and the WebView reference. A JavaScript bridge passes an email to onRegisterSuccess only when
 * isSameOrigin matches the current page against the starting URL.
 */
package app.dorverex.field.ui.screens.sync

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

/**
 * In-app WebView screen for creating an account.
 */
@Composable
fun RegisterWebViewScreen(
    url: String,
    onClose: () -> Unit
) {
    // onClose is passed as onBack and paired with a back arrow whose description reads Close, so
    // the arrow serves as the way out of the screen.
    AppWebViewScaffold(
        url = url,
        title = { Text("Create Account") },
        onBack = onClose,
        navigationIcon = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Close",
                tint = Color.White
            )
        },
        actions = {
            IconButton(onClick = {
                // The reload icon has no action attached.
            }) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Reload",
                    tint = Color.White
                )
            }
        }
    )
}

/**
 * Overload for callers that also need the registered email and sign-in requests; the OptIn covers
 * the experimental TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterWebViewScreen(
    url: String,
    onClose: () -> Unit,
    onRegisterSuccess: (String) -> Unit,
    onSignInRequested: () -> Unit
) {
    // Kept as a State object because the same instance is handed to the web view client, while
    // isLoading reads it so the spinner recomposes; it starts true.
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    // Stays null until the AndroidView factory runs; before then Retry does nothing and the origin
    // check in the bridge fails.
    val webViewRefState = remember { mutableStateOf<WebView?>(null) }
    // Remembered so one main-looper handler is shared by the bridge and the client across
    // recompositions.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Create Account") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                },
                actions = {
                    IconButton(onClick = { webViewRefState.value?.reload() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Retry")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The factory builds the WebView once, with no update block, so a later change to url
            // is not loaded into the existing view.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // JavaScript must be enabled for the page to call the interface added
                        // below.
                        settings.javaScriptEnabled = true
                        // Lets the page use localStorage and sessionStorage.
                        settings.domStorageEnabled = true
                        // Exposed to the registration page so it can report a completed sign-up
                        addJavascriptInterface(
                            RegisterSuccessBridge(mainHandler) { email ->
                                // Only the registration site's own pages may report a sign-up
                                if (isSameOrigin(webViewRefState.value?.url, url)) {
                                    // Reached only when the current page matches url in scheme,
                                    // host and port, so the same host served over http instead of
                                    // https is rejected.
                                    onRegisterSuccess(email)
                                }
                            },
                            "AndroidDorveRex"
                        )
                        // Receives the same State instance, so any value it writes shows or hides
                        // the spinner below.
                        webViewClient = SignInWebViewClient(
                            isLoading = isLoadingState,
                            mainHandler = mainHandler,
                            onSignInRequested = onSignInRequested
                        )
                        // Set before loadUrl, so the reference exists by the time the page can
                        // call the bridge or the user taps Retry.
                        webViewRefState.value = this
                        loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // The spinner is drawn over the WebView inside the Box while the flag is true.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

/**
 * A null page URL, or one without a scheme or host, never counts as a match.
 */
private fun isSameOrigin(pageUrl: String?, baseUrl: String): Boolean {
    if (pageUrl == null) return false
    val page = Uri.parse(pageUrl)
    val base = Uri.parse(baseUrl)
    val pageScheme = page.scheme ?: return false
    val pageHost = page.host ?: return false
    // Uri.port is -1 when no port is written, so a URL that spells out 443 does not match one that
    // leaves the port out.
    return pageScheme.equals(base.scheme, ignoreCase = true) &&
        pageHost.equals(base.host, ignoreCase = true) &&
        page.port == base.port
}
