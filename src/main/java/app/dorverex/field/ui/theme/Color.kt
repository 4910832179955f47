package app.dorverex.field.ui.theme

import androidx.compose.ui.graphics.Color

val PmBlue = Color(0xFF0D6EFD)          // Primary
val PmBlueDark = Color(0xFF0B5ED7)      // Primary dark variant
/**
 * Used as onPrimaryContainer over PmBlueLight in the light scheme, so keep the pair contrasting.
 */
val PmBlueDeep = Color(0xFF084298)      // Darkest blue — over light blue
val PmBlueLight = Color(0xFFCFE2FF)     // Lightest blue — primaryContainer light
/**
 * Dark-scheme primary and also DorveRexPrimaryLight, so editing it moves both.
 */
val PmBlueMid = Color(0xFF6EA8FE)       // Medium blue — primary on dark bg

// ── Core Neutrals ────────────────────────────────────────────────────────────
val PmBlack = Color(0xFF000000)
val PmDark = Color(0xFF111827)          // Near-black
val PmGray800 = Color(0xFF1F2937)       // Secondary
val PmGray600 = Color(0xFF4B5563)       // Text gray
val PmGray400 = Color(0xFF9CA3AF)       // Dark onSurfaceVariant
val PmGray200 = Color(0xFFE5E7EB)       // Borders, dividers
val PmGray100 = Color(0xFFF3F4F6)       // Light backgrounds
val PmWhite = Color(0xFFFFFFFF)
val PmOffWhite = Color(0xFFF8F9FA)      // Slightly off-white

// ── Semantic Colors ──────────────────────────────────────────────────────────
val PmSuccess = Color(0xFF198754) // Green
val PmDanger = Color(0xFFDC3545)  // Red
val PmWarning = Color(0xFFFD7E14) // Orange
val PmInfo = Color(0xFF0DCAF0)    // Cyan

// ── Aliases ──────────────────────────────────────────────────────────────────
val DorveRexPrimary = PmBlue
val DorveRexPrimaryDark = PmBlueDark
val DorveRexSuccess = PmSuccess
val DorveRexDanger = PmDanger
val DorveRexWarning = PmWarning
val DorveRexInfo = PmInfo
val DorveRexLight = PmGray100
val DorveRexMediumGray = PmGray200
val DorveRexTextGray = PmGray600
val DorveRexWhite = PmWhite
val DorveRexDark = PmDark

// ── Dark Theme Variants ───────────────────────────────────────────────────────
val DorveRexPrimaryLight = PmBlueMid           // blue on dark surface
val DorveRexSuccessLight = Color(0xFF75B798)
/**
 * Used as the dark scheme's error colour.
 */
val DorveRexDangerLight = Color(0xFFEA868F)
val DorveRexWarningLight = Color(0xFFFEB272)
/**
 * Same value as PmDark; the dark scheme sets its surface separately, so editing this leaves that
 * surface unchanged.
 */
val DorveRexSurfaceDark = Color(0xFF111827)
val DorveRexBackgroundDark = Color(0xFF000000)
