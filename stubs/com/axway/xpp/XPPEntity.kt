// Stand-in for a Passport entity (the server and its API can't be had here): a folder holding its
// certificates as <name>.cer (DER) and its public keys as <name>.pub (X.509 encoding). The state
// and trust of the entity and the state of each entry are kept in entity.properties; an entry with
// no recorded state counts as state 1 (AVAILABLE).
package com.axway.xpp

import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Properties

class XPPEntity internal constructor(internal val dir: File) {

	private val stateFile = File(dir, "entity.properties")
	private val props = Properties().also { p -> if (stateFile.isFile) stateFile.reader().use { p.load(it) } }

	val name: String
		get() = dir.name

	var state: Int
		get() = props.getProperty("state", "1").toInt()
		set(value) {
			props.setProperty("state", value.toString())
		}

	fun setTrust(trust: Boolean) {
		props.setProperty("trust", trust.toString())
	}

	internal fun save() {
		dir.mkdirs()
		stateFile.writer().use { props.store(it, "Passport entity $name") }
	}

	val certificates: List<XPPCertificate>
		get() = entryNames(".cer").mapNotNull { getCertificate(it) }

	val publicKeys: List<XPPPublicKey>
		get() = entryNames(".pub").map { n ->
			XPPPublicKey(File(dir, "$n.pub").readBytes()).also { it.name = n; it.state = entryState("$n.pub") }
		}

	fun getCertificate(name: String): XPPCertificate? {
		val file = File(dir, "$name.cer")
		if (!file.isFile) return null
		val x509 = file.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
		return XPPCertificate(x509).also { it.name = name; it.entityName = this.name; it.state = entryState("$name.cer") }
	}

	fun importCertificate(certificate: XPPCertificate) {
		File(dir, certificate.name + ".cer").writeBytes(certificate.encoded)
		certificate.entityName = name
		certificate.state = 0
		updateCertificate(certificate)
	}

	fun updateCertificate(certificate: XPPCertificate) = saveEntryState(certificate.name + ".cer", certificate.state)

	fun removeCertificate(name: String) = removeEntry("$name.cer")

	fun updatePublicKey(publicKey: XPPPublicKey) = saveEntryState(publicKey.name + ".pub", publicKey.state)

	fun removePublicKey(name: String) = removeEntry("$name.pub")

	private fun entryNames(suffix: String) =
		(dir.list() ?: arrayOf()).filter { it.endsWith(suffix) }.map { it.removeSuffix(suffix) }.sorted()

	private fun entryState(fileName: String) = props.getProperty(fileName, "1").toInt()

	private fun saveEntryState(fileName: String, state: Int) {
		props.setProperty(fileName, state.toString())
		save()
	}

	private fun removeEntry(fileName: String) {
		File(dir, fileName).delete()
		props.remove(fileName)
		save()
	}
}
