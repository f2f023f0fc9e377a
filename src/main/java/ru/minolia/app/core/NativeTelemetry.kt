/*
 * Strict readers for native telemetry JSON. Each helper takes one field from an org.json object
 * and throws IllegalArgumentException when the value has the wrong type, range, size or shape. A
 * parser built on them therefore rejects a whole payload rather than filling defaults. The counter
 * readers share a range check, and the bounded and exact-field helpers limit how much and which
 * keys are accepted.
 */
package ru.minolia.app.core

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal const val MAX_NATIVE_TELEMETRY_BYTES: Int = 12_288
private const val UINT_MAX: Long = 4_294_967_295L
/**
 * This is 2^53 - 1, the largest integer a double holds exactly.
 */
internal const val MAX_SAFE_JSON_INTEGER: Long = 9_007_199_254_740_991L

/**
 * The text is uppercased with the root locale and must equal a constant name exactly, so
 * "connected" matches CONNECTED; any other text throws.
 */
private inline fun <reified T : Enum<T>> JSONObject.requireEnum(name: String): T {
    val value = requireString(name).uppercase(Locale.ROOT)
    return enumValues<T>().firstOrNull { it.name == value }
        ?: throw IllegalArgumentException("Native telemetry enum is invalid")
}

/**
 * A number or JSON null is refused rather than converted, and get throws JSONException for a
 * missing name.
 */
internal fun JSONObject.requireString(name: String): String =
    get(name) as? String ?: throw IllegalArgumentException("Native telemetry value is not text")

/**
 * Only boxed Int or Long values pass, so 3.0 or "3" is refused; a negative value fails the range
 * check.
 */
internal fun JSONObject.requireCounter(name: String, maximum: Long = Long.MAX_VALUE): Long {
    val value = get(name)
    require(value is Int || value is Long) { "Native telemetry counter is not an integer" }
    val number = value.toLong()
    require(number in 0..maximum) { "Native telemetry counter is out of range" }
    return number
}

internal fun JSONObject.requireSafeCounter(name: String): Long =
    requireCounter(name, MAX_SAFE_JSON_INTEGER)

internal fun JSONObject.optionalCounter(name: String): Long? =
    if (isNull(name)) null else requireSafeCounter(name)

/**
 * The size is checked before any element is read; getJSONObject throws on a non-object entry.
 */
internal fun <T> JSONArray.mapBounded(maximum: Int, transform: (JSONObject) -> T): List<T> {
    require(length() <= maximum) { "Native telemetry collection is too large" }
    return List(length()) { index -> transform(getJSONObject(index)) }
}

internal fun JSONObject.requireIdentifier(name: String): String {
    val value = requireString(name)
    require(value.isNotEmpty() && value.toByteArray(Charsets.UTF_8).size <= 64) {
        "Native telemetry identifier is invalid"
    }
    // Leading or trailing whitespace and any control character are refused.
    require(value.trim() == value && value.all { !it.isISOControl() }) {
        "Native telemetry identifier is unsafe"
    }
    return value
}

internal inline fun <T> JSONObject.parseNullableObject(name: String, transform: (JSONObject) -> T): T? =
    if (isNull(name)) null else transform(getJSONObject(name))

/**
 * The key set must equal expected exactly, so one missing or one extra key fails.
 */
internal fun JSONObject.requireExactFields(expected: Set<String>) {
    require(keys().asSequence().toSet() == expected) {
        "Native telemetry fields are invalid"
    }
}
