/*
 * Holds the shared look and the status wording. It defines the dark color scheme, the filled
 * button colors, the SectionCard container, and statusText, which turns a VpnStatus into one line.
 * statusText picks its text by connection state. For RECONNECTING it also reads the reconnect
 * progress, and for ERROR the failure carried in the status. reconnectReasonText and failureText
 * map a VpnFailure to a string resource for those two cases. displayVersionName gives the build's
 * version name.
 */
package ru.minolia.app.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.minolia.app.BuildConfig
import ru.minolia.app.R
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnFailure
import ru.minolia.app.core.VpnStatus

/**
 * This stronger blue is the container color of limFilledButtonColors, kept apart from the scheme's
 * lighter primary.
 */
val limBlueStrong = Color(0xFF2F6BFF)

/**
 * One dark scheme for phone and TV, so the white QR backing and the launcher background match it.
 */
val limColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF7EA2FF),
    // Light: the TV's busy main button puts its label on surfaceVariant, and no filled button
    // keeps the primary container.
    onPrimary = Color(0xFFE8ECF6),
    background = Color(0xFF0B1020),
    onBackground = Color(0xFFE8ECF6),
    surface = Color(0xFF141B2E),
    onSurface = Color(0xFFE8ECF6),
    surfaceVariant = Color(0xFF1E2740),
    onSurfaceVariant = Color(0xFFA9B3CC),
)

/**
 * Sets white labels on limBlueStrong. Colors not given here, such as the disabled ones, keep
 * ButtonDefaults' values.
 */
@Composable
fun limFilledButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = limBlueStrong,
    contentColor = Color.White,
)

@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // The card fills the width, has 22 dp rounded corners and uses the scheme's surface color.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Children stack in a Column with 18 dp padding and 10 dp between them.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * ERROR reads as its failure, so the same line explains what went wrong on the phone and the TV.
 */
@Composable
fun statusText(status: VpnStatus): String {
    // Status fields are copied into locals so the null checks below can smart-cast them.
    val failure = status.failure
    val progress = status.reconnect
    return when (status.state) {
        VpnConnectionState.DISCONNECTED -> stringResource(R.string.status_disconnected)
        VpnConnectionState.CONNECTING -> stringResource(R.string.status_connecting)
        // Without progress data there is a plain reconnecting text. With it, attempt and limit are
        // shown along with the reason. For example, attempt 2 of 5 after DNS_RESOLUTION_TIMEOUT
        // fills status_reconnecting_attempt with 2, 5 and the reason_dns text.
        VpnConnectionState.RECONNECTING -> when {
            progress == null -> stringResource(R.string.status_reconnecting)
            // A retried first connection is still "connecting" to the user, not a reconnect.
            progress.initialConnect -> stringResource(
                R.string.status_connect_attempt,
                progress.attempt,
                progress.limit,
                stringResource(reconnectReasonText(progress.triggerFailure)),
            )
            else -> stringResource(
                R.string.status_reconnecting_attempt,
                progress.attempt,
                progress.limit,
                stringResource(reconnectReasonText(progress.triggerFailure)),
            )
        }
        VpnConnectionState.CONNECTED -> stringResource(R.string.status_connected)
        VpnConnectionState.STOPPING -> stringResource(R.string.status_stopping)
        // An ERROR without a failure falls back to the generic error text.
        VpnConnectionState.ERROR ->
            stringResource(if (failure == null) R.string.status_error else failureText(failure))
    }
}

/** The short reason a retry names; failures without one of their own read as a generic fault. */
@StringRes
private fun reconnectReasonText(failure: VpnFailure): Int = when (failure) {
    VpnFailure.NETWORK_UNAVAILABLE -> R.string.reason_network_unavailable
    // Both DNS failures share one reason text.
    VpnFailure.DNS_RESOLUTION_FAILED, VpnFailure.DNS_RESOLUTION_TIMEOUT -> R.string.reason_dns
    VpnFailure.SERVER_UNREACHABLE -> R.string.reason_server_unreachable
    VpnFailure.TRANSPORT_SESSION_CLOSED -> R.string.reason_transport_closed
    else -> R.string.reason_other
}

/**
 * There is no else here, unlike reconnectReasonText. Every VpnFailure must have its own error
 * text, or this fails to compile.
 */
@StringRes
private fun failureText(failure: VpnFailure): Int = when (failure) {
    VpnFailure.VPN_PERMISSION_DENIED -> R.string.error_vpn_permission_denied
    VpnFailure.CONFIGURATION_MISSING -> R.string.error_configuration_missing
    VpnFailure.NETWORK_UNAVAILABLE -> R.string.error_network_unavailable
    VpnFailure.DNS_RESOLUTION_FAILED -> R.string.error_dns_resolution_failed
    VpnFailure.DNS_RESOLUTION_TIMEOUT -> R.string.error_dns_resolution_timeout
    VpnFailure.SERVER_ADDRESS_NOT_PUBLIC -> R.string.error_server_address_not_public
    VpnFailure.NATIVE_UNAVAILABLE -> R.string.error_native_unavailable
    VpnFailure.SERVICE_START_FAILED -> R.string.error_service_start_failed
    VpnFailure.TUN_FAILED -> R.string.error_tun_failed
    VpnFailure.SERVER_UNREACHABLE -> R.string.error_server_unreachable
    VpnFailure.TLS_HANDSHAKE_FAILED -> R.string.error_tls_handshake_failed
    VpnFailure.DEVICE_AUTHENTICATION_FAILED -> R.string.error_device_authentication_failed
    VpnFailure.SOCKET_PROTECTION_FAILED -> R.string.error_socket_protection_failed
    VpnFailure.NETSTACK_START_FAILED -> R.string.error_netstack_start_failed
    VpnFailure.NATIVE_CONFIGURATION_FAILED -> R.string.error_native_configuration_failed
    VpnFailure.NATIVE_CREATE_FAILED -> R.string.error_native_create_failed
    VpnFailure.NATIVE_START_FAILED -> R.string.error_native_start_failed
    VpnFailure.TRANSPORT_SESSION_CLOSED -> R.string.error_transport_session_closed
    VpnFailure.TCP_FLOW_ENGINE_STOPPED -> R.string.error_tcp_flow_engine_stopped
    VpnFailure.UDP_FLOW_ENGINE_STOPPED -> R.string.error_udp_flow_engine_stopped
    VpnFailure.NETSTACK_RUNTIME_STOPPED -> R.string.error_netstack_runtime_stopped
    VpnFailure.NATIVE_RUNTIME_STOPPED -> R.string.error_native_runtime_stopped
    VpnFailure.STOP_FAILED -> R.string.error_stop_failed
}

/**
 * Returns BuildConfig.VERSION_NAME unchanged. LimSettings pairs it with VERSION_CODE.
 */
fun displayVersionName(): String = BuildConfig.VERSION_NAME
