/*
 * Prints an entity's certificates and public keys to standard output as two text tables. Each list
 * is narrowed to items of the expected type, and optionally to those whose state is 1, then turned
 * into row objects. A TextTable is then given its column settings, handed the rows and printed.
 * Fingerprints and bit lengths come from the extension properties defined for certificates and
 * public keys.
 */
package net.bridato.app.passport.dto

import com.axway.xpp.XPPCertificate
import com.axway.xpp.XPPEntity
import com.axway.xpp.XPPPublicKey

import net.bridato.util.TextTable

fun XPPEntity.printAsTable(activeOnly: Boolean = false) {
    println("Displaying entity ${name}:")
    println("Certificates: ")
    val certificatesData: MutableList<CertificateTableEntry> = mutableListOf()
    // filterIsInstance drops entries of any other type. With activeOnly false every certificate is
    // listed; with true, only those whose state equals 1 are listed.
    certificates.filterIsInstance(XPPCertificate::class.java).forEach { c ->
        if (!activeOnly || c.state == 1) certificatesData.add(CertificateTableEntry(
            c.name, c.notAfter.toString(), c.notBefore.toString(), c.sigAlgName,
            c.serialNumber.toString(), c.fingerprintMD5, c.fingerprintSHA1, c.bitLength)
        )
    }
    val certificateTable = TextTable()
    certificateTable.addColumnConfiguration("notBefore", "Not before", 50)
    certificateTable.addColumnConfiguration("notAfter", "Not after", 50)
    certificateTable.addColumnConfiguration("name", "Name", 50)
    certificateTable.addColumnConfiguration("sigAlgName", "SigAlgName", 50)
    certificateTable.addColumnConfiguration("serialNumber", "SerialNumber", 50)
    certificateTable.addColumnConfiguration("fingerprintMD5", "MD5", 50)
    certificateTable.addColumnConfiguration("fingerprintSHA1", "SHA1", 50)
    certificateTable.addColumnConfiguration("bitLength", "Bits", 10)
    certificateTable.setTableData(certificatesData)
    certificateTable.printTable(System.out)
    println("Public keys: ")
    val publicKeysData: MutableList<PublicKeyTableEntry> = mutableListOf()
    // This uses the same filtering as for certificates, but these fingerprints are computed over
    // the SSH-encoded key rather than over a certificate.
    publicKeys.filterIsInstance(XPPPublicKey::class.java).forEach { k ->
        if (!activeOnly || k.state == 1) publicKeysData.add(PublicKeyTableEntry(k.name, k.algorithm, k.fingerprintMD5, k.fingerprintSHA1, k.bitLength))
    }
    val publicKeysTable = TextTable()
    publicKeysTable.addColumnConfiguration("name", "Name", 50)
    publicKeysTable.addColumnConfiguration("algorithm", "Algorithm", 50, 2)
    publicKeysTable.addColumnConfiguration("bitLength", "Bits", 10)
    publicKeysTable.addColumnConfiguration("fingerprintMD5", "MD5", 50)
    publicKeysTable.addColumnConfiguration("fingerprintSHA1", "SHA1", 50)
    publicKeysTable.setTableData(publicKeysData)
    publicKeysTable.printTable(System.out)
}
