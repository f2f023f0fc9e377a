// Stands in for the owner's LIM server as the app reaches it over HTTPS: the owner API that the
// phone's owner console speaks with an admin key (overview, device keys, TV approval, shared rules)
// and the TV link API that a TV build pairs through. The real server runs on the owner's machine
// and can't be had here. Its state (devices, rules, pending TV codes) lives in memory, and every
// answer is computed from what was sent to it.
package ru.minolia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class LimServerStandIn(
    /** The name the app reaches it by: the admin key's url, the TV link origin. */
    private val host: String = "lim.minolia.test",
    private val port: Int = 443,
    private val keyStore: File = File("target/stubs/stub-tls.p12"),
    /** The VPN server the issued connection codes name: a host name that resolves here (stubs/hosts). */
    private val vpnHost: String = "vpn.minolia.test",
) : AutoCloseable {
    private val random = SecureRandom()
    private val adminId = "adm_" + token(12)
    private val adminSecret = token(32)

    /** LIMADM1.… for https://[host], as LIM Control hands it to the owner. */
    val adminKey: String = "LIMADM1." + base64Url(
        JSONObject().put("v", 1).put("url", "https://$host").put("id", adminId).put("secret", adminSecret).toString().toByteArray(),
    )

    private class Device(val id: String, val name: String, val lan: Boolean, var reconnects: Int = 0)
    private class TvSession(val deviceCode: String, val userCode: String, val name: String, val expiresAtMs: Long) {
        var denied = false
        var approvedName: String? = null
        var devicePackage: String? = null
    }

    private val devices = LinkedHashMap<String, Device>()
    private val tvSessions = mutableListOf<TvSession>()
    private var revision = 1L
    private var direct = listOf<String>()
    private var adBlock = false
    private var sources = listOf<String>()
    private var blocked = listOf<String>()
    private var allowed = listOf<String>()
    private var disabledTransports = listOf<String>()
    private val fetchedAt = HashMap<String, Long>()
    private var refreshDoneAtMs = 0L

    /** The server's home network is where it runs: this machine's loopback network. */
    private val lanNetwork = InetAddress.getLoopbackAddress().hostAddress + "/8"
    private lateinit var server: HttpsServer

    fun start(): LimServerStandIn {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), port), 16)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/v1/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    /** What the server's web page does when the owner declines a TV code there. */
    @Synchronized
    fun deny(userCode: String) {
        tvSessions.filter { it.userCode == userCode }.forEach { it.denied = true }
    }

    /** How often the owner asked a device to reconnect; what its session would have seen. */
    @Synchronized
    fun reconnects(deviceId: String): Int = devices[deviceId]?.reconnects ?: 0

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = try {
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            synchronized(this) { route(exchange, json) }
        } catch (_: org.json.JSONException) {
            400 to JSONObject().put("error", "bad_request").put("message", "Тело запроса — не JSON-объект.")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, json: JSONObject): Pair<Int, JSONObject> {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        if (route == "POST /api/v1/tv/start") return 200 to startTv(json.getString("name"))
        if (route == "POST /api/v1/tv/poll") return 200 to pollTv(json.getString("device_code"))
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $adminId.$adminSecret") {
            return 401 to JSONObject().put("error", "unauthorized")
        }
        return when (route) {
            "GET /api/v1/owner/overview" -> 200 to overview()
            "POST /api/v1/owner/devices" -> issue(json.getString("name"), json.getBoolean("lan"))
            "POST /api/v1/owner/devices/revoke" -> withDevice(json.getString("id")) { devices.remove(it.id) }
            "POST /api/v1/owner/devices/reconnect" -> withDevice(json.getString("id")) { it.reconnects++ }
            "POST /api/v1/owner/tv/approve" -> approveTv(json.getString("code"), json.optString("name").trim())
            "GET /api/v1/owner/rules" -> 200 to rules()
            "POST /api/v1/owner/rules" -> saveRules(json)
            "POST /api/v1/owner/rules/refresh" -> {
                refreshDoneAtMs = System.currentTimeMillis() + REFRESH_MS
                200 to JSONObject()
            }
            else -> 404 to JSONObject().put("error", "not_found")
        }
    }

    private fun overview(): JSONObject = JSONObject()
        .put("server", JSONObject().put("address", host).put("limd_responds", true).put("telemetry", JSONObject.NULL).put("lan_network", lanNetwork))
        .put(
            "devices",
            JSONArray(
                devices.values.map {
                    // Nothing connects to this stand-in's VPN side, so every device is offline.
                    JSONObject().put("id", it.id).put("name", it.name).put("lan", it.lan).put("online", false)
                        .put("transports", JSONArray()).put("uplink_bytes", 0).put("downlink_bytes", 0)
                },
            ),
        )

    private fun error(code: String, message: String) = 400 to JSONObject().put("error", code).put("message", message)

    private fun nameError(name: String): Pair<Int, JSONObject>? =
        if (name.isEmpty() || name.length > 64 || name.any { it.isISOControl() || it in "<>" }) {
            error("invalid_name", "Название: от 1 до 64 символов, без управляющих символов и < >.")
        } else {
            null
        }

    private fun issue(name: String, lan: Boolean): Pair<Int, JSONObject> {
        val trimmed = name.trim()
        nameError(trimmed)?.let { return it }
        if (devices.size >= MAX_DEVICES) return error("too_many_devices", "На сервере уже $MAX_DEVICES устройств.")
        return 200 to JSONObject().put("name", trimmed).put("package", newDevice(trimmed, lan))
    }

    /** A MINOLIA1 connection code for a new device, in the form ConnectionCodeParser reads. */
    private fun newDevice(name: String, lan: Boolean): String {
        val id = "dev_" + token(12)
        devices[id] = Device(id, name, lan)
        val profile = JSONObject()
            .put("version", 1)
            .put("server_address", vpnHost)
            .put("tls_server_name", vpnHost)
            .put("token_id", id)
            .put("token_secret", base64Url(ByteArray(32).also(random::nextBytes)))
            .put("allow_private_egress", lan)
        return "MINOLIA1." + base64Url(profile.toString().toByteArray())
    }

    private fun withDevice(id: String, action: (Device) -> Unit): Pair<Int, JSONObject> {
        val device = devices[id] ?: return error("device_not_found", "Устройства $id нет.")
        action(device)
        return 200 to JSONObject()
    }

    private fun approveTv(code: String, name: String): Pair<Int, JSONObject> {
        val now = System.currentTimeMillis()
        val session = tvSessions.firstOrNull { it.userCode == code && !it.denied && it.approvedName == null && it.expiresAtMs > now }
            ?: return error("tv_code_not_found", "Кода $code нет или он истёк.")
        val deviceName = name.ifEmpty { session.name }
        nameError(deviceName)?.let { return it }
        session.approvedName = deviceName
        session.devicePackage = newDevice(deviceName, false)
        return 200 to JSONObject().put("name", deviceName)
    }

    private fun startTv(name: String): JSONObject {
        tvSessions.removeAll { it.expiresAtMs <= System.currentTimeMillis() }
        var userCode: String
        do {
            userCode = (1..8).map { random.nextInt(10) }.joinToString("")
        } while (tvSessions.any { it.userCode == userCode })
        val session = TvSession(token(48), userCode, name.trim().take(64), System.currentTimeMillis() + TV_CODE_SECONDS * 1000)
        tvSessions += session
        return JSONObject()
            .put("device_code", session.deviceCode)
            .put("user_code", userCode)
            .put("verification_uri", "https://$host/tv")
            .put("verification_uri_complete", "https://$host/tv?code=$userCode")
            .put("expires_in", TV_CODE_SECONDS)
            .put("interval", TV_POLL_SECONDS)
    }

    private fun pollTv(deviceCode: String): JSONObject {
        val session = tvSessions.firstOrNull { it.deviceCode == deviceCode }
        val status = when {
            session == null || session.expiresAtMs <= System.currentTimeMillis() -> "expired"
            session.denied -> "denied"
            session.devicePackage != null -> "approved"
            else -> "pending"
        }
        val reply = JSONObject().put("status", status)
        // The package is handed over once; the session ends with it.
        if (status == "approved" && session != null) {
            tvSessions.remove(session)
            reply.put("package", session.devicePackage).put("name", session.approvedName)
        }
        return reply
    }

    private fun rules(): JSONObject {
        val refreshing = System.currentTimeMillis() < refreshDoneAtMs
        if (!refreshing && refreshDoneAtMs != 0L) {
            // This machine has no way out, so the lists are marked fetched with nothing in them.
            sources.forEach { fetchedAt[it] = refreshDoneAtMs / 1000 }
            refreshDoneAtMs = 0L
        }
        val stats = JSONObject()
        sources.forEach { url ->
            stats.put(
                url,
                JSONObject().put("domains", 0).put("fetched_at", fetchedAt[url] ?: 0)
                    .put("error", if (fetchedAt[url] != null) "нет доступа в интернет" else JSONObject.NULL),
            )
        }
        return JSONObject()
            .put("revision", revision)
            .put("direct", JSONArray(direct))
            .put("ad_block", adBlock)
            .put("sources", JSONArray(sources))
            .put("stats", stats)
            .put("blocked", JSONArray(blocked))
            .put("allowed", JSONArray(allowed))
            .put("blocked_total", (blocked.toSet() - allowed.toSet()).size)
            .put("refreshing", refreshing)
            .put("disabled_transports", JSONArray(disabledTransports))
    }

    private fun saveRules(json: JSONObject): Pair<Int, JSONObject> {
        fun list(key: String) = json.getJSONArray(key).let { array -> List(array.length()) { array.getString(it).trim() } }
        val next = listOf("direct", "sources", "blocked", "allowed", "disabled_transports").associateWith(::list)
        val entry = Regex("^[A-Za-z0-9.:/*_-]{1,300}$")
        val bad = next.getValue("direct") + next.getValue("blocked") + next.getValue("allowed")
        if (bad.any { !entry.matches(it) } ||
            next.getValue("sources").any { !it.startsWith("https://") || it.length > 512 } ||
            // TLS is the channel of last resort and can't be switched off.
            next.getValue("disabled_transports").any { it !in setOf("reality", "quic") }
        ) {
            return error("invalid_rules", "Правила не приняты: проверьте записи.")
        }
        direct = next.getValue("direct").distinct()
        adBlock = json.getBoolean("ad_block")
        sources = next.getValue("sources").distinct()
        blocked = next.getValue("blocked").distinct()
        allowed = next.getValue("allowed").distinct()
        disabledTransports = next.getValue("disabled_transports").distinct()
        revision++
        return 200 to rules()
    }

    private fun token(length: Int): String = base64Url(ByteArray(length).also(random::nextBytes)).take(length)

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private const val MAX_DEVICES = 50
        private const val TV_CODE_SECONDS = 600
        private const val TV_POLL_SECONDS = 2
        /** Short, yet long enough that the rules card sees refreshing and polls while it lasts. */
        private const val REFRESH_MS = 2_000L

        /** One server per test JVM; the port binds once. */
        val shared: LimServerStandIn by lazy { LimServerStandIn().start() }
    }
}
