/*
 * Turns the live position status and receiver connection state into a short accuracy reading, made
 * of a display text, a readiness band and a detail line, and shows it in a tappable chip and in a
 * source-picker dialog. phoneReading and receiverReading build each reading, using
 * accuracyReadiness to classify the metres against per-source thresholds and the format functions
 * to render the figure. readinessWord and readinessColor then turn the band into words and a
 * colour. Nothing is remembered here: readings are recomputed from the parameters on every
 * recomposition. A null selectedReceiver means the phone is the source, and receivers are matched
 * by address.
 */
package app.dorverex.field.ui.screens.collect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dorverex.field.location.position.Fix
import app.dorverex.field.location.position.LiveFixStatus
import app.dorverex.field.location.position.ReceiverConnectionState
import app.dorverex.field.location.position.ReceiverDevice
import app.dorverex.field.ui.theme.DorveRexDanger
import app.dorverex.field.ui.theme.DorveRexSuccess
import app.dorverex.field.ui.theme.DorveRexTextGray
import app.dorverex.field.ui.theme.DorveRexWarning

/** Readiness thresholds, in metres of reported horizontal accuracy. External receivers are far more
 *  precise than a phone, so the bands differ by source. */
private const val PHONE_READY_M = 5f
private const val PHONE_FAIR_M = 15f
private const val RECEIVER_READY_M = 0.05f
private const val RECEIVER_FAIR_M = 0.5f

/** Maps a reported horizontal accuracy to a readiness band. [external] picks the GNSS-receiver
 *  thresholds rather than the phone ones. [AccuracyReadiness.UNKNOWN] means no accuracy figure
 *  was given. */
fun accuracyReadiness(metres: Float?, external: Boolean): AccuracyReadiness {
    // A null figure returns before any threshold is chosen, so UNKNOWN never depends on
    // [external].
    if (metres == null) return AccuracyReadiness.UNKNOWN
    // Destructures a Pair of bounds; for the phone this gives ready = 5 and fair = 15.
    val (ready, fair) =
        if (external) RECEIVER_READY_M to RECEIVER_FAIR_M else PHONE_READY_M to PHONE_FAIR_M
    // Both bounds are inclusive: a phone figure of 5.0 is READY and 15.1 is POOR, while a receiver
    // figure of 0.03 is READY, 0.2 is FAIR and 0.8 is POOR. A NaN fails both comparisons and lands
    // in POOR.
    return when {
        metres <= ready -> AccuracyReadiness.READY
        metres <= fair -> AccuracyReadiness.FAIR
        else -> AccuracyReadiness.POOR
    }
}

/** Metres with one decimal under 10 m, otherwise as a whole number. */
fun formatPhoneAccuracy(metres: Float): String =
    if (metres < 10f) "±${"%.1f".format(metres)} m" else "±${"%.0f".format(metres)} m"

/** Centimetres with one decimal for an external receiver under a metre, otherwise metres to two
 *  decimals. */
fun formatReceiverAccuracy(metres: Float): String =
    if (metres < 1f) "±${"%.1f".format(metres * 100f)} cm" else "±${"%.2f".format(metres)} m"

/** The reading for the built-in phone GPS, from the internal fix's horizontal accuracy. */
private fun phoneReading(status: LiveFixStatus?, hasLocationPermission: Boolean): AccuracyReading {
    // Permission is checked before the fix, so without it the reading is POOR even when status
    // still carries a phone fix.
    if (!hasLocationPermission) {
        return AccuracyReading("Location off", AccuracyReadiness.POOR, "Location permission is needed")
    }
    // A null status, a missing internal fix or a missing accuracy all fall through to the
    // "Searching…" reading.
    val metres = status?.internalFix?.horizontalAccuracyM
    return if (metres != null) {
        val readiness = accuracyReadiness(metres, external = false)
        // For example, 4.27 m gives "±4.3 m" and 12.6 m gives "±13 m". String.format uses the
        // default locale, so the decimal separator can be a comma.
        AccuracyReading(formatPhoneAccuracy(metres), readiness, "Phone GPS · ${readinessWord(readiness)}")
    } else {
        AccuracyReading("Searching…", AccuracyReadiness.UNKNOWN, "Waiting for the phone's GPS")
    }
}

/** The reading for a selected external receiver, from its connection state and the live
 *  receiver-reported fix. The receiver's own fix quality and its accuracy are both shown. */
private fun receiverReading(
    device: ReceiverDevice,
    state: ReceiverConnectionState,
    receiverFix: Fix?,
): AccuracyReading {
    // A connection counts only for the device whose address matches, so another connected receiver
    // leaves this one reading "Not connected".
    val connected = state is ReceiverConnectionState.Connected && state.device.address == device.address
    return when {
        // Branch order matters: Connecting is matched to this device first. Failed is not
        // address-checked, so its message appears for whichever receiver is being read.
        state is ReceiverConnectionState.Connecting && state.device.address == device.address ->
            AccuracyReading("Connecting…", AccuracyReadiness.UNKNOWN, "Connecting to ${device.name}")
        state is ReceiverConnectionState.Failed ->
            AccuracyReading("Not connected", AccuracyReadiness.POOR, state.message)
        // Catches every remaining state that is not a matching Connected, including Connecting to
        // a different device.
        !connected ->
            AccuracyReading("Not connected", AccuracyReadiness.POOR, "${device.name} is not connected")
        // A position is required before accuracy is considered; a fix object without one still
        // reads "No fix".
        receiverFix == null || !receiverFix.hasPosition ->
            AccuracyReading("No fix", AccuracyReadiness.POOR, "${device.name}: waiting for a position")
        else -> {
            val metres = receiverFix.horizontalAccuracyM
            // A fix with a position but no accuracy shows the receiver's fix-quality label as its
            // text and is left UNKNOWN rather than graded.
            if (metres == null) {
                AccuracyReading(
                    receiverFix.fixQuality.label,
                    AccuracyReadiness.UNKNOWN,
                    "${device.name} · no accuracy estimate",
                )
            } else {
                // For example, 0.012 m is READY and formats as "±1.2 cm"; 1.234 m is POOR and
                // formats as "±1.23 m".
                val readiness = accuracyReadiness(metres, external = true)
                AccuracyReading(
                    formatReceiverAccuracy(metres),
                    readiness,
                    "${device.name} · ${receiverFix.fixQuality.label} · ${readinessWord(readiness)}",
                )
            }
        }
    }
}

/**
 * These words end the detail line after the last "·" separator, so the band is spelled out as well
 * as coloured.
 */
private fun readinessWord(readiness: AccuracyReadiness): String = when (readiness) {
    AccuracyReadiness.READY -> "ready to collect"
    AccuracyReadiness.FAIR -> "improving"
    AccuracyReadiness.POOR -> "poor accuracy"
    AccuracyReadiness.UNKNOWN -> "accuracy unknown"
}

/** Chip showing the current accuracy and its source, tinted by [AccuracyReadiness]. Tapping it
 *  calls [onClick]. State is conveyed by colour plus the text, never by colour alone. */
@Composable
fun AccuracyChip(
    status: LiveFixStatus?,
    hasLocationPermission: Boolean,
    selectedReceiver: ReceiverDevice?,
    receiverState: ReceiverConnectionState,
    onClick: () -> Unit,
) {
    // The receiver path reads its fix from the same status object, through receiverFix rather than
    // internalFix.
    val reading = if (selectedReceiver == null) {
        phoneReading(status, hasLocationPermission)
    } else {
        receiverReading(selectedReceiver, receiverState, status?.receiverFix)
    }
    val icon = if (selectedReceiver == null) Icons.Filled.PhoneAndroid else Icons.Filled.SatelliteAlt
    // Passing onClick to Surface makes the whole pill one button. The semantics block gives it a
    // single spoken label built from the same reading.
    Surface(
        color = Color.White.copy(alpha = 0.18f),
        contentColor = Color.White,
        shape = RoundedCornerShape(50),
        modifier = Modifier
            .padding(end = 8.dp)
            .semantics {
                // Combines the short text and the detail line, then names the tap action, because
                // the dot and the icons carry no description of their own.
                contentDescription =
                    "Accuracy ${reading.text}. ${reading.detail}. Tap to change device."
            },
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 10 dp dot is the only coloured element; the text beside it states the same
            // value.
            Box(Modifier.size(10.dp).background(readinessColor(reading.readiness), CircleShape))
            Spacer(Modifier.width(6.dp))
            // Decorative icons get a null description, since the chip-level semantics already
            // describes the source.
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text(
                reading.text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}

/** The position-source picker: the built-in phone GPS plus every saved receiver, each with its
 *  live accuracy, and a button to add another device. */
@Composable
fun AccuracySourceDialog(
    status: LiveFixStatus?,
    hasLocationPermission: Boolean,
    savedReceivers: List<ReceiverDevice>,
    selectedReceiver: ReceiverDevice?,
    receiverState: ReceiverConnectionState,
    onSelectPhone: () -> Unit,
    onSelectReceiver: (ReceiverDevice) -> Unit,
    onForgetReceiver: (ReceiverDevice) -> Unit,
    onAddDevice: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog changes nothing itself: every choice goes out through the callbacks, and both
    // "Done" and an outside dismiss call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        icon = { Icon(Icons.Filled.SatelliteAlt, contentDescription = null) },
        title = { Text("Location source") },
        text = {
            Column {
                Text(
                    "Choose the device your positions come from. Phone accuracy is shown in metres; " +
                        "external RTK/GNSS receivers in centimetres.",
                    style = MaterialTheme.typography.bodySmall,
                    color = DorveRexTextGray,
                )
                Spacer(Modifier.height(8.dp))
                // The height cap makes a long receiver list scroll inside the dialog instead of
                // pushing the add button out of view.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // The phone row has a fixed key and receiver rows are keyed by address.
                    // LazyColumn needs unique keys, so savedReceivers must not hold two devices
                    // with the same address, and none may have the address "phone".
                    item(key = "phone") {
                        SourceRow(
                            selected = selectedReceiver == null,
                            icon = Icons.Filled.PhoneAndroid,
                            title = "This phone's GPS",
                            reading = phoneReading(status, hasLocationPermission),
                            onClick = onSelectPhone,
                            onForget = null,
                        )
                    }
                    // Every row is read against the one receiverState and the shared receiverFix,
                    // so only the receiver matching the state's device can show as connected.
                    items(savedReceivers, key = { it.address }) { receiver ->
                        SourceRow(
                            selected = selectedReceiver?.address == receiver.address,
                            icon = Icons.Filled.SatelliteAlt,
                            title = receiver.name,
                            reading = receiverReading(receiver, receiverState, status?.receiverFix),
                            onClick = { onSelectReceiver(receiver) },
                            onForget = { onForgetReceiver(receiver) },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onAddDevice, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Add receiver or dual-antenna GNSS")
                }
            }
        },
    )
}

/**
 * One selectable source row: the row and its radio button both call onClick, and a null onForget
 * hides the delete button, as on the phone row.
 */
@Composable
private fun SourceRow(
    selected: Boolean,
    icon: ImageVector,
    title: String,
    reading: AccuracyReading,
    onClick: () -> Unit,
    onForget: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Giving the radio the same handler keeps both tap targets in step instead of letting the
        // radio toggle on its own.
        RadioButton(selected = selected, onClick = onClick)
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = DorveRexTextGray)
        Spacer(Modifier.width(8.dp))
        // The weight gives the text column the remaining width, which pushes the reading and the
        // delete button to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(reading.detail, style = MaterialTheme.typography.bodySmall, color = DorveRexTextGray)
        }
        // Only the selected row shows the coloured figure; other rows show just the title and the
        // detail line.
        if (reading.text.isNotEmpty() && selected) {
            Text(
                reading.text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = readinessColor(reading.readiness),
            )
        }
        if (onForget != null) {
            IconButton(onClick = onForget) {
                // This description names the row, because the icon is the button's only label.
                Icon(Icons.Filled.Delete, contentDescription = "Remove $title", tint = DorveRexTextGray)
            }
        }
    }
}

/**
 * UNKNOWN uses a fixed colour literal instead of one of the theme constants used for the other
 * three bands.
 */
private fun readinessColor(readiness: AccuracyReadiness): Color = when (readiness) {
    AccuracyReadiness.READY -> DorveRexSuccess
    AccuracyReadiness.FAIR -> DorveRexWarning
    AccuracyReadiness.POOR -> DorveRexDanger
    AccuracyReadiness.UNKNOWN -> Color(0xFFADB5BD)
}
