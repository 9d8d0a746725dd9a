/*
 * Tests the ppt commands that work on the Passport store. setUp creates the store folder with one
 * user admin/secret, and the store checks that user against typed or saved credentials. import
 * writes a PEM file and runs -ic with login on stdin. Some tests drop .pub files into an entity
 * folder directly, and the following commands read them back as public keys. -cpp reads its
 * confirmation from stdin, and each test starts from Work.reset.
 */
package net.bridato.app.passport

import com.axway.xpp.XPPPublicKey
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.RSAPublicKey
import net.bridato.app.passport.Work.certificate
import net.bridato.app.passport.Work.dea
import net.bridato.app.passport.Work.pem
import net.bridato.app.passport.Work.ppt
import net.bridato.app.passport.dto.bitLength
import net.bridato.app.passport.dto.sshPublicKey
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PassportCommandsTest {

	/**
	 * One user line and one password line, matching users.properties.
	 */
	private val login = "admin\nsecret\n"
	/**
	 * The tests rely on the default stream opening the store for localhost and port 7777.
	 */
	private val store = File("passport/localhost_7777")

	@BeforeEach
	fun setUp() {
		Work.reset()
		store.mkdirs()
		File(store, "users.properties").writeText("admin=secret\n")
	}

	private fun import(entity: String, name: String, der: ByteArray, available: Boolean): String {
		File("$name.pem").writeText(pem(der))
		// Without -a the entry keeps the state importCertificate gives it, so it doesn't count as
		// AVAILABLE. An empty array adds no argument.
		return ppt("-ic", "-cname", name, "-ename", entity, "-cfile", "$name.pem", *(if (available) arrayOf("-a") else arrayOf()), input = login)
	}

	/**
	 * Only the public key is used. Its encoded form is the X.509 encoding that entity .pub files
	 * hold.
	 */
	private fun key(algorithm: String, bits: Int) = KeyPairGenerator.getInstance(algorithm).apply { initialize(bits) }.generateKeyPair().public

	@Test
	fun `-t logs in with typed credentials, saves them per stream and reuses them`() {
		// The first pair fails and the second succeeds, after which the credentials are saved.
		val first = ppt("-t", input = "admin\nwrong\nadmin\nsecret\n")
		assertTrue(first.contains("Invalid user/password") && first.contains("credentials saved") && first.contains("Passport login test ok."), first)
		// No input is given, so this succeeds only by reusing the saved credentials.
		val second = ppt("-t")
		assertTrue(second.contains("Passport login test ok.") && !second.contains("Please log into"), second)
		// Saved credentials belong to the default stream, so stream 1 prompts again.
		assertTrue(ppt("-s", "1", "-t").contains("Please log into"))
	}

	@Test
	fun `stored credentials that fail are asked for again and replaced, and three failed rounds abort`() {
		// The keys carry the stream prefix "test". The stale password must fail, be asked for
		// again, and be overwritten.
		File(".ppt_cred").writeText("test.user=admin\ntest.pass=old\n")
		val out = ppt("-t", input = login)
		assertTrue(out.contains("Invalid user/password") && out.contains("Passport login test ok."), out)
		assertTrue(File(".ppt_cred").readText().contains("test.pass=secret"))
		File(".ppt_cred").delete()
		// Three wrong pairs in a row end the run before any login succeeds.
		val aborted = ppt("-t", input = "a\nb\na\nb\na\nb\n")
		assertTrue(aborted.contains("Aborting...") && !aborted.contains("login test ok"), aborted)
	}

	@Test
	fun `-ic creates the entity and imports the certificate, AVAILABLE only with -a`() {
		val created = import("ACME_ENTY", "ACME_SIGN", certificate("alpha", 365), true)
		assertTrue(created.contains("Creating XPPEntity: ACME_ENTY") && created.contains("Setting ACME_SIGN to AVAILABLE"), created)
		assertTrue(import("ACME_ENTY", "ACME_ENC", certificate("beta", 365), false).contains("XPPEntity found: ACME_ENTY"))
		val available = ppt("-de", "ACME_ENTY", "-a")
		assertTrue(available.contains("ACME_SIGN") && !available.contains("ACME_ENC"), available)
		assertTrue(ppt("-de", "ACME_ENTY").contains("ACME_ENC"))
		// A missing file is reported instead of creating anything.
		assertTrue(ppt("-ic", "-cname", "X", "-ename", "ACME_ENTY", "-cfile", "missing.pem").contains("Invalid certificate file"))
	}

	@Test
	fun `-de lists the certificates with dates, serial, fingerprints and key length, and the public keys`() {
		val der = certificate("alpha", 365)
		import("ACME_ENTY", "ACME_SIGN", der, true)
		// The key file has no recorded state, so the entity reads it as state 1.
		File(store, "ACME_ENTY/ACME_KEY.pub").writeBytes(key("RSA", 1024).encoded)
		val x = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
		val out = ppt("-de", "ACME_ENTY")
		// Serial is expected in decimal here, MD5 with colons, the certificate key at 2048 bits
		// and the added key as RSA 1024.
		listOf("ACME_SIGN", x.notAfter.toString(), x.serialNumber.toString(), MessageDigest.getInstance("MD5").digest(der).toHex(true),
				"2048", "ACME_KEY", "RSA", "1024").forEach { assertTrue(out.contains(it), it + "\n" + out) }
		assertTrue(ppt("-de", "NOBODY").contains("Not found: NOBODY"))
	}

	@Test
	fun `-rme removes an entity, with -casc its certificates and public keys first`() {
		val der = certificate("alpha", 365)
		import("PLAIN", "PLAIN_CERT", der, true)
		import("FULL", "FULL_CERT", der, true)
		File(store, "FULL/FULL_KEY.pub").writeBytes(key("RSA", 1024).encoded)
		val plain = ppt("-rme", "PLAIN")
		// Without -casc no per-entry "Delete:" lines appear, though the entity still holds a
		// certificate.
		assertTrue(plain.contains("Deleting entity PLAIN") && !plain.contains("Delete:"), plain)
		val full = ppt("-rme", "FULL", "-casc")
		// Certificates are deleted before public keys, in this exact order.
		assertTrue(full.contains("Deleting contained certificates:\nDelete: FULL_CERT\nDeleting contained public keys:\nDelete: FULL_KEY"), full)
		assertTrue(ppt("-de", "PLAIN").contains("Not found") && ppt("-de", "FULL").contains("Not found"))
		assertTrue(ppt("-rme", "PLAIN").contains("Unable to find entity: PLAIN"))
	}

	@Test
	fun `-loc lists expired certificates`() {
		import("ACME_ENTY", "OLD_CERT", certificate("old", 10, "-30d"), true)
		import("ACME_ENTY", "NEW_CERT", certificate("new", 365), true)
		// OLD_CERT started 30 days ago with 10 days of validity, so it expired 20 days ago.
		val out = ppt("-loc")
		assertTrue(out.contains("OLD_CERT") && out.contains("ACME_ENTY") && !out.contains("NEW_CERT"), out)
	}

	@Test
	fun `-cpp shows expired certificates, empty entities and key-only entities, and deletes only after YES`() {
		// GONE holds only an expired certificate, MIXED an expired and a valid one, and KEYS an
		// expired one plus a public key.
		val old = certificate("old", 10, "-30d")
		import("GONE", "GONE_OLD", old, true)
		import("MIXED", "MIXED_OLD", old, false)
		import("MIXED", "MIXED_NEW", certificate("new", 365), true)
		import("KEYS", "KEYS_OLD", old, true)
		File(store, "KEYS/KEYS_KEY.pub").writeBytes(key("RSA", 1024).encoded)
		// Any answer other than YES deletes nothing.
		val analysis = ppt("-cpp", input = "no\n")
		val certificates = analysis.substringAfter("Certificates to be deleted:").substringBefore("Entities to be deleted:")
		assertTrue(listOf("GONE_OLD", "MIXED_OLD", "KEYS_OLD").all { certificates.contains(it) } && !certificates.contains("MIXED_NEW"), analysis)
		val entities = analysis.substringAfter("Entities to be deleted:").substringBefore("Entities with public keys only")
		// Only GONE becomes empty. MIXED keeps its valid certificate and KEYS its public key.
		assertTrue(entities.contains("GONE") && !entities.contains("MIXED") && !entities.contains("KEYS"), analysis)
		assertTrue(analysis.substringAfter("Entities with public keys only, not deleting:").contains("KEYS"), analysis)
		assertTrue(analysis.contains("Maybe another day then") && ppt("-de", "GONE").contains("GONE_OLD"))
		// Only YES confirms the deletion.
		ppt("-cpp", input = "YES\n")
		assertTrue(ppt("-de", "GONE").contains("Not found: GONE"))
		val mixed = ppt("-de", "MIXED")
		assertTrue(mixed.contains("MIXED_NEW") && !mixed.contains("MIXED_OLD"), mixed)
		val keys = ppt("-de", "KEYS")
		assertTrue(keys.contains("KEYS_KEY") && !keys.contains("KEYS_OLD"), keys)
		// After the cleanup nothing is left, so no confirmation is read.
		assertTrue(ppt("-cpp").contains("Nothing to do"))
	}

	@Test
	fun `-exp writes each AVAILABLE certificate of the entities its DEAs name`() {
		val der = certificate("alpha", 365)
		import("ACME_ENTY", "ACME_SIGN", der, true)
		import("ACME_ENTY", "ACME_ENC", certificate("beta", 365), false)
		// The DEA's CertificateId names the entity whose certificates get exported.
		dea("test", "D1", "ACME_AS2", "AS2", "PartnerId" to "4711ABC", "CertificateId" to "ACME_ENTY")
		val out = ppt("-exp")
		// One lookup with an empty name is expected to be reported as not found without an error.
		assertTrue(out.contains("Not found: \n") && !out.contains("Error"), out)
		// Export files are named <entity>#<certificate>.cer.
		assertArrayEquals(der, File("ACME_ENTY#ACME_SIGN.cer").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it).encoded })
		// ACME_ENC was imported without -a, so it isn't AVAILABLE and isn't exported.
		assertFalse(File("ACME_ENTY#ACME_ENC.cer").exists())
	}

	@Test
	fun `public keys give the SSH blob and bit length of RSA and DSA keys, and nothing for others`() {
		// Builds the SSH wire format: each part is a 4-byte big-endian length followed by its
		// bytes. BigInteger.toByteArray keeps the sign byte, as SSH mpints do.
		fun blob(vararg parts: ByteArray) = ByteArrayOutputStream().also { o -> DataOutputStream(o).run { parts.forEach { writeInt(it.size); write(it) } } }.toByteArray()
		val rsa = key("RSA", 2048) as RSAPublicKey
		XPPPublicKey(rsa.encoded).let {
			// RSA parts go in the order type, exponent, modulus.
			assertArrayEquals(blob("ssh-rsa".toByteArray(), rsa.publicExponent.toByteArray(), rsa.modulus.toByteArray()), it.sshPublicKey)
			assertEquals(2048, it.bitLength)
		}
		val dsa = key("DSA", 1024) as DSAPublicKey
		XPPPublicKey(dsa.encoded).let {
			// DSA parts go in the order type, p, q, g, y.
			assertArrayEquals(blob("ssh-dss".toByteArray(), dsa.params.p.toByteArray(), dsa.params.q.toByteArray(), dsa.params.g.toByteArray(), dsa.y.toByteArray()), it.sshPublicKey)
			assertEquals(1024, it.bitLength)
		}
		// An EC key is expected to give an empty blob and a bit length of 0.
		XPPPublicKey(key("EC", 256).encoded).let {
			assertEquals(0, it.sshPublicKey.size)
			assertEquals(0, it.bitLength)
		}
	}
}
