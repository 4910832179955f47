package app.dorverex.field.ui.bugreport

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dorverex.field.ui.components.LoadingRow

/**
 * The "report a problem" bubble, drawn at the bottom end above [bottomPadding]. Tapping it takes a
 * screenshot of the current window and opens the report sheet for [currentTab].
 */
@Composable
fun BugReportOverlay(currentTab: String, bottomPadding: Dp) {
    val viewModel: BugReportViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    val view = LocalView.current

    Box(Modifier.fillMaxSize()) {
        FloatingActionButton(
            onClick = { viewModel.open(captureWindow(view.rootView), currentTab) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 16.dp, bottom = bottomPadding + 16.dp),
        ) {
            Icon(Icons.Default.BugReport, contentDescription = "Report a problem")
        }
    }

    if (state.isOpen) {
        BugReportSheet(state, viewModel)
    }
}

/**
 * Draws [root] (the window's decor view) into a bitmap. Null when the view has no size yet or
 * cannot be drawn, in which case the report simply opens without a screenshot.
 */
private fun captureWindow(root: View): Bitmap? {
    if (root.width <= 0 || root.height <= 0) return null
    return try {
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            .also { root.draw(Canvas(it)) }
    } catch (e: RuntimeException) {
        null
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BugReportSheet(state: BugReportUiState, viewModel: BugReportViewModel) {
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::attachImage)
    }

    // close() refuses while a report is sending, so the sheet cannot be dismissed mid-send.
    Dialog(
        onDismissRequest = viewModel::close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            Modifier.fillMaxWidth().padding(16.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Report a problem", style = MaterialTheme.typography.titleLarge)

                val reference = state.sentReference
                if (reference != null) {
                    Text("Thanks — your report was sent.")
                    if (reference.isNotBlank()) Text("Reference: $reference")
                    Text(
                        "To follow up, email $BUG_REPORT_SUPPORT_EMAIL and quote the reference.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Button(onClick = viewModel::close) { Text("Close") }
                    }
                } else {
                    OutlinedTextField(
                        value = state.description,
                        onValueChange = viewModel::setDescription,
                        label = { Text("What went wrong?") },
                        supportingText = {
                            Text("At least $BUG_REPORT_DESC_MIN characters · ${state.description.length}/$BUG_REPORT_DESC_MAX")
                        },
                        minLines = 3,
                        enabled = !state.isSending,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        BugCategory.entries.forEach { category ->
                            FilterChip(
                                selected = state.category == category,
                                onClick = { viewModel.setCategory(category) },
                                label = { Text(category.label) },
                                enabled = !state.isSending,
                            )
                        }
                    }

                    // Signed-in reports go out under the account, so no address is asked for.
                    val accountEmail = state.accountEmail
                    if (accountEmail == null) {
                        OutlinedTextField(
                            value = state.email,
                            onValueChange = viewModel::setEmail,
                            label = { Text("Email for a reply (optional)") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            enabled = !state.isSending,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text("Replies go to $accountEmail", style = MaterialTheme.typography.bodySmall)
                    }

                    state.screenshots.forEachIndexed { index, shot ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                bitmap = shot.thumbnail,
                                contentDescription = "Screenshot ${index + 1}",
                                modifier = Modifier.size(96.dp),
                            )
                            IconButton(
                                onClick = { viewModel.removeScreenshot(index) },
                                enabled = !state.isSending,
                            ) {
                                Icon(Icons.Default.Close, contentDescription = "Remove screenshot ${index + 1}")
                            }
                        }
                    }
                    state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    if (state.isProcessingImage) LoadingRow("Preparing image…")
                    if (state.screenshots.size < BUG_REPORT_MAX_SCREENSHOTS) {
                        TextButton(
                            onClick = { pickImage.launch("image/*") },
                            enabled = !state.isSending && !state.isProcessingImage,
                        ) { Text("Attach image") }
                    }

                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (state.isSending) LoadingRow("Sending report…")

                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        TextButton(onClick = viewModel::close, enabled = !state.isSending) { Text("Close") }
                        Button(
                            onClick = viewModel::send,
                            enabled = !state.isSending && !state.isProcessingImage,
                        ) { Text("Send") }
                    }
                }
            }
        }
    }
}
