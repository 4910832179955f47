/*
 * Names the four top-level routes the single-activity host switches between.
 */
package app.dorverex.field

internal enum class Screen {
    SPLASH,
    PERMISSIONS,
    SIGN_IN_CHOICE,
    MAIN
}
