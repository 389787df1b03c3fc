/*
 * Builds the app's Material 3 theme from the palette in Color.kt. LedgerFlowTheme picks one of two
 * fixed color schemes, light or dark, and wraps content in MaterialTheme together with one shared
 * set of rounded shapes. Descendants then read these values through MaterialTheme.colorScheme and
 * MaterialTheme.shapes.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Color roles not set here, such as surfaceTint or inverseSurface, keep the lightColorScheme
 * defaults instead of palette values.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = EmeraldPrimary,
    onPrimary = Color.White,
    primaryContainer = EmeraldContainer,
    onPrimaryContainer = OnEmeraldContainer,

    secondary = GoldAmber,
    onSecondary = Color.White,
    secondaryContainer = GoldContainer,
    onSecondaryContainer = OnGoldContainer,

    tertiary = EmeraldDeep,
    onTertiary = Color.White,

    background = AlabasterBg,
    onBackground = InkPrimary,

    surface = PureSurface,
    onSurface = InkPrimary,
    surfaceVariant = SoftSageSurface,
    onSurfaceVariant = InkSecondary,

    error = ExpenseCoral,
    onError = Color.White,
    errorContainer = ExpenseCoralContainer,
    onErrorContainer = Color(0xFF7F1D1D),

    outline = OutlineMist,
)

/**
 * Dark mode uses the brighter palette variants (EmeraldVibrant, GoldBright, ExpenseCoralLight) and
 * reverses the light tertiary pairing, putting EmeraldDeep content on EmeraldContainer.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = EmeraldVibrant,
    onPrimary = Color(0xFF042F21),
    primaryContainer = Color(0xFF0B4636),
    onPrimaryContainer = Color(0xFFA7F3D0),

    secondary = GoldBright,
    onSecondary = Color(0xFF451A03),
    secondaryContainer = Color(0xFF5A3306),
    onSecondaryContainer = GoldContainer,

    tertiary = EmeraldContainer,
    onTertiary = EmeraldDeep,

    background = ObsidianBg,
    onBackground = SnowInk,

    surface = ObsidianSurface,
    onSurface = SnowInk,
    surfaceVariant = ObsidianCard,
    onSurfaceVariant = MutedSageInk,

    error = ExpenseCoralLight,
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF5C1515),
    onErrorContainer = ExpenseCoralContainer,

    outline = DarkOutline,
)

/**
 * Corner radii grow from 10dp to 28dp across the four sizes set here; extraSmall is not set, so it
 * keeps the Shapes default.
 */
val LedgerFlowShapes: Shapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun LedgerFlowTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // isSystemInDarkTheme() is read during composition, so when the caller omits darkTheme the
    // scheme follows the system setting and recomposes when it changes; passing a value fixes one
    // scheme.
    val colors: ColorScheme = if (darkTheme) DarkColors else LightColors

    MaterialTheme(
        colorScheme = colors,
        shapes = LedgerFlowShapes,
        typography = LedgerFlowTypography,
        content = content,
    )
}
