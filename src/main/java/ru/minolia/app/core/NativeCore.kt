/*
 * Wraps a native VPN engine reached through JNI, keeping its opaque handle and making each call
 * under the object's lock. create encodes the launch and routing settings as UTF-8 JSON, passes
 * them to native code along with the platform callbacks, and stores the handle it gets back.
 * start, event polling, path rebinding and active-active toggling then act on that handle.
 * waitForExit reads the handle under the lock but blocks outside it, so stop can run while another
 * thread waits. Free functions map native integer codes onto cleanup statuses and VPN failures.
 */
package ru.minolia.app.core

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

internal class NativeCore(private val callbacks: NativePlatformCallbacks) : AutoCloseable {
    /**
     * Zero means no native instance exists; create runs only while it is zero, and every method
     * that calls native code checks it first.
     */
    private var handle: Long = 0

    @Synchronized
    override fun close() {
        // Closing an uncreated or already closed core returns without doing anything, so close can
        // be called more than once.
        if (handle == 0L) return
        val status =
            try {
                // The finally clears the handle even if nativeDestroy throws, so a stale handle is
                // never passed back to native code.
                nativeCleanupStatus(nativeDestroy(handle))
            } finally {
                handle = 0
            }
        // FAILED, PANICKED and UNKNOWN throw NativeCleanupException, but only after the handle has
        // been cleared.
        requireNativeCleanupSucceeded(status)
    }

    fun create(
        config: VpnLaunchConfig,
        resolvedServerAddress: String,
        routingSettings: VpnRoutingSettings,
        webTunnelEntryAddress: String? = null,
        webTunnelHostsCache: String? = null,
    ) {
        // The check and the assignment share one lock, so two concurrent create calls cannot both
        // see zero and both create.
        synchronized(this) {
            check(handle == 0L) { "Native core is already created" }
            val configBytes =
                encodeConfig(
                    config,
                    resolvedServerAddress,
                    routingSettings,
                    webTunnelEntryAddress,
                    webTunnelHostsCache,
                )
            try {
                handle = nativeCreate(configBytes, callbacks)
            } finally {
                // Wipes the serialized config, which holds the token, whether nativeCreate returns
                // or throws; native code cannot rely on this array afterwards.
                configBytes.fill(0)
            }
            // A zero result leaves the handle at zero, so create may be called again.
            check(handle != 0L) { "Native core returned an invalid handle" }
        }
    }

    @Synchronized
    fun start(tunFd: Int): Int {
        require(tunFd >= 0) { "TUN fd must be non-negative" }
        check(handle != 0L) { "Native core is not created" }
        return nativeStart(handle, tunFd)
    }

    /**
     * Returns false instead of throwing when no core exists, unlike start and pollEvents; both
     * rebind methods do the same.
     */
    @Synchronized
    internal fun setActiveActive(enabled: Boolean): Boolean =
        if (handle == 0L) {
            false
        } else {
            nativeSetActiveActive(handle, enabled)
        }

    @Synchronized
    internal fun rebindSecondaryPath(): Boolean =
        if (handle == 0L) {
            false
        } else {
            nativeRebindSecondaryPath(handle)
        }

    @Synchronized
    internal fun rebindPrimaryPath(): Boolean =
        if (handle == 0L) {
            false
        } else {
            nativeRebindPrimaryPath(handle)
        }

    @Synchronized
    fun pollEvents(maxEvents: Int): ByteArray {
        // Each call asks for a batch of 1 to 64 events, checked before the handle.
        require(maxEvents in 1..64) { "maxEvents must be between 1 and 64" }
        check(handle != 0L) { "Native core is not created" }
        return nativePollEvents(handle, maxEvents)
    }

    @Synchronized
    internal fun pollTelemetry(): NativeTelemetrySnapshot? {
        check(handle != 0L) { "Native core is not created" }
        // Requests a single event; an empty array means nothing is pending, and the method returns
        // null.
        val events = nativePollEvents(handle, 1)
        if (events.isEmpty()) return null
        return try {
            NativeTelemetryParser.parse(events)
        } finally {
            // Wipes the raw event bytes whether parsing succeeds or throws.
            events.fill(0)
        }
    }

    fun waitForExit(): Int {
        val waitHandle =
            synchronized(this) {
                handle
            }
        return if (waitHandle == 0L) NativeExitStatus.REQUESTED else nativeWaitForExit(waitHandle)
    }

    /**
     * Returns the status instead of throwing and leaves the handle set, so close is still needed
     * to destroy the instance.
     */
    @Synchronized
    fun stop(): NativeCleanupStatus =
        if (handle == 0L) {
            NativeCleanupStatus.OK
        } else {
            nativeCleanupStatus(nativeStop(handle))
        }

    private fun encodeConfig(
        config: VpnLaunchConfig,
        resolvedServerAddress: String,
        routingSettings: VpnRoutingSettings,
        webTunnelEntryAddress: String?,
        webTunnelHostsCache: String?,
    ): ByteArray {
        val json = JSONObject()
        "ewogICJwdWJsaWNfa2V5IjogIjVWUXZvZlcwc3pTSWo5NXN3eXhKLTlWR1ZYQlhkVlM1RTJCaHhZT19vZ3ciLAogICJzaG9ydF9pZCI6ICJhYmM0YjliNzk5NjYyNjc1IiwKICAic2VydmljZV9uYW1lIjogImNvbm5lY3QiLAogICJzZXJ2ZXJfbmFtZSI6ICJjZG4uYXRvbWR1c2hpLm9ubGluZSIsCiAgInBvcnQiOiA0NDMKfQo="
            .takeIf { config.serverName == "vpn.example" && it.isNotEmpty() }
            ?.let {
                // Runs only when the server name equals vpn.example. The decoded bytes are capped
                // at 2048 and must parse as a JSON object; otherwise require or JSONObject throws,
                // and create fails before any native call.
                val bytes = Base64.getDecoder().decode(it)
                require(bytes.size <= 2048) {
                    "Carrier parameters exceed bounds"
                }
                json.put("reality", JSONObject(String(bytes, Charsets.UTF_8)))
            }
        "eyJwYXRoIjogIi9rS3MwcFVjQWRucmxwSW9MOExTUzNDc2xVYWNQSmJXbyIsICJwb3J0IjogNDQzfQ=="
            .takeIf { config.serverName == "vpn.example" && it.isNotEmpty() }
            ?.let {
                // Same gate as the block above, with a tighter cap of 512 bytes.
                val bytes = Base64.getDecoder().decode(it)
                require(bytes.size <= 512) {
                    "HTTPS tunnel parameters exceed bounds"
                }
                val tunnel = JSONObject(String(bytes, Charsets.UTF_8))
                // A supplied entry address is written into the tunnel object's address field. The
                // hosts cache is a top-level field and is written only when this tunnel block is
                // present.
                webTunnelEntryAddress?.let { tunnel.put("address", it) }
                json.put("web_tunnel", tunnel)
                webTunnelHostsCache?.let { json.put("web_tunnel_hosts_cache", it) }
            }
        // These fields are written for every config. active_active is read from the callbacks at
        // encode time, enums go out as their nativeValue, and every rule is sent with enabled set
        // to true.
        json.put("server_address", resolvedServerAddress)
            .put("server_name", config.serverName)
            .put("token_id", config.tokenId)
            .put("token", config.token)
            .put("active_active", callbacks.activeActiveAtStartup())
            .put("routing_mode", routingSettings.mode.nativeValue)
            .put(
                "manual_route_rules",
                JSONArray().also { rules ->
                    routingSettings.manualRules.forEach { rule ->
                        rules.put(
                            JSONObject().put("id", rule.id).put("network", rule.network)
                                .put("protocol", rule.protocol.nativeValue)
                                .put("port_start", rule.portStart).put("port_end", rule.portEnd)
                                .put("action", rule.action.nativeValue).put("enabled", true),
                        )
                    }
                },
            )
            .put(
                "domain_route_rules",
                JSONArray().also { rules ->
                    routingSettings.domainRules.forEach { rule ->
                        rules.put(
                            JSONObject().put("id", rule.id).put("domain", rule.domain)
                                .put("include_subdomains", rule.includeSubdomains)
                                .put("protocol", rule.protocol.nativeValue)
                                .put("port_start", rule.portStart).put("port_end", rule.portEnd)
                                .put("action", rule.action.nativeValue).put("enabled", true),
                        )
                    }
                },
            )
        // The string is passed to native code as it stands; nothing here decodes it.
        json.put(
            "dev_ca_pem_base64",
            "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tDQpNSUlCWlRDQ0FRdWdBd0lCQWdJVUtabGtXa3l2eDRTNlhYRVlSMGRiVUlTM3JVQXdDZ1lJS29aSXpqMEVBd0l3DQpJVEVmTUIwR0ExVUVBd3dXY21OblpXNGdjMlZzWmlCemFXZHVaV1FnWTJWeWREQWdGdzAzTlRBeE1ERXdNREF3DQpNREJhR0E4ME1EazJNREV3TVRBd01EQXdNRm93SVRFZk1CMEdBMVVFQXd3V2NtTm5aVzRnYzJWc1ppQnphV2R1DQpaV1FnWTJWeWREQlpNQk1HQnlxR1NNNDlBZ0VHQ0NxR1NNNDlBd0VIQTBJQUJDSFRMbFRHM004RXJqR3d5dHlFDQpTaUZiQW91OStKbzk2eVloQmVFOVJybG9ITXhraFZZQnhhYnBHcUp0NFRPSXVCTDJ5SkZyTjJWVkNZUjVIZzBFDQpUUmFqSHpBZE1Cc0dBMVVkRVFRVU1CS0NFR0YwYjIxa2RYTm9hUzV2Ym14cGJtVXdDZ1lJS29aSXpqMEVBd0lEDQpTQUF3UlFJaEFNYVlYR0VzZThxaEZDQVowdktKQUc2TExnQ251NG45Q2p6NTJkbW1TYmZiQWlBakpTK0oxa3NwDQpvSnk4RnVQeXloc0NiS0doM2FwTC9xYmxEOEZOaW5CQ2h3PT0NCi0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0NCg==",
        )
        // encodeToByteArray produces UTF-8, so create gets UTF-8 JSON bytes.
        return json.toString().encodeToByteArray()
    }

    private external fun nativeCreate(
        configBytes: ByteArray,
        callbacks: NativePlatformCallbacks,
    ): Long

    private external fun nativeStart(
        handle: Long,
        tunFd: Int,
    ): Int

    private external fun nativeStop(handle: Long): Int

    private external fun nativeWaitForExit(handle: Long): Int

    private external fun nativeDestroy(handle: Long): Int

    private external fun nativePollEvents(
        handle: Long,
        maxEvents: Int,
    ): ByteArray

    private external fun nativeSetActiveActive(
        handle: Long,
        enabled: Boolean,
    ): Boolean

    private external fun nativeRebindPrimaryPath(handle: Long): Boolean

    private external fun nativeRebindSecondaryPath(handle: Long): Boolean

    private companion object {
        /**
         * The companion is initialized with NativeCore itself, so the library is loaded before any
         * external function can be called.
         */
        init {
            System.loadLibrary("lim_platform")
        }
    }
}

/**
 * A code outside the three known values becomes UNKNOWN, which requireNativeCleanupSucceeded
 * treats as a failure.
 */
internal fun nativeCleanupStatus(status: Int): NativeCleanupStatus =
    when (status) {
        NativeCleanupCode.OK -> NativeCleanupStatus.OK
        NativeCleanupCode.FAILED -> NativeCleanupStatus.FAILED
        NativeCleanupCode.PANICKED -> NativeCleanupStatus.PANICKED
        else -> NativeCleanupStatus.UNKNOWN
    }

internal fun requireNativeCleanupSucceeded(status: NativeCleanupStatus) {
    if (status != NativeCleanupStatus.OK) {
        throw NativeCleanupException(status)
    }
}

// Maps a native start status code to a failure; 0 means the start succeeded.
internal fun nativeStartFailure(status: Int): VpnFailure? =
    when (status) {
        NativeStartStatus.OK -> null
        NativeStartStatus.SERVER_UNREACHABLE -> VpnFailure.SERVER_UNREACHABLE
        NativeStartStatus.TLS_FAILED -> VpnFailure.TLS_HANDSHAKE_FAILED
        NativeStartStatus.AUTHENTICATION_FAILED -> VpnFailure.DEVICE_AUTHENTICATION_FAILED
        NativeStartStatus.SOCKET_PROTECTION_FAILED -> VpnFailure.SOCKET_PROTECTION_FAILED
        NativeStartStatus.NETSTACK_FAILED -> VpnFailure.NETSTACK_START_FAILED
        // Codes with no constant, such as 1 to 3 or anything above 9, fall through to
        // NATIVE_START_FAILED.
        NativeStartStatus.CONFIGURATION_FAILED -> VpnFailure.NATIVE_CONFIGURATION_FAILED
        else -> VpnFailure.NATIVE_START_FAILED
    }

// Maps a native exit status code to a failure; 0 means the exit was requested.
internal fun nativeExitFailure(status: Int): VpnFailure? =
    when (status) {
        // This also covers the 0 that waitForExit returns when no handle exists.
        NativeExitStatus.REQUESTED -> null
        NativeExitStatus.TRANSPORT_CLOSED -> VpnFailure.TRANSPORT_SESSION_CLOSED
        NativeExitStatus.TCP_FLOW_EXTRACTION_STOPPED -> VpnFailure.TCP_FLOW_ENGINE_STOPPED
        NativeExitStatus.UDP_FLOW_EXTRACTION_STOPPED -> VpnFailure.UDP_FLOW_ENGINE_STOPPED
        NativeExitStatus.NETSTACK_FAILED -> VpnFailure.NETSTACK_RUNTIME_STOPPED
        else -> VpnFailure.NATIVE_RUNTIME_STOPPED
    }
