package app.dorverex.field.ui.screens.collect

/** Qualitative fitness-for-collection of the active position. */
enum class AccuracyReadiness { READY, FAIR, POOR, UNKNOWN }
