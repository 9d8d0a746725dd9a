// Stand-in for the IAIK RSA public key: parses an X.509-encoded key through the JDK's KeyFactory.
package iaik.security.rsa

import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

class RSAPublicKey(encoded: ByteArray) {
	private val key = try {
		KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded)) as java.security.interfaces.RSAPublicKey
	} catch (ex: Exception) {
		throw InvalidKeyException("Not an RSA public key: " + ex.message)
	}
	val publicExponent: BigInteger get() = key.publicExponent
	val modulus: BigInteger get() = key.modulus
}
