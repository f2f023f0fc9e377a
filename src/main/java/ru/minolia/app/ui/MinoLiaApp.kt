/*
 * Builds the phone root: the theme, a bottom bar with an item for each LimSection, and a content
 * area showing the selected one. The selected section is the only state held here. It survives
 * recreation, and both a pending TV code in OwnerStore and the home screen's details action can
 * change it. Every action is a callback passed in by the caller and handed unchanged to the
 * section that uses it. LimScreen is the shared scrolling column the sections lay out in.
 */
package ru.minolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.minolia.app.core.OwnerStore
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnRouteAction
import ru.minolia.app.core.VpnRouteProtocol
import ru.minolia.app.core.VpnRoutingMode

/**
 * The phone app: one screen per LimSection behind a navigation bar. The routing callbacks return
 * whether the store accepted and saved the change.
 */
@Composable
fun MinoLiaApp(
    importProfile: (VpnLaunchConfig, String?) -> Unit,
    connect: () -> Unit,
    disconnect: () -> Unit,
    forgetProfile: () -> Unit,
    setMode: (VpnRoutingMode) -> Boolean,
    setApplicationExcluded: (String, Boolean) -> Boolean,
    addManualRule: (String, VpnRouteProtocol, Int, Int, VpnRouteAction) -> Boolean,
    removeManualRule: (String) -> Boolean,
    addDomainRule: (String, Boolean, VpnRouteProtocol, Int, Int, VpnRouteAction) -> Boolean,
    removeDomainRule: (String) -> Boolean,
    checkForUpdates: () -> Unit,
    downloadUpdate: () -> Unit,
    installUpdate: () -> Unit,
    openUnknownSourceSettings: () -> Unit,
) {
    // Every screen below draws with limColors.
    MaterialTheme(colorScheme = limColors) {
        // rememberSaveable keeps the chosen section across configuration changes, and it starts at
        // HOME.
        var section by rememberSaveable { mutableStateOf(LimSection.HOME) }
        val pendingTvCode by OwnerStore.pendingTvCode.collectAsState()
        // A minolia://tv link leaves its code in OwnerStore, and only the owner section's TV card
        // takes it, so the link opens that section.
        LaunchedEffect(pendingTvCode) {
            // Only a non-null code switches the section, so clearing it leaves the user where they
            // are. The effect restarts whenever the code changes, so a different code switches
            // again even after the user has moved away.
            if (pendingTvCode != null) section = LimSection.OWNER
        }
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                NavigationBar {
                    // The items follow LimSection's declaration order.
                    LimSection.entries.forEach { item ->
                        NavigationBarItem(
                            selected = section == item,
                            onClick = { section = item },
                            icon = { Icon(painterResource(item.icon), contentDescription = null) },
                            // Five labels share a phone's width: "Управление" keeps to one line at 411 dp.
                            label = { Text(stringResource(item.title), fontSize = 11.sp, letterSpacing = 0.sp) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Only the selected section is composed, so switching disposes the previous
                // screen's composition.
                when (section) {
                    LimSection.HOME -> LimHome(
                        importProfile = importProfile,
                        connect = connect,
                        disconnect = disconnect,
                        forgetProfile = forgetProfile,
                        setMode = setMode,
                        onShowDetails = { section = LimSection.STATUS },
                    )
                    // The routing screen receives all six routing callbacks, and setMode is shared
                    // with the home screen.
                    LimSection.ROUTES -> LimRoutes(
                        setMode = setMode,
                        setApplicationExcluded = setApplicationExcluded,
                        addManualRule = addManualRule,
                        removeManualRule = removeManualRule,
                        addDomainRule = addDomainRule,
                        removeDomainRule = removeDomainRule,
                    )
                    LimSection.STATUS -> LimStatus()
                    LimSection.OWNER -> OwnerScreen()
                    LimSection.SETTINGS -> LimSettings(
                        checkForUpdates = checkForUpdates,
                        downloadUpdate = downloadUpdate,
                        installUpdate = installUpdate,
                        openUnknownSourceSettings = openUnknownSourceSettings,
                    )
                }
            }
        }
    }
}

/** The scrolling column every phone section is laid out in. */
@Composable
internal fun LimScreen(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content. The sections
    // are spaced 14 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}
