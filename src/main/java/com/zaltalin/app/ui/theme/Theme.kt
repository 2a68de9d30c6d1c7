/*
 * Supplies the app's Material 3 theme: ZaltalinTheme picks one of two private colour schemes built
 * from a small brand palette and hands it to MaterialTheme for its content. The light and dark
 * schemes share the same two greens but swap which shade is primary. MinimalThemeColors derives
 * translucent tints from the same palette for the tab bar.
 */
package com.zaltalin.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
//  Public theme entry point
// ---------------------------------------------------------------------------
@Composable
fun ZaltalinTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
  // darkTheme defaults to false, so callers get the light scheme unless they pass true, and
  // nothing here reads the system setting.
  val colors: ColorScheme = if (darkTheme) DarkColors else LightColors
  MaterialTheme(colorScheme = colors, content = content)
}

// ---------------------------------------------------------------------------
//  Colors
// ---------------------------------------------------------------------------
/**
 * Tab bar colours: a light tint of the brand green behind the selected tab, so its green icon
 * stays readable, and a muted ink for the unselected ones.
 */
object MinimalThemeColors {
  /**
   * Alpha 0.16 keeps 16% of the green's opacity, so on cream it shows as a pale wash.
   */
  val Primary: Color = ZaltalinGreen.copy(alpha = 0.16f)
  /**
   * The ink colour at 60% opacity.
   */
  val LogoGray: Color = ZaltalinInk.copy(alpha = 0.6f)
}

private val ZaltalinGreen: Color = Color(0xFF2D6A4F)

private val ZaltalinGreenLight: Color = Color(0xFF40916C)

private val ZaltalinCream: Color = Color(0xFFF7F3ED)

private val ZaltalinInk: Color = Color(0xFF1A1A2E)

/**
 * The light scheme puts white on both greens and uses cream for both background and surface.
 */
private val LightColors: ColorScheme = lightColorScheme(
  primary = ZaltalinGreen,
  onPrimary = Color.White,
  primaryContainer = ZaltalinGreenLight,
  onPrimaryContainer = Color.White,
  secondary = ZaltalinGreenLight,
  onSecondary = Color.White,
  background = ZaltalinCream,
  onBackground = ZaltalinInk,
  surface = ZaltalinCream,
  onSurface = ZaltalinInk,
  surfaceVariant = Color(0xFFE9E2D7),
  onSurfaceVariant = ZaltalinInk,
  error = Color(0xFFB3261E),
)

/**
 * The dark scheme puts the lighter green in primary with ink text on it and the darker green in
 * the container. Its surface is the same value as ZaltalinInk.
 */
private val DarkColors: ColorScheme = darkColorScheme(
  primary = ZaltalinGreenLight,
  onPrimary = ZaltalinInk,
  primaryContainer = ZaltalinGreen,
  onPrimaryContainer = Color.White,
  secondary = ZaltalinGreenLight,
  onSecondary = ZaltalinInk,
  background = Color(0xFF10111A),
  onBackground = Color(0xFFEFE9E0),
  surface = Color(0xFF1A1A2E),
  onSurface = Color(0xFFEFE9E0),
  surfaceVariant = Color(0xFF26273A),
  onSurfaceVariant = Color(0xFFD5CFC6),
  error = Color(0xFFF2B8B5),
)
