package app.dorverex.field.ui.screens.sync

import android.os.Handler
import android.webkit.JavascriptInterface

internal class RegisterSuccessBridge(
    private val mainHandler: Handler,
    private val onSuccess: (String) -> Unit
) {
    /**
     * Only annotated methods are callable from page JavaScript.
     */
    @JavascriptInterface
    fun onRegisterSuccess(email: String) {
        // JavaScript calls arrive on a background thread; hop to the main thread
        mainHandler.post {
            onSuccess(email)
        }
    }
}
