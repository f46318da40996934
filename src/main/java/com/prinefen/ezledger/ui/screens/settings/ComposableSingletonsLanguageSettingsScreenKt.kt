/*
 * Holds one composable lambda that draws a back-arrow icon, tinted darkBrown and given a localized
 * content description.
 */
package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.darkBrown

internal object ComposableSingletonsLanguageSettingsScreenKt {

    /**
     * The description is looked up through I18n.t each time this lambda is composed, not once when
     * the object is created.
     */
    val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = I18n.t("common.back"),
        tint = darkBrown
    )
}

}
