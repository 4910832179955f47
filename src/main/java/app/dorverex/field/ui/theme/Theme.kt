/*
 * Builds the app's Material 3 theme from two fixed color schemes drawn from the shared palette.
 * DorverexTheme picks a scheme from darkTheme, which defaults to the system setting, and wraps the
 * caller's content in MaterialTheme with the shared Typography. Outside previews it also sets the
 * status-bar appearance on the hosting window after each composition.
 */
package app.dorverex.field.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val LightColorScheme = lightColorScheme(
    primary = PmBlue,
    onPrimary = PmWhite,
    primaryContainer = PmBlueLight,
    onPrimaryContainer = PmBlueDeep,
    secondary = PmGray800,
    onSecondary = PmWhite,
    secondaryContainer = PmGray200,
    onSecondaryContainer = PmDark,
    tertiary = PmBlueDark,
    onTertiary = PmWhite,
    background = PmWhite,
    onBackground = PmDark,
    surface = PmWhite,
    onSurface = PmDark,
    surfaceVariant = PmGray100,
    onSurfaceVariant = PmGray600,
    error = PmDanger,
    onError = PmWhite,
    outline = PmGray200,
)

/**
 * Error uses the lighter danger tint with black text, where the light scheme uses PmDanger with
 * white.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PmBlueMid,
    onPrimary = PmBlack,
    primaryContainer = PmBlueDark,
    onPrimaryContainer = PmWhite,
    secondary = PmGray200,
    onSecondary = PmBlack,
    secondaryContainer = PmGray800,
    onSecondaryContainer = PmWhite,
    tertiary = PmBlueLight,
    onTertiary = PmBlack,
    background = PmBlack,
    onBackground = PmWhite,
    surface = Color(0xFF0D1117),
    onSurface = PmWhite,
    surfaceVariant = PmGray800,
    onSurfaceVariant = PmGray400,
    error = DorveRexDangerLight,
    onError = PmBlack,
    outline = PmGray600,
)

@Composable
fun DorverexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    val view = LocalView.current
    // Previews run in edit mode, where the context need not be an Activity, so the window code is
    // skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // The view's context must be the Activity itself, or this cast throws.
            val window = (view.context as Activity).window
            // Set to false in both schemes, so the status bar does not follow darkTheme.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
