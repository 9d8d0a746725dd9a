// Stand-in for the Passport client API's certificate (the API can't be had here): an
// X509Certificate that hands every call to the parsed certificate, with the entry's name, state
// and entity.
package com.axway.xpp

import java.math.BigInteger
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date

class XPPCertificate(private val cert: X509Certificate) : X509Certificate() {
	var name: String = ""
	var state: Int = 1
	var entityName: String = ""

	override fun checkValidity() = cert.checkValidity()
	override fun checkValidity(date: Date) = cert.checkValidity(date)
	override fun getVersion(): Int = cert.version
	override fun getSerialNumber(): BigInteger = cert.serialNumber
	override fun getIssuerDN(): java.security.Principal = cert.issuerDN
	override fun getSubjectDN(): java.security.Principal = cert.subjectDN
	override fun getNotBefore(): Date = cert.notBefore
	override fun getNotAfter(): Date = cert.notAfter
	override fun getTBSCertificate(): ByteArray = cert.tbsCertificate
	override fun getSignature(): ByteArray = cert.signature
	override fun getSigAlgName(): String = cert.sigAlgName
	override fun getSigAlgOID(): String = cert.sigAlgOID
	override fun getSigAlgParams(): ByteArray? = cert.sigAlgParams
	override fun getIssuerUniqueID(): BooleanArray? = cert.issuerUniqueID
	override fun getSubjectUniqueID(): BooleanArray? = cert.subjectUniqueID
	override fun getKeyUsage(): BooleanArray? = cert.keyUsage
	override fun getBasicConstraints(): Int = cert.basicConstraints
	override fun getEncoded(): ByteArray = cert.encoded
	override fun verify(key: PublicKey) = cert.verify(key)
	override fun verify(key: PublicKey, sigProvider: String) = cert.verify(key, sigProvider)
	override fun toString(): String = cert.toString()
	override fun getPublicKey(): PublicKey = cert.publicKey
	override fun hasUnsupportedCriticalExtension(): Boolean = cert.hasUnsupportedCriticalExtension()
	override fun getCriticalExtensionOIDs(): MutableSet<String>? = cert.criticalExtensionOIDs
	override fun getNonCriticalExtensionOIDs(): MutableSet<String>? = cert.nonCriticalExtensionOIDs
	override fun getExtensionValue(oid: String): ByteArray? = cert.getExtensionValue(oid)
}
