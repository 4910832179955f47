package app.dorverex.field.ui.screens.collect

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Turns keep-screen-on off for the view when the screen leaves composition. */
internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // Runs on leaving composition or key change, clearing the flag unconditionally.
        view.keepScreenOn = false
    }
}
