/*
 * Reads the vertex draft back from the model's draft file as JSON; any read or parse failure gives
 * null.
 */
package app.dorverex.field.ui.screens.collect

private class DraftRestorer(private val model: CollectViewModel) {
    fun restore(): CollectViewModel.VertexDraft? = runCatching {
        model.gson.fromJson(model.draftFile.readText(), CollectViewModel.VertexDraft::class.java)
    }.getOrNull()
}
