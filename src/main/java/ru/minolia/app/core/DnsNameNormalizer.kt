/*
 * Checks a DNS name and converts it to lowercase ASCII through IDN with STD3 rules, returning null
 * when any check fails.
 */
package ru.minolia.app.core

import java.net.IDN

object DnsNameNormalizer {
    fun normalize(input: String): String? {
        val value = input.trim().removeSuffix(".")
        if (value.isEmpty() || value.any(Char::isWhitespace) || value.any { it.code == 0 || Character.isISOControl(it) }) return null
        val ascii = runCatching { IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES) }.getOrNull()?.lowercase() ?: return null
        // Limits apply to the converted form, because encoding non-ASCII labels makes them longer.
        if (ascii.isEmpty() || ascii.length > MAX_DNS_NAME_LENGTH || ascii.split('.').any { it.isEmpty() || it.length > MAX_DNS_LABEL_LENGTH }) return null
        return ascii
    }
}
