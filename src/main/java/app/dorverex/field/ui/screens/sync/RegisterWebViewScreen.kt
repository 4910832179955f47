package app.dorverex.field.ui.screens.sync

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * In-app WebView screen for creating an account.
 */
@Composable
fun RegisterWebViewScreen(
    url: String,
    onClose: () -> Unit
) {
    // Back is passed straight to onClose, so the caller decides where leaving the account page
    // goes. This screen holds no state of its own and hands url to AppWebViewScaffold unchanged.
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
