/*
 * One public key table row holding its name, algorithm, two fingerprints and bit length.
 */
package net.bridato.app.passport.dto

data class PublicKeyTableEntry(
    var name: String,
    var algorithm: String,
    var fingerprintMD5: String,
    var fingerprintSHA1: String,
    var bitLength: Int
)
