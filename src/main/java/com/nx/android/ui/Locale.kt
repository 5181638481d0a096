package com.nx.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import com.nx.android.data.AppLocale

/**
 * Reading this outside ProvideAppLocale throws rather than falling back to a default language.
 * Being static, a new locale recomposes the whole subtree below the provider.
 */
val LocalAppLocale: ProvidableCompositionLocal<AppLocale> =
    staticCompositionLocalOf { error("the app's language is not in the composition") }

/**
 * Provides the resources of the picked language through `LocalResources`, along with the
 * [AppLocale] itself, to [content].
 */
@Composable
fun ProvideAppLocale(locale: AppLocale, content: @Composable () -> Unit) {
    // Used only as a remember key; the configuration itself is not passed to the locale.
    val configuration = LocalConfiguration.current
    // rebuilt when either the configuration or the locale's mode changes
    val resources = remember(configuration, locale.mode) { locale.resources() }
    CompositionLocalProvider(
        LocalResources provides resources,
        LocalAppLocale provides locale,
        content = content,
    )
}
