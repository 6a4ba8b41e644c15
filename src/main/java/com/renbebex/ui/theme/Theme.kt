/*
 * Wraps content in MaterialTheme with one fixed dark color scheme and the app Typography, so the
 * look never follows the system light or dark setting.
 */
package com.renbebex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not assigned here keep the darkColorScheme defaults.
 */
private val RenbeBexColors = darkColorScheme(
    primary = Cyan,
    onPrimary = Navy,
    secondary = Gold,
    onSecondary = Navy,
    tertiary = Green,
    background = Navy,
    onBackground = TextPrimary,
    surface = NavyElevated,
    onSurface = TextPrimary,
    surfaceVariant = NavyCard,
    onSurfaceVariant = TextMuted,
    outline = Line
)

@Composable
fun RenbeBexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RenbeBexColors, typography = Typography, content = content)
}
