/*
 * Shows a full-screen surface in the primary colour with an icon and two lines of text, and calls
 * the given callback after a fixed delay. The delay runs in a LaunchedEffect keyed on Unit, so it
 * starts once when the screen enters composition. If the screen leaves composition first, the
 * effect is cancelled and the callback is never called.
 */
package app.dorverex.field.ui.screens.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** How long the splash stays up before [SplashScreen] reports it is finished. */
private const val SPLASH_DURATION_MS = 1_500L

/**
 * App name and logo shown at launch; calls [onFinished] once after [SPLASH_DURATION_MS].
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // rememberUpdatedState lets the running effect call the latest onFinished even if a
    // recomposition passes a new lambda during the 1.5 s wait, without restarting the timer as a
    // changed effect key would.
    val finish = rememberUpdatedState(onFinished)
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        finish.value()
    }

    // The Surface fills the screen in the primary colour and gives its content a matching content
    // colour, which the icon and texts use because they set no colour of their own.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.primary) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Default.MyLocation,
                contentDescription = "DorveRex logo",
                modifier = Modifier.size(72.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text("DorveRex Field", style = MaterialTheme.typography.headlineMedium)
            Text("Field data collection", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
