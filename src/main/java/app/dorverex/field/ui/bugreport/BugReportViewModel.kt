package app.dorverex.field.ui.bugreport

/** Maximum number of screenshots attached to one report. */
const val BUG_REPORT_MAX_SCREENSHOTS = 3

/** Minimum description length. */
const val BUG_REPORT_DESC_MIN = 10

/** Maximum description length. */
const val BUG_REPORT_DESC_MAX = 5_000

/** Support contact address. */
const val BUG_REPORT_SUPPORT_EMAIL = "support@helpdesk.example"
