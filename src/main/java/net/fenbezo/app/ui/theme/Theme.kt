/*
 * Builds the app's Material 3 theme by choosing a color scheme from a string theme id and wrapping
 * content in MaterialTheme with serif headline and title styles. Light presets go through
 * appColors and dark presets through darkAppColors, which fill in the on-colors and neutral
 * variants so each preset supplies only four colors. Any other id uses FenbezoColors, built from
 * the four private palette colors.
 */
package net.fenbezo.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Paper, Ink, Vermilion and Moss are private and are read only by FenbezoColors below.
 */
private val Paper = Color(0xFFF7F5F0)

private val Ink = Color(0xFF1F1E1B)

private val Vermilion = Color(0xFFB8342B)

private val Moss = Color(0xFF53634A)

/**
 * Unlike the presets, this scheme sets error explicitly, so the presets keep the default error
 * color of lightColorScheme or darkColorScheme.
 */
private val FenbezoColors: ColorScheme = lightColorScheme(
    primary = Vermilion,
    onPrimary = Color.White,
    secondary = Moss,
    onSecondary = Color.White,
    background = Paper,
    onBackground = Ink,
    surface = Color(0xFFFFFDF8),
    onSurface = Ink,
    surfaceVariant = Color(0xFFEAE6DC),
    onSurfaceVariant = Color(0xFF59564F),
    outline = Color(0xFF827E74),
    error = Color(0xFFBA1A1A),
)

/**
 * Matching is exact and case-sensitive, so "Ink-Night" gets FenbezoColors. The scheme is rebuilt
 * on every recomposition, because colors is not wrapped in remember.
 */
@Composable
fun FenbezoTheme(themeId: String = "classic-light", content: @Composable () -> Unit) {
    // Any id not listed, including the default "classic-light", falls back to FenbezoColors.
    // Arguments are primary, secondary, background, surface, in that order.
    val colors = when (themeId) {
        "crimson-ink" -> appColors(Color(0xFF9E2830), Color(0xFF405B50), Color(0xFFFBF6F3), Color(0xFFFFFFFF))
        "jade-bamboo" -> appColors(Color(0xFF26745E), Color(0xFF7A6038), Color(0xFFF4F8F3), Color(0xFFFFFFFF))
        "ink-night" -> darkAppColors(Color(0xFF5DD6B1), Color(0xFFE5B95C), Color(0xFF171B1A), Color(0xFF202624))
        "mist-blue" -> appColors(Color(0xFF176B87), Color(0xFF536878), Color(0xFFF3F8FA), Color(0xFFFFFFFF))
        "aurora-teal" -> appColors(Color(0xFF00796B), Color(0xFF3F5F7A), Color(0xFFF4FAF9), Color(0xFFFFFFFF))
        "autumn-gold" -> appColors(Color(0xFF8A5A16), Color(0xFF596348), Color(0xFFFAF7EF), Color(0xFFFFFFFF))
        "orchid-dusk" -> appColors(Color(0xFF75518D), Color(0xFF4D6C72), Color(0xFFF7F4F8), Color(0xFFFFFFFF))
        "graphite-lime" -> darkAppColors(Color(0xFFB5D84A), Color(0xFF5DC5B2), Color(0xFF1B1D1C), Color(0xFF252927))
        "plum-night" -> darkAppColors(Color(0xFFE7A9C5), Color(0xFFE4C26D), Color(0xFF241820), Color(0xFF30212A))
        "peach-blossom" -> appColors(Color(0xFFB53F61), Color(0xFF667C52), Color(0xFFFFF7F7), Color(0xFFFFFFFF))
        "ocean-night" -> darkAppColors(Color(0xFF56C7E8), Color(0xFFF0B65A), Color(0xFF101923), Color(0xFF182532))
        else -> FenbezoColors
    }
    // The copy starts from the typography of the enclosing composition and replaces only three
    // styles; titleMedium keeps the default font family while the two larger styles use serif.
    MaterialTheme(
        colorScheme = colors,
        typography = MaterialTheme.typography.copy(
            headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, fontSize = 28.sp),
            titleLarge = TextStyle(fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, fontSize = 22.sp),
            titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
        ),
        content = content,
    )
}

/**
 * White is drawn on primary and secondary, and one near-black is used for text on background and
 * surface, so a light preset's primary and secondary must contrast with white.
 */
private fun appColors(primary: Color, secondary: Color, background: Color, surface: Color) = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    secondary = secondary,
    onSecondary = Color.White,
    background = background,
    onBackground = Color(0xFF202124),
    surface = surface,
    onSurface = Color(0xFF202124),
    surfaceVariant = Color(0xFFE7ECEA),
    onSurfaceVariant = Color(0xFF4E5552),
    outline = Color(0xFF747B78),
)

/**
 * Dark presets reverse that: light primaries carry dark onPrimary and onSecondary, and text on
 * background and surface is near-white. All dark presets share surfaceVariant and outline.
 */
private fun darkAppColors(primary: Color, secondary: Color, background: Color, surface: Color) = darkColorScheme(
    primary = primary,
    onPrimary = Color(0xFF10201B),
    secondary = secondary,
    onSecondary = Color(0xFF201A0F),
    background = background,
    onBackground = Color(0xFFF0F2F1),
    surface = surface,
    onSurface = Color(0xFFF0F2F1),
    surfaceVariant = Color(0xFF343B38),
    onSurfaceVariant = Color(0xFFD3D9D6),
    outline = Color(0xFF89928E),
)
