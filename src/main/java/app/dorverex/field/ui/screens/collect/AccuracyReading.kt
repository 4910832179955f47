/*
 * Bundles one accuracy text with its readiness grade and a detail string; as a data class, it
 * compares equal by all three fields.
 */
package app.dorverex.field.ui.screens.collect

internal data class AccuracyReading(val text: String, val readiness: AccuracyReadiness, val detail: String)
