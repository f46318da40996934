/*
 * Holds two composable destination bodies for navigation. Each one ignores its back-stack entry
 * and always draws the same screen.
 */
package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.prinefen.ezledger.ui.screens.integrations.IntegrationsScreen
import com.prinefen.ezledger.ui.screens.tutorial.TutorialScreen

internal object ComposableSingletonsEzLedgerAppKt {

    /**
     * The NavBackStackEntry argument is never read, so no route arguments reach
     * IntegrationsScreen.
     */
    val integrationsScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { IntegrationsScreen() }

    val tutorialScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { TutorialScreen() }

}
