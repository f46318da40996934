/*
 * Supplies a light Material 3 color scheme: a dark brown primary with white on it, and sand for
 * the primary and secondary containers. There is no dark variant.
 */
package com.prinefen.ezledger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * darkBrown is public, unlike sand, so code outside the theme can use it.
 */
val darkBrown = Color(0xFF4E342E)
private val sand = Color(0xFFF3E9DC)

@Composable
fun EzLedgerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = darkBrown,
            onPrimary = Color.White,
            primaryContainer = sand,
            onPrimaryContainer = darkBrown,
            secondaryContainer = sand,
        ),
        content = content,
    )
}
