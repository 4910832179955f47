package app.dorverex.field.ui.screens.collect

import androidx.compose.runtime.MutableState

import app.dorverex.field.location.position.ReceiverDevice

/** Loads the paired receivers into the picker choices. */
internal suspend fun loadReceiverChoices(
    viewModel: CollectViewModel,
    receiverChoices: MutableState<List<ReceiverDevice>>,
) {
    // Assigns a whole new list so the state change is observed and recomposes.
    receiverChoices.value = viewModel.pairedReceivers()
}
