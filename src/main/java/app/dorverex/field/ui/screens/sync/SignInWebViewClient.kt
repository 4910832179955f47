/*
 * Watches navigation in a sign-in WebView: every finished page clears the shared Compose loading
 * flag, and main-frame requests whose URL contains page=login are cancelled and handed to the
 * app's callback on the handler's thread.
 */
package app.dorverex.field.ui.screens.sync

import android.os.Handler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class SignInWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val mainHandler: Handler,
    private val onSignInRequested: () -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, finishedUrl: String?) {
        super.onPageFinished(view, finishedUrl)
        isLoading.value = false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url
        val urlString = uri?.toString() ?: ""
        // Navigating to the login page hands control back to the app's own sign-in
        if (
            request != null &&
            request.isForMainFrame &&
            urlString.contains("page=login")
        ) {
            mainHandler.post { onSignInRequested() }
            // Returning true stops the WebView from loading the login page itself.
            return true
        }
        // Subframe loads pass through even when their URL matches.
        return false
    }
}
