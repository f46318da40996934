/*
 * Root of the UI: it wraps a NavHost in the app theme and starts at the journals screen. The
 * journals screen navigates by route string, and each route its top bar sends (language,
 * integrations, tutorial) is registered here. The language screen returns by popping the back
 * stack.
 */
package com.prinefen.ezledger.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.prinefen.ezledger.AppContainer
import com.prinefen.ezledger.ui.screens.journals.JournalsScreen
import com.prinefen.ezledger.ui.screens.settings.LanguageSettingsScreen
import com.prinefen.ezledger.ui.theme.EzLedgerTheme

@Composable
fun EzLedgerApp(container: AppContainer) {
    val navController = rememberNavController()
    EzLedgerTheme {
        NavHost(navController, startDestination = "journals") {
            composable("journals") {
                JournalsScreen(container.repository, container.authSession, onNavigate = { navController.navigate(it) })
            }
            composable("language") { LanguageSettingsScreen(onBack = { navController.popBackStack() }) }
            composable("integrations", content = ComposableSingletonsEzLedgerAppKt.integrationsScreen)
            composable("tutorial", content = ComposableSingletonsEzLedgerAppKt.tutorialScreen)
        }
    }
}
