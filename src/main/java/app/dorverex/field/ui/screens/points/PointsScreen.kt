/*
 * Shows two tabs backed by one PointsViewModel. The first lists points stored on the device, with
 * counters, a clear-synced action and per-point delete. The second lists the points the server
 * holds for the selected project. Each tab collects the view model's flows into Compose state, so
 * lists and counters redraw whenever the view model emits. A delete goes through a confirmation
 * dialog and then the view model, whose result message returns as a snackbar layered over the tabs
 * by the outer Box. Server cards resolve photo paths against the API base URL before Coil loads
 * them.
 */
package app.dorverex.field.ui.screens.points

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dorverex.field.data.geo.FeatureGeometry
import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.remote.dto.PointDto
import app.dorverex.field.ui.components.LoadingRow
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * My Points: the points kept on this device with their sync counts, and the points the server
 * holds for the selected project.
 */
@Composable
fun PointsScreen(viewModel: PointsViewModel = viewModel()) {
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation;
    // an enum value can be saved directly.
    var tab by rememberSaveable { mutableStateOf(PointsTab.DEVICE) }
    val deleteResult by viewModel.deleteResult.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // The message stays set until shown, then is cleared so the same text can appear again.
    LaunchedEffect(deleteResult) {
        // A null result ends the effect without doing anything. showSnackbar suspends until the
        // snackbar is dismissed or times out, so clearDeleteResult runs only after the message has
        // had its turn on screen.
        val message = deleteResult ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearDeleteResult()
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The selected index is the enum's ordinal, so the order of the Tab calls below must
            // match the declaration order of PointsTab, or the wrong tab is highlighted.
            TabRow(selectedTabIndex = tab.ordinal) {
                Tab(
                    selected = tab == PointsTab.DEVICE,
                    onClick = { tab = PointsTab.DEVICE },
                    text = { Text("On this device") },
                )
                Tab(
                    selected = tab == PointsTab.SERVER,
                    onClick = { tab = PointsTab.SERVER },
                    text = { Text("On the server") },
                )
            }
            // Only the chosen tab is composed, so each switch to SERVER composes ServerPoints anew
            // and runs its load effect again.
            when (tab) {
                PointsTab.DEVICE -> DevicePoints(viewModel)
                PointsTab.SERVER -> ServerPoints(viewModel)
            }
        }
        // Placed after the Column inside the Box, the snackbar draws on top of the list and is
        // anchored to the bottom edge.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun DevicePoints(viewModel: PointsViewModel) {
    // The counters come from their own flows rather than from the size of points, so each is read
    // on its own and may update on its own.
    val points by viewModel.allPoints.collectAsState()
    val total by viewModel.totalCount.collectAsState()
    val unsynced by viewModel.unsyncedCount.collectAsState()
    val synced by viewModel.syncedCount.collectAsState()
    // Holds the point awaiting confirmation, and null means no dialog. It uses plain remember, so
    // it is not kept when the activity is recreated.
    var pendingDelete by remember { mutableStateOf<CollectedPointEntity?>(null) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Total: $total")
            Text("Unsynced: $unsynced")
            Text("Synced: $synced")
            // The weighted Box takes the row's remaining width and pushes the button to the right
            // end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // The button is disabled while the synced count is 0, so a tap can never ask to
                // clear when nothing is synced.
                TextButton(onClick = viewModel::clearSyncedPoints, enabled = synced > 0) {
                    Text("Clear synced")
                }
            }
        }
        if (points.isEmpty()) {
            Text(
                "No points on this device yet. Collect one in the Collect tab.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 16.dp),
            )
        } else {
            // The list arrives newest first from the database.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying items by id lets Compose keep each card's state with its point as points
                // are added or deleted, instead of by list position.
                items(points, key = { it.id }) { point ->
                    DevicePointCard(point, onDelete = { pendingDelete = point })
                }
            }
        }
    }

    // The dialog is composed only while pendingDelete holds a point. Confirming clears the state
    // before calling deletePoint, so the dialog closes at once however long the delete takes.
    pendingDelete?.let { point ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete point?") },
            text = { Text("\"${point.displayName}\" will be removed from this device.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    viewModel.deletePoint(point)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun DevicePointCard(point: CollectedPointEntity, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(point.displayName, style = MaterialTheme.typography.titleMedium)
                val kind = point.geometryKind
                // A point shows six-decimal coordinates formatted with Locale.US, so the separator
                // is always a dot. For example, latitude 51.5, longitude -0.12 and accuracy 4.0
                // read "51.500000, -0.120000 ±4.0 m", and a null accuracy adds nothing. Lines and
                // areas instead show their kind label and FeatureGeometry's summary of the
                // vertices.
                val where = if (kind == GeometryKind.POINT) {
                    "%.6f, %.6f".format(Locale.US, point.latitude, point.longitude) +
                        (point.accuracy?.let { " ±%.1f m".format(Locale.US, it) } ?: "")
                } else {
                    "${kind.label} · ${FeatureGeometry.describe(kind, point.vertices)}"
                }
                Text(where, style = MaterialTheme.typography.bodyMedium)
                // The type line appears only when the point has an object type name.
                point.objectTypeName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Puts the local collection time and the sync state on one line.
                Text(
                    formatTime(point.collectedAt) + " · " + if (point.isSynced) "Synced" else "Not synced",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The icon only reports the tap through onDelete; the removal itself waits for
            // confirmation in DevicePoints.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete point")
            }
        }
    }
}

@Composable
private fun ServerPoints(viewModel: PointsViewModel) {
    val points by viewModel.remotePoints.collectAsState()
    val loading by viewModel.isLoadingRemote.collectAsState()
    val error by viewModel.remoteError.collectAsState()
    val projectName by viewModel.selectedProjectName.collectAsState()

    // Load on opening the tab; the Refresh button reloads.
    LaunchedEffect(Unit) { viewModel.refreshRemotePoints() }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                projectName?.let { "Project: $it" } ?: "No project selected",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // Refresh is disabled while loading, so this button cannot start overlapping requests.
            OutlinedButton(onClick = viewModel::refreshRemotePoints, enabled = !loading) {
                Text("Refresh")
            }
        }
        if (loading) LoadingRow("Loading server points…")
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The empty notice appears only after a load has finished without an error, so it never
        // shows alongside the spinner or in place of the error text.
        if (points.isEmpty() && !loading && error == null) {
            Text(
                "No points on the server for this project.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 16.dp),
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(points, key = { it.id }) { point -> ServerPointCard(point) }
        }
    }
}

@Composable
private fun ServerPointCard(point: PointDto) {
    // A missing or blank name falls back to the id; for example, id 42 with a name of spaces is
    // titled "Point #42".
    val title = point.name?.takeIf { it.isNotBlank() } ?: "Point #${point.id}"
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            val kind = GeometryKind.fromWire(point.geometryType)
            // The first matching branch wins. A line with a length shows the length, and a polygon
            // with an area shows the area. Anything else with both coordinates shows those, so a
            // line without a length shows its coordinates. With no match, measure is null and the
            // kind line is left out.
            val measure = when {
                kind == GeometryKind.LINE && point.lengthM != null -> FeatureGeometry.formatLength(point.lengthM)
                kind == GeometryKind.POLYGON && point.areaM2 != null -> FeatureGeometry.formatArea(point.areaM2)
                point.latitude != null && point.longitude != null ->
                    "%.6f, %.6f".format(Locale.US, point.latitude, point.longitude)
                else -> null
            }
            measure?.let { Text("${kind.label} · $it", style = MaterialTheme.typography.bodyMedium) }
            // Null fields are dropped and the line is skipped when none remain; with both present
            // it reads "type · status". The collector line below works the same way.
            listOfNotNull(point.typeName, point.status).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            listOfNotNull(point.collectorName, point.collectedAt).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            // A missing photo list counts as empty, so no photo row is drawn.
            val photos = point.photos.orEmpty()
            if (photos.isNotEmpty()) {
                LazyRow(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(photos) { photo ->
                        // The app's Coil loader adds the token for the server's host only.
                        AsyncImage(
                            model = photoUrl(photo),
                            contentDescription = "Photo of $title",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(96.dp),
                        )
                    }
                }
            }
        }
    }
}

/** A photo path relative to the API base URL resolves against it; an absolute URL stays as is. */
private fun photoUrl(photo: String): String =
    RetrofitClient.baseUrl.toHttpUrlOrNull()?.resolve(photo)?.toString() ?: photo

/**
 * A new SimpleDateFormat is made on each call, so no formatter instance is shared, and the time is
 * shown in the device's default time zone and locale.
 */
private fun formatTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
