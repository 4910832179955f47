@file:JvmName("CollectViewModelKt")

package app.dorverex.field.ui.screens.collect

import app.dorverex.field.data.remote.dto.StatusOptionDto

/** Built-in asset status vocabulary. */
val DEFAULT_STATUS_OPTIONS = listOf(
    StatusOptionDto("active", "Active", "success"),
    StatusOptionDto("inactive", "Inactive", "secondary"),
    StatusOptionDto("maintenance", "Under Maintenance", "warning"),
    StatusOptionDto("planned", "Planned", "info"),
    StatusOptionDto("decommissioned", "Decommissioned", "danger"),
)
