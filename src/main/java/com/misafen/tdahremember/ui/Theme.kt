/*
 * Defines light and dark Material 3 color schemes and a composable wrapper that picks one from the
 * system dark-mode setting and applies it to its content.
 */
package com.misafen.tdahremember.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Light = lightColorScheme(
    primary = Color(0xFF5B2EA6), onPrimary = Color.White,
    primaryContainer = Color(0xFFE9DDFF), onPrimaryContainer = Color(0xFF22005D),
    secondary = Color(0xFFFF8A3D), onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDCC7),
    tertiary = Color(0xFF2ECC71),
    background = Color(0xFFFAF7FF),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFF0E9FF),
    error = Color(0xFFD32F2F)
)
/**
 * secondaryContainer and error are not set here, so dark mode uses the library defaults for them
 * while light mode uses its own values.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFCFBCFF), onPrimary = Color(0xFF381E72),
    primaryContainer = Color(0xFF4F378B), onPrimaryContainer = Color(0xFFE9DDFF),
    secondary = Color(0xFFFFB68A), onSecondary = Color(0xFF4A2300),
    tertiary = Color(0xFF7DE3A4),
    background = Color(0xFF14101E),
    surface = Color(0xFF1C1727),
    surfaceVariant = Color(0xFF2A2338)
)

/**
 * Content wrapped in TdahTheme reads its colors from whichever scheme matches the system setting
 * at composition.
 */
@Composable
fun TdahTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
