package app.dorverex.field.ui.bugreport

/** UI state for the bug-report dialog. */
data class BugReportUiState(
    val isOpen: Boolean = false,
    val description: String = "",
    val category: BugCategory = BugCategory.BUG,
    /** Optional contact email. */
    val email: String = "",
    /** The signed-in account's email, if signed in. */
    val accountEmail: String? = null,
    val screenshots: List<BugScreenshot> = emptyList(),
    /** Which screen the report relates to. */
    val screenName: String = "",
    /** True while a screenshot is being processed. */
    val isProcessingImage: Boolean = false,
    val isSending: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    /** Reference of the just-sent report. */
    val sentReference: String? = null,
)
