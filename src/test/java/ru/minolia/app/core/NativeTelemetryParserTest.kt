/*
 * Checks that the telemetry parser turns a JSON event, given as bytes, into a typed snapshot, and
 * that it refuses an unknown key at the top level and inside a nested path object. Each test gets
 * its own copy of one complete event from event() and passes it through parse. The event holds a
 * connected session with one physical path and one logical session.
 */
package ru.minolia.app.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeTelemetryParserTest {
    /**
     * Builds a new tree on every call, so the nested test's mutation cannot leak into another
     * test. Every key is set, with last_error present as JSON null rather than absent, so a
     * rejection can come only from the key a test adds.
     */
    private fun event(): JSONObject {
        val traffic = JSONObject()
            .put("uplink_bytes", 1200).put("downlink_bytes", 3400)
            .put("uplink_packets", 12).put("downlink_packets", 34)
        val path = JSONObject()
            .put("path_id", "p0").put("transport", "tls_tcp").put("role", "primary").put("state", "active")
            .put("age_ms", 5000).put("rtt_ms", 42).put("traffic", traffic).put("last_error", JSONObject.NULL)
        val logical = JSONObject()
            .put("logical_session_id", "l0").put("state", "active")
            .put("active_tcp_streams", 2).put("total_tcp_streams", 7)
            .put("active_udp_associations", 1).put("total_udp_associations", 3).put("dns_requests", 9)
        val session = JSONObject()
            .put("session_id", "s1").put("connected_at_unix_ms", 1_700_000_000_000L).put("reconnect_count", 0)
            .put("physical_paths", JSONArray().put(path))
            .put("logical_sessions", JSONArray().put(logical))
        return JSONObject()
            .put("schema_version", 1).put("sampled_at_unix_ms", 1_700_000_005_000L)
            .put("state", "connected").put("session", session)
    }

    /**
     * parse takes a ByteArray, so the tree is turned into JSON text and then into UTF-8 bytes,
     * which is String.toByteArray's default.
     */
    private fun parse(json: JSONObject) = NativeTelemetryParser.parse(json.toString().toByteArray())

    @Test
    fun validEventBecomesSnapshot() {
        val snapshot = parse(event())
        assertEquals(NativeTelemetryConnectionState.CONNECTED, snapshot.state)
        // single() also asserts there is exactly one path, matching the one placed in
        // physical_paths.
        val path = snapshot.session!!.physicalPaths.single()
        assertEquals(TelemetryPathTransport.TLS_TCP, path.transport)
        // rtt_ms 42 comes back as a Long, so the expected value must be 42L; an Int 42 would not
        // equal it in assertEquals(Object, Object).
        assertEquals(42L, path.rttMillis)
        assertEquals(3400L, path.traffic.downlinkBytes)
        assertEquals(9L, snapshot.session!!.logicalSessions.single().dnsRequests)
    }

    @Test
    fun extraKeyAnywhereIsRejected() {
        assertThrows(IllegalArgumentException::class.java) { parse(event().put("extra", 1)) }
        val nested = event()
        // getJSONObject returns the live nested object, so this put changes the event held by
        // nested, one level inside physical_paths[0].
        nested.getJSONObject("session").getJSONArray("physical_paths").getJSONObject(0).put("extra", 1)
        assertThrows(IllegalArgumentException::class.java) { parse(nested) }
    }
}
