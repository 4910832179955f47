/*
 * Stores the current vertices, capture kind and project as a JSON draft, or deletes the draft file
 * when there are no vertices.
 */
package app.dorverex.field.ui.screens.collect

private class DraftSaver(
    private val state: CollectUiState,
    private val model: CollectViewModel,
) {
    fun save() {
        // Write and delete failures are swallowed, so save() does not throw.
        runCatching {
            if (state.vertices.isEmpty()) model.draftFile.delete()
            else model.draftFile.writeText(
                model.gson.toJson(CollectViewModel.VertexDraft(state.captureKind.wire, state.projectId, state.vertices)),
            )
        }
    }
}
