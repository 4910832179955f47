/*
 * Each emitted triple triggers a project schema reload; the triple's values themselves are not
 * read.
 */
package app.dorverex.field.ui.screens.collect

import kotlinx.coroutines.flow.FlowCollector

private class SchemaReloadCollector(private val model: CollectViewModel) : FlowCollector<Triple<String?, Long?, String?>> {
    override suspend fun emit(value: Triple<String?, Long?, String?>) {
        model.loadProjectSchema()
    }
}
