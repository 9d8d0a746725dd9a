/*
 * Formats bytes as uppercase hex, two digits per byte, optionally colon-separated: bytes 0x0A,
 * 0xFF give "0AFF" or "0A:FF".
 */
package net.bridato.app.passport

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

public fun ByteArray.toHex(colons: Boolean = false): String {
	val result = StringBuffer()
	for (element in this) {
		val octet = element.toInt()
		// The mask drops sign extension, so byte -1 gives digits 15 and 15.
		val first = (octet and 0xf0) ushr 4
		val second = octet and 0x0f
		result.append(HEX_CHARS[first])
		result.append(HEX_CHARS[second])
		if (colons) {
			result.append(":")
		}
	}
	// Drop the trailing separator
	if (colons && result.isNotEmpty()) {
		result.deleteCharAt(result.lastIndex)
	}
	return result.toString()
}
