package app.dorverex.field.ui.bugreport

/** Kind of report; [apiValue] is the `category` field sent to bug-report.php. */
enum class BugCategory(val apiValue: String, val label: String) {
    BUG("bug", "Bug"),
    SUGGESTION("suggestion", "Suggestion"),
    QUESTION("question", "Question"),
}
