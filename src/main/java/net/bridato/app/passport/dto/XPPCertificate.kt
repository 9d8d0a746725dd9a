/*
 * Adds display properties to XPPCertificate: two fingerprints hashed over the encoded certificate
 * bytes, and the RSA key size.
 */
package net.bridato.app.passport.dto

import com.axway.xpp.XPPCertificate

import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey

import net.bridato.app.passport.toHex

import org.bouncycastle.util.encoders.Base64

val XPPCertificate.fingerprintSHA1: String
    get() {
        val md = MessageDigest.getInstance("SHA1")
        val digest = md.digest(encoded)
        // A 20-byte SHA-1 digest encodes to 28 Base64 characters ending in one '=', which is
        // stripped, leaving 27.
        return Base64.encode(digest).toString(Charsets.UTF_8).removeSuffix("=")
    }

val XPPCertificate.fingerprintMD5: String
    get() {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(encoded)
        return digest.toHex(true)
    }

val XPPCertificate.bitLength: Int
    get() = try {
        (this.publicKey as RSAPublicKey).modulus.bitLength()

    } catch (ex: Exception) {
        // A key that is not an RSAPublicKey fails the cast and reports 0 bits.
        0
    }
