/*
 * Holds one certificate's database fields plus values parsed from its DER blob, and prints them as
 * a key/value text table. Only id is in the primary constructor, so the generated equals, hashCode
 * and toString look at id alone.
 */
package net.bridato.app.passport.dto

import java.io.OutputStream
import java.security.cert.X509Certificate
import java.util.Date

import net.bridato.util.KeyValueTableItem
import net.bridato.util.TextTable

data class Certificate(val id: Long) {
	var name: String? = null
	var state: String? = null
	var subject: String? = null
	var issuer: String? = null
	var validFrom: Date? = null
	var validUntil: Date? = null
	var sigAlg: String? = null
	var entityId: Long = 0
	var entityName: String? = null
	var serial: String? = null
	var fingerprintMD5: String? = null
	var fingerprintSHA1: String? = null
	var message: String? = null
	/**
	 * Public key size in bits; it stays 0 when not computed.
	 */
	var length: Int = 0
	var xc: X509Certificate? = null
	fun writeTextTable(os: OutputStream) {
		val t = TextTable()
		t.addColumnConfigurationFixedWidth("key", "Certificate", 30)
		// The name becomes the value column's heading; name!! throws NullPointerException when
		// name is null.
		t.addColumnConfigurationFixedWidth("value", name!!, 150)
		val data = ArrayList<KeyValueTableItem>()
		// Rows are added in this fixed order, starting with the id and ending with the DNs.
		data.add(KeyValueTableItem("ID", id))
		data.add(KeyValueTableItem("Name", name))
		data.add(KeyValueTableItem("Length", length))
		data.add(KeyValueTableItem("State", state))
		data.add(KeyValueTableItem("Entity", entityName))
		data.add(KeyValueTableItem("Valid from", validFrom))
		data.add(KeyValueTableItem("Valid until", validUntil))
		data.add(KeyValueTableItem("Signature alg", sigAlg))
		data.add(KeyValueTableItem("Serial", serial))
		data.add(KeyValueTableItem("MD5 fingerprint", fingerprintMD5))
		data.add(KeyValueTableItem("SHA-1 fingerprint", fingerprintSHA1))
		data.add(KeyValueTableItem("Subject DN", subject))
		data.add(KeyValueTableItem("Issuer DN", issuer))
		t.tableData = data
		t.printTable(os)
	}
}
