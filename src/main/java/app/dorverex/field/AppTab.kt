/*
 * Defines the three bottom-navigation destinations of the main screen, each carrying the label and
 * icon its navigation item shows; declaration order sets the order of the items.
 */
package app.dorverex.field

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class AppTab(val label: String, val icon: ImageVector) {
    COLLECT("Collect", Icons.Default.MyLocation),
    POINTS("My Points", Icons.AutoMirrored.Filled.List),
    SYNC("Sync", Icons.Default.CloudUpload)
}
