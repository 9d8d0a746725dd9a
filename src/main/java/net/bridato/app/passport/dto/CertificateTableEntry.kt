/*
 * Holds one certificate's validity dates, signature algorithm, serial number, fingerprints and key
 * bit length as a mutable table row.
 */
package net.bridato.app.passport.dto

data class CertificateTableEntry(
    var name: String,
    var notAfter: String,
    var notBefore: String,
    var sigAlgName: String,
    var serialNumber: String,
    var fingerprintMD5: String,
    var fingerprintSHA1: String,
    var bitLength: Int
)
