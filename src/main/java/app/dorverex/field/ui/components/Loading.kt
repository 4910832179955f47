/*
 * Shows an inline progress row: a 16 dp spinner with a 2 dp stroke, an 8 dp gap, then the status
 * text in the small body style, all centred vertically.
 */
package app.dorverex.field.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * In-flow "loading" affordance: a small [CircularProgressIndicator]
 * immediately followed by a status line [text].
 */
@Composable
fun LoadingRow(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the 4 dp vertical padding is added inside whatever
    // size or background it sets.
    Row(
        modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}
