/*
 * Compose UI for choosing a geometry kind and capturing a line or area vertex by vertex, then
 * reviewing the finished shape. Each card only reads a CollectUiState and reports taps and chip
 * choices through its lambdas; the shown code never changes that state itself, so vertices, flags
 * and thresholds only change when the caller's handlers update the state and it is passed back in.
 * ShapeSketch draws the vertex list on a canvas and is shared by the capture card and the summary
 * card. Distances, descriptions and accuracy text come from FeatureGeometry and the position
 * helpers. The file-level opt-in covers the experimental FlowRow used for the wrapping chip rows.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package app.dorverex.field.ui.screens.collect

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorverex.field.data.geo.FeatureGeometry
import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.location.position.fixQualityLabel
import app.dorverex.field.location.position.formatAccuracy
import app.dorverex.field.ui.theme.DorveRexDanger
import app.dorverex.field.ui.theme.DorveRexSuccess
import app.dorverex.field.ui.theme.DorveRexTextGray
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Shared icon lookup for the selector chips and both card headers; the when is used as an
 * expression with no else, so a new GeometryKind value will not compile until it is given an icon
 * here.
 */
fun kindIcon(kind: GeometryKind): ImageVector =
    when (kind) {
        GeometryKind.POINT -> Icons.Default.Place
        GeometryKind.LINE -> Icons.Default.Timeline
        GeometryKind.POLYGON -> Icons.Default.CropSquare
    }

/** The capture kinds offered as chips; [enabled] turns them all on or off. */
@Composable
fun CaptureKindSelector(
    kinds: List<GeometryKind>,
    selected: GeometryKind,
    enabled: Boolean,
    onSelect: (GeometryKind) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "What are you mapping?",
            style = MaterialTheme.typography.labelMedium,
            color = DorveRexTextGray,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // FlowRow, not a Row: the chips wrap onto a second line on narrow screens.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per entry, in the order given, so the caller's list decides which kinds are
            // offered.
            for (kind in kinds) {
                // Selection is plain equality with selected; if selected is not in kinds, no chip
                // shows as selected.
                val isSelected = kind == selected
                // The chip holds no state of its own: tapping an already-selected chip still calls
                // onSelect, and the caller decides what that means.
                FilterChip(
                    selected = isSelected,
                    onClick = { onSelect(kind) },
                    label = {
                        Text(
                            when (kind) {
                                GeometryKind.POINT -> "Point (asset)"
                                GeometryKind.LINE -> "Line (route, cable, pipe)"
                                GeometryKind.POLYGON -> "Area (zone, parcel)"
                            },
                        )
                    },
                    enabled = enabled,
                    leadingIcon = {
                        Icon(
                            kindIcon(kind),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    },
                )
            }
        }
    }
}

/**
 * Vertex-capture card: an "Add vertex here" button and a "Record while walking"
 * toggle (a vertex every [CollectUiState.trackSpacingM] metres), plus undo/clear
 * and the finish button.
 */
@Composable
fun VertexCaptureCard(
    state: CollectUiState,
    onAddVertex: () -> Unit,
    onToggleTrack: () -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
    onFinish: () -> Unit,
    onMaxAccuracy: (Float) -> Unit,
    onSpacing: (Float) -> Unit,
) {
    // Any kind other than LINE is treated as an area on this card, which sets the header, the hint
    // text and whether the sketch closes.
    val kind = state.captureKind
    val isLine = kind == GeometryKind.LINE
    val vertices = state.vertices
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            // Header: what is being traced and how far along it is.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    kindIcon(kind),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (isLine) "Trace the line" else "Outline the area",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // The fixed text covers the empty case, so describe is only called with at
                    // least one vertex.
                    Text(
                        if (vertices.isEmpty()) {
                            "No vertices yet"
                        } else {
                            FeatureGeometry.describe(kind, vertices)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = DorveRexTextGray,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                if (isLine) {
                    "Stand at the start of the line and add a vertex, then one at every bend, pole or" +
                        " tee, and at the end. Or tap Record and walk the route."
                } else {
                    "Walk the boundary and add a vertex at every corner. The area closes back to the" +
                        " first vertex by itself."
                },
                style = MaterialTheme.typography.bodySmall,
                color = DorveRexTextGray,
            )

            // Sketch of the shape so far.
            if (vertices.size >= 2) {
                // Drawn only from two vertices on: ShapeSketch needs a non-empty list for its
                // min/max and its px(0), and one point would draw no line.
                Spacer(Modifier.height(12.dp))
                ShapeSketch(
                    vertices = vertices,
                    closed = !isLine,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
                )
            }

            // Last-vertex quality.
            vertices.lastOrNull()?.let { last ->
                Spacer(Modifier.height(8.dp))
                // Status of the newest vertex: its accuracy, or "accuracy unknown" when acc is
                // null; the fix label only when fixQualityLabel returns one; and the distance from
                // the previous vertex only once there are two or more.
                Text(
                    buildString {
                        append("Last vertex ")
                        append(last.acc?.let { formatAccuracy(it) } ?: "accuracy unknown")
                        fixQualityLabel(last.fix)?.let { append(" · $it") }
                        if (vertices.size >= 2) {
                            // The second-to-last vertex; with two vertices this is index 0, and
                            // the size check above keeps the index from going below zero.
                            val prev = vertices[vertices.size - 2]
                            val metres = FeatureGeometry.distanceM(prev, last)
                            append(" · ${FeatureGeometry.formatLength(metres)} from the previous one")
                        }
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = DorveRexTextGray,
                )
            }

            Spacer(Modifier.height(14.dp))

            // Primary: add one vertex now.
            Button(
                onClick = onAddVertex,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.isAddingVertex && !state.isRecordingTrack,
                shape = RoundedCornerShape(12.dp),
            ) {
                // The button is disabled while a vertex is being added or while recording, so a
                // second tap cannot call onAddVertex while one add is pending, and manual adds are
                // not mixed into a recording.
                if (state.isAddingVertex) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Capturing vertex…")
                } else {
                    Icon(Icons.Default.AddLocationAlt, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Add vertex here", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(8.dp))

            // Secondary: the streaming mode.
            OutlinedButton(
                onClick = onToggleTrack,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isAddingVertex,
                shape = RoundedCornerShape(12.dp),
                colors =
                    if (state.isRecordingTrack) {
                        // While recording, the toggle turns danger-coloured and reads Stop. It
                        // stays enabled then, being disabled only during a single-vertex add, so
                        // the same callback ends the recording.
                        ButtonDefaults.outlinedButtonColors(
                            containerColor = DorveRexDanger.copy(alpha = 0.1f),
                            contentColor = DorveRexDanger,
                        )
                    } else {
                        ButtonDefaults.outlinedButtonColors()
                    },
            ) {
                Icon(
                    if (state.isRecordingTrack) Icons.Default.Stop else Icons.AutoMirrored.Filled.DirectionsWalk,
                    contentDescription = null,
                )
                Spacer(Modifier.width(8.dp))
                // toInt() truncates the spacing, so 2.5 would read as 2 m; the preset spacing
                // chips are all whole numbers.
                Text(
                    if (state.isRecordingTrack) {
                        "Stop recording"
                    } else {
                        "Record while walking (every ${state.trackSpacingM.toInt()} m)"
                    },
                )
            }
            if (state.isRecordingTrack) {
                // The hint names the line or the boundary using the same isLine test as the
                // header, and it is shown only while recording.
                Text(
                    "Recording: keep walking along the ${if (isLine) "line" else "boundary"}." +
                        " The screen stays on.",
                    style = MaterialTheme.typography.bodySmall,
                    color = DorveRexDanger,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            Spacer(Modifier.height(12.dp))

            // Thresholds: how good a fix a vertex must have, and (while
            // recording) how far apart auto-captured vertices are.
            Text("Accept vertices up to", style = MaterialTheme.typography.labelSmall, color = DorveRexTextGray)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Preset accuracy limits. A chip counts as selected only when vertexMaxAccuracyM
                // is exactly equal to it, so a limit set to any other value leaves no chip
                // highlighted.
                for (m in listOf(0.05f, 0.5f, 1.0f, 3.0f, 5.0f, 10.0f)) {
                    FilterChip(
                        selected = state.vertexMaxAccuracyM == m,
                        onClick = { onMaxAccuracy(m) },
                        label = { Text(formatAccuracy(m), fontSize = 12.sp) },
                    )
                }
            }
            Text("While walking, a vertex every", style = MaterialTheme.typography.labelSmall, color = DorveRexTextGray)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Spacing presets work the same way as the accuracy chips: exact equality with
                // trackSpacingM, and whole-metre labels.
                for (m in listOf(2.0f, 5.0f, 10.0f, 25.0f, 50.0f)) {
                    FilterChip(
                        selected = state.trackSpacingM == m,
                        onClick = { onSpacing(m) },
                        label = { Text("${m.toInt()} m", fontSize = 12.sp) },
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // Undo / clear.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Undo is blocked while recording, but Clear only needs at least one vertex, so it
                // stays available during a recording.
                TextButton(onClick = onUndo, enabled = vertices.isNotEmpty() && !state.isRecordingTrack) {
                    Text("Undo")
                }
                TextButton(onClick = onClear, enabled = vertices.isNotEmpty()) { Text("Clear") }
            }

            // Finish: only once the shape is complete enough to be a valid geometry.
            val remaining = kind.minVertices - vertices.size
            // Whether the button is enabled comes from state.hasEnoughVertices, while its label
            // comes from remaining, which is minVertices minus the vertex count. For example, if
            // minVertices were 3 and one vertex were captured, remaining is 2 and the label reads
            // "Needs 2 more vertices".
            Button(
                onClick = onFinish,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = state.hasEnoughVertices && !state.isAddingVertex,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DorveRexSuccess),
            ) {
                Icon(Icons.Default.Done, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        // remaining goes negative once the count passes the minimum, so the <= 0
                        // test is needed rather than == 0.
                        remaining <= 0 -> "Done: add details"
                        remaining == 1 -> "Needs $remaining more vertex"
                        else -> "Needs $remaining more vertices"
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Top-down equirectangular sketch of the vertices, good enough to eyeball a traced
 * line/polygon in the field.
 */
@Composable
fun ShapeSketch(
    vertices: List<Vertex>,
    closed: Boolean,
    modifier: Modifier,
) {
    // The colours are read here, in composition, because MaterialTheme.colorScheme is a composable
    // getter and cannot be read inside the Canvas draw lambda.
    val color = MaterialTheme.colorScheme.primary
    val accent = DorveRexSuccess
    Canvas(modifier = modifier) {
        // Local flat projection: longitude is scaled by the cosine of the mean latitude so that
        // east-west and north-south degrees are roughly comparable. At a mean latitude of 60°, cos
        // is 0.5, so 0.002° of longitude becomes 0.001 units, the same as 0.001° of latitude.
        val meanLat = vertices.map { it.lat }.average()
        val cos = cos(Math.toRadians(meanLat))
        val xs = vertices.map { it.lng * cos }
        val ys = vertices.map { it.lat }
        val minX = xs.min()
        val maxX = xs.max()
        val minY = ys.min()
        val maxY = ys.max()
        // Using the larger of the two extents for both axes keeps the aspect ratio. When every
        // vertex coincides, both extents are 0, and the 1e-9 floor avoids a division by zero; the
        // extents stay 0, so the offsets put the shape at the canvas centre.
        val span = max(maxX - minX, maxY - minY).let { if (it > 0) it else 1e-9 }
        val pad = 16.dp.toPx()
        // The larger extent is fitted into the smaller of the padded width and height. On a
        // 300×160 px canvas with 16 px padding, the limit is min(268, 128) = 128 px per span.
        val scale = min(size.width - 2 * pad, size.height - 2 * pad) / span
        // offX and offY centre the scaled bounding box on each axis, so the leftover space is
        // split evenly on both sides.
        val offX = (size.width - (maxX - minX) * scale) / 2
        val offY = (size.height - (maxY - minY) * scale) / 2
        // y is flipped because screen y grows downward while latitude grows northward, which keeps
        // north at the top.
        fun px(i: Int): Offset =
            Offset(
                (offX + (xs[i] - minX) * scale).toFloat(),
                (size.height - offY - (ys[i] - minY) * scale).toFloat(),
            )
        // The path starts at vertex 0 and joins the rest in list order. Both callers pass at least
        // two vertices, and the min() calls above would throw on an empty list.
        val path =
            Path().apply {
                val first = px(0)
                moveTo(first.x, first.y)
                for (i in 1 until vertices.size) {
                    val p = px(i)
                    lineTo(p.x, p.y)
                }
            }
        // close() runs before both draws, so the fill and the stroke both include the edge from
        // the last vertex back to the first. The translucent fill is drawn first so the outline
        // sits on top of it.
        if (closed) {
            path.close()
            drawPath(path, color.copy(alpha = 0.15f))
        }
        drawPath(path, color, style = Stroke(width = 3.dp.toPx()))
        // Vertex dots, first vertex in the accent colour so the closing point reads.
        for (i in vertices.indices) {
            val p = px(i)
            // A white disc, then a coloured ring of the same radius over it; drawn in this order,
            // each dot covers the path line beneath it.
            drawCircle(Color.White, radius = 5.dp.toPx(), center = p)
            drawCircle(
                if (i == 0) accent else color,
                radius = 5.dp.toPx(),
                center = p,
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    }
}

/** Summary of the finished shape: size, worst-vertex quality and a sketch, with a continue button. */
@Composable
fun ShapeSummaryCard(
    state: CollectUiState,
    onContinue: () -> Unit,
) {
    val kind = state.captureKind
    val vertices = state.vertices
    // summarize provides the worst accuracy and fix quality across all vertices, shown in the text
    // below.
    val summary = FeatureGeometry.summarize(vertices)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = DorveRexSuccess.copy(alpha = 0.08f)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    kindIcon(kind),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DorveRexSuccess,
                )
                Spacer(Modifier.width(8.dp))
                // The title uses the kind's own label, so it follows whatever GeometryKind defines
                // for it.
                Text(
                    "${kind.label} traced",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = DorveRexSuccess,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                FeatureGeometry.describe(kind, vertices),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
            if (kind == GeometryKind.POLYGON) {
                // The length of the ring is the perimeter.
                Text(
                    "Perimeter " + FeatureGeometry.formatLength(FeatureGeometry.lengthM(kind, vertices)),
                    style = MaterialTheme.typography.bodySmall,
                    color = DorveRexTextGray,
                )
            }
            // Quality of the worst vertex in the shape.
            Text(
                buildString {
                    // Built like the capture card's last-vertex line, but from the summary:
                    // "accuracy unknown" when accuracyM is null, and no fix label when
                    // fixQualityLabel returns null.
                    append("Worst vertex ")
                    append(summary.accuracyM?.let { formatAccuracy(it) } ?: "accuracy unknown")
                    fixQualityLabel(summary.fixQuality)?.let { append(" · $it") }
                    append(". The server re-measures it on the ellipsoid when it syncs.")
                },
                style = MaterialTheme.typography.bodySmall,
                color = DorveRexTextGray,
            )
            // Same two-vertex guard as the capture card. This sketch is shorter and has no
            // background tint, and it closes only for POLYGON, whereas the capture card closes it
            // for any kind other than LINE.
            if (vertices.size >= 2) {
                Spacer(Modifier.height(8.dp))
                ShapeSketch(
                    vertices = vertices,
                    closed = kind == GeometryKind.POLYGON,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .clip(RoundedCornerShape(8.dp)),
                )
            }
            // The only action on this card; onContinue is left to the caller, and the button sits
            // at the end edge of the column.
            TextButton(
                onClick = onContinue,
                modifier = Modifier.align(Alignment.End),
            ) { Text("Continue") }
        }
    }
}
