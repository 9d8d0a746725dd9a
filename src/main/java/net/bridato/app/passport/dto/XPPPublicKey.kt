/*
 * Derives SSH-style fingerprints and key sizes for public keys. The encoded key is parsed first as
 * RSA and, if that throws InvalidKeyException, as DSA. The chosen fields are written as
 * length-prefixed blocks into one byte array, which the SHA-1 and MD5 fingerprints then hash. A
 * key that parses as neither yields an empty array and a bit length of 0.
 */
package net.bridato.app.passport.dto

import com.axway.xpp.XPPPublicKey

import iaik.security.dsa.DSAPublicKey
import iaik.security.rsa.RSAPublicKey

import java.io.ByteArrayOutputStream
import java.security.InvalidKeyException
import java.security.MessageDigest

import net.bridato.app.passport.toHex

import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex

val XPPPublicKey.fingerprintSHA1: String
    get() {
        val md = MessageDigest.getInstance("SHA1")
        val digest = md.digest(this.sshPublicKey)
        return Base64.encode(digest).toString(Charsets.UTF_8).removeSuffix("=")
    }

val XPPPublicKey.fingerprintMD5: String
    get() {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(this.sshPublicKey)
        return digest.toHex(true)
    }

val XPPPublicKey.sshPublicKey: ByteArray
    get() {
        try {
            val stream = ByteArrayOutputStream()
            val rsa = RSAPublicKey(this.encoded)
            stream.write(lengthPrefixed("ssh-rsa".toByteArray()));
            // BigInteger.toByteArray gives the minimal two's-complement form, so a value whose top
            // bit is set gains a leading zero byte, as SSH integer fields expect.
            stream.write(lengthPrefixed(rsa.publicExponent.toByteArray()));
            stream.write(lengthPrefixed(rsa.modulus.toByteArray()));
            return stream.toByteArray()
        } catch (ex: InvalidKeyException) {
            try {
                val stream = ByteArrayOutputStream()
                val dsa = DSAPublicKey(this.encoded)
                stream.write(lengthPrefixed("ssh-dss".toByteArray()));
                stream.write(lengthPrefixed(dsa.params.p.toByteArray()))
                stream.write(lengthPrefixed(dsa.params.q.toByteArray()))
                stream.write(lengthPrefixed(dsa.params.g.toByteArray()))
                stream.write(lengthPrefixed(dsa.y.toByteArray()));
                return stream.toByteArray()
            } catch (ex: InvalidKeyException) {
                // Neither parser accepted the key, so both fingerprints are taken over this empty
                // array.
                return "".toByteArray()
            }
        }
    }

val XPPPublicKey.bitLength: Int
    get() {
        try {
            val rsa = RSAPublicKey(this.encoded)
            return rsa.modulus.bitLength()
        } catch (ex: InvalidKeyException) {
            try {
                val dsa = DSAPublicKey(this.encoded)
                // For DSA the size reported is that of the prime p.
                return dsa.params.p.bitLength()
            } catch (ex: InvalidKeyException) {
                return 0
            }
        }
    }

// Prefixes the input with its length as a 4-byte big-endian value (SSH wire format).
private fun lengthPrefixed(input: ByteArray): ByteArray {
    val output = ByteArray(4 + input.size)
    val lengthDigits = ByteArray(input.size.toString(16).toByteArray().size)
    val paddedHex = byteArrayOf(
        '0'.toByte(),'0'.toByte(),'0'.toByte(),'0'.toByte(),'0'.toByte(),'0'.toByte(),'0'.toByte(),'0'.toByte())
    System.arraycopy(input.size.toString(16).toByteArray(), 0, lengthDigits, 0, lengthDigits.size)
    for (i in 0..lengthDigits.size-1) {
        // Hex digits are right-aligned into the eight '0' characters: a size of 300 gives "12c",
        // then "0000012c", which Hex.decode turns into bytes 00 00 01 2c. A non-negative Int has
        // at most eight hex digits, so the index 7-i stays in range.
        paddedHex[7-i] = lengthDigits[lengthDigits.size-1-i]
    }
    val lengthBytes = Hex.decode(paddedHex)
    System.arraycopy(lengthBytes, 0, output, 0, lengthBytes.size)
    System.arraycopy(input, 0, output, lengthBytes.size, input.size)
    return output
}
