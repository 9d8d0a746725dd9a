// Stand-in for the IAIK DSA public key: parses an X.509-encoded key through the JDK's KeyFactory.
package iaik.security.dsa

import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.interfaces.DSAParams
import java.security.spec.X509EncodedKeySpec

class DSAPublicKey(encoded: ByteArray) {
	private val key = try {
		KeyFactory.getInstance("DSA").generatePublic(X509EncodedKeySpec(encoded)) as java.security.interfaces.DSAPublicKey
	} catch (ex: Exception) {
		throw InvalidKeyException("Not a DSA public key: " + ex.message)
	}
	val params: DSAParams get() = key.params
	val y: BigInteger get() = key.y
}
