/*
 * Asks the view model for the saved NTRIP details of a correction source option and writes them
 * into one Compose state. It then writes the option itself into a second state, so whatever
 * observes the option sees details that match it.
 */
package app.dorverex.field.ui.screens.collect

import androidx.compose.runtime.MutableState

import app.dorverex.field.data.remote.dto.CorrectionSourceOption

/** Loads the saved NTRIP details for the option, then selects the option. */
internal suspend fun selectNtripOption(
    viewModel: CollectViewModel,
    option: CorrectionSourceOption,
    ntripSaved: MutableState<Pair<String?, String?>?>,
    ntripOption: MutableState<CorrectionSourceOption?>,
) {
    // Details are written before the option, so the newly selected option never shows the previous
    // option's details; the value may be null.
    ntripSaved.value = viewModel.savedNtripDetails(option.id)
    ntripOption.value = option
}
