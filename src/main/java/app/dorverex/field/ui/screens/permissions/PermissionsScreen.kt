/*
 * Explains in three rows what location, camera and Bluetooth are used for, then asks the system
 * for the two location permissions when the user taps Continue. The launcher registered with
 * rememberLauncherForActivityResult receives the map of grants, ignores it and moves on through
 * onContinue. Because of that, a denial never blocks the flow. Only location is requested here;
 * the camera and Bluetooth rows are explanation only.
 */
package app.dorverex.field.ui.screens.permissions

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * First-run explanation of what the app uses. "Continue" asks for fine and coarse location in
 * one request and calls [onContinue] once the user has answered, whatever the answer.
 */
@Composable
fun PermissionsScreen(onContinue: () -> Unit) {
    // The result callback drops the map of granted flags and only calls onContinue, so a full
    // grant, a partial grant and a denial all lead to the same next step. The launcher is created
    // during composition because it has to be registered there, not inside the click handler.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onContinue() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Before you start", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(24.dp))
        // The rows are fixed text; their order on screen is simply the order of these calls.
        PermissionRow(
            Icons.Default.LocationOn,
            "Location",
            "Records where each point, line and area is. Precise location gives the best accuracy.",
        )
        PermissionRow(
            Icons.Default.CameraAlt,
            "Camera",
            "Takes a photo to attach to a point, through your camera app.",
        )
        PermissionRow(
            Icons.Default.Bluetooth,
            "Bluetooth",
            "Connects an external GNSS receiver. Asked for when you add a receiver.",
        )
        Spacer(Modifier.height(24.dp))
        // Fine and coarse location go in one array so the system handles them as a single request,
        // and the user may grant either precise or approximate location. onContinue runs only
        // after the user has answered that request.
        Button(
            onClick = {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Continue")
        }
    }
}

/**
 * Draws one explanation row with the icon at the top left and the title above the body text to its
 * right.
 */
@Composable
private fun PermissionRow(icon: ImageVector, title: String, text: String) {
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        // The icon has no content description because the title beside it already names the
        // permission for screen readers.
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
