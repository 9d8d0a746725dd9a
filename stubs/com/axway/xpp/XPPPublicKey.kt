// Stand-in for the Passport client API's public key entry (the API can't be had here).
package com.axway.xpp

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

class XPPPublicKey(private val encodedKey: ByteArray) : PublicKey {
	var name: String = ""
	var state: Int = 1

	/**
	 * The first algorithm whose key factory accepts the encoding.
	 */
	override fun getAlgorithm(): String = listOf("RSA", "DSA", "EC").firstOrNull {
		runCatching { KeyFactory.getInstance(it).generatePublic(X509EncodedKeySpec(encodedKey)) }.isSuccess
	} ?: "unknown"

	override fun getFormat(): String = "X.509"

	override fun getEncoded(): ByteArray = encodedKey.clone()
}
