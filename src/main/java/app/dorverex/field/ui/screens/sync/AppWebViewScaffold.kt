/*
 * Places a Material top bar in the primary colour above an Android WebView embedded through
 * AndroidView; the caller supplies the title, the back action, the icon and the actions. The
 * WebView is built once in the factory, and there is no update block, so a later recomposition
 * with a different url does not reload the page.
 */
package app.dorverex.field.ui.screens.sync

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A top bar over a WebView that loads [url] once. [navigationIcon] is wrapped in a button that
 * calls [onBack]; links stay inside the WebView.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppWebViewScaffold(
    url: String,
    title: @Composable () -> Unit,
    onBack: () -> Unit,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = {
                    IconButton(onClick = onBack) { navigationIcon() }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // JavaScript is turned on for the loaded pages, and a plain WebViewClient
                    // makes links load inside this WebView instead of handing them to an outside
                    // browser.
                    settings.javaScriptEnabled = true
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        )
    }
}
