/*
 * Shows a centred column with a heading, a short explanation and two full-width buttons, and hands
 * the user's choice back through two callbacks. The screen holds no state of its own. What happens
 * after either choice is decided entirely by the lambdas the caller passes in.
 */
package app.dorverex.field.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * First-run choice between signing in to a server account ([onSignInHosted]) and collecting on
 * this device only ([onStayLocal]).
 */
@Composable
fun SignInChoiceScreen(onSignInHosted: () -> Unit, onStayLocal: () -> Unit) {
    // fillMaxSize with Arrangement.Center places the whole group in the vertical middle of the
    // screen, and CenterHorizontally centres each child, so the short heading sits above the wider
    // buttons.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("How do you want to work?", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        // The explanation is centred so it lines up under the centred heading; without
        // TextAlign.Center its wrapped lines would align to the left inside the centred block.
        Text(
            "Sign in to sync your points with a project on the server, or keep them on this " +
                "device. You can sign in later from the Sync tab.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        // Both buttons fill the column's width so they line up. Each passes its callback straight
        // to onClick, so a tap runs the caller's code directly with no checks in between.
        Button(onClick = onSignInHosted, modifier = Modifier.fillMaxWidth()) {
            Text("Sign in")
        }
        Spacer(Modifier.height(12.dp))
        // The outlined style sets this option visually below the filled sign-in button, while
        // keeping the same width and 12 dp gap.
        OutlinedButton(onClick = onStayLocal, modifier = Modifier.fillMaxWidth()) {
            Text("Continue without account")
        }
    }
}
