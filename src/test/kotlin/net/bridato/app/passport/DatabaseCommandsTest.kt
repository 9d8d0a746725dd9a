/*
 * Tests the database-backed commands of ppt. Each test seeds rows through Work.sql and Work.dea,
 * runs ppt in-process through Work.ppt, and checks the printed text or the files it writes.
 * Work.reset runs before every test, so rows and files from one test never reach the next. The
 * helpers contacts and storedCertificate build shared fixtures: companies with links and contact
 * persons, and stored certificates with their entity and state rows. Certificate bytes come from
 * Work.certificate, which keeps keytool's output per alias, days and start.
 */
package net.bridato.app.passport

import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import net.bridato.app.passport.Work.certificate
import net.bridato.app.passport.Work.dea
import net.bridato.app.passport.Work.ppt
import net.bridato.app.passport.Work.sql
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DatabaseCommandsTest {

	/**
	 * reset empties the working directory and copies conf and stubs/db into it again, so each test
	 * writes only to fresh copies of the databases.
	 */
	@BeforeEach
	fun setUp() = Work.reset()

	/**
	 * C1 carries AS2 identifier 4711ABC and names C2 as its SERVICE_PROVIDER. P1 and P3 are
	 * Technical Contacts and P2 is a Manager, which lets the tests tell direct contacts, provider
	 * contacts and other functions apart.
	 */
	private fun contacts() = sql("contacts",
			"insert into xib_company values ('C1', 'Initech'), ('C2', 'Provider Co')",
			"insert into xib_company_links values ('C1', 'COMMUNICATION_PROTOCOL', 'AS2', '4711ABC'), ('C1', 'SERVICE_PROVIDER', 'C2', null)",
			"insert into xib_contact_person values ('P1', 'C1', 'tech@initech.example', 'Technical Contact'), " +
					"('P2', 'C1', 'boss@initech.example', 'Manager'), ('P3', 'C2', 'ops@provider.example', 'Technical Contact')")

	/**
	 * The lookup rows use merge, so several calls in one test don't clash, but the certificate row
	 * is a plain insert and each call needs its own id. notAfter is spliced in as SQL text, so
	 * callers pass a timestamp literal or a dateadd expression. The DER bytes go in as an X'..'
	 * binary literal built with toHex. State 1 is AVAILABLE and 2 is IMPORTED.
	 */
	private fun storedCertificate(id: Int, alias: String, state: Int, notAfter: String, der: ByteArray) = sql("test",
			"merge into xpp_entitystate key(entitystateid) values (1, 'ACTIVE')",
			"merge into xpp_certstate key(certstateid) values (1, 'AVAILABLE'), (2, 'IMPORTED')",
			"merge into xpp_entity key(entityid) values (10, 'ACME_ENTY', 1, 1)",
			"insert into xpp_certificate values ($id, '$alias', timestamp '2001-02-03 00:00:00', $notAfter, 10, X'${der.toHex()}', $state)")

	private fun parse(der: ByteArray) = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate

	@Test
	fun `-sc lists the contacts matching protocol, identifier and function`() {
		contacts()
		// The protocol is given in lowercase against the stored AS2 and is still expected to
		// match.
		val out = ppt("-sc", "-p", "as2", "-i", "4711%")
		assertTrue(out.contains("tech@initech.example") && out.contains("Initech"), out)
		// P2 belongs to the matching company but is a Manager, so it must not be listed.
		assertFalse(out.contains("boss@initech.example"))
		assertTrue(ppt("-sc", "-cn", "Globex%").contains("Nothing found"))
	}

	@Test
	fun `-dd shows each DEA of the chosen stream with all its attribute rows merged into one table`() {
		dea("s2", "D1", "ACME_AS2", "AS2", "PartnerId" to "4711ABC", "NetAddress" to "https://edi.acme.example", "HomeDir" to null)
		// -s 2 points at the stream whose database dea filled under prefix s2, and acme% in
		// lowercase must still find ACME_AS2.
		val out = ppt("-s", "2", "-dd", "acme%")
		// One OID header shows that the three attribute rows form a single table, not one table
		// per row.
		assertEquals(1, Regex("OID").findAll(out).count(), out)
		// The HomeDir attribute was stored as SQL null and is expected to print as <null>.
		listOf("ACME_AS2", "AS2", "4711ABC", "https://edi.acme.example", "<null>").forEach { assertTrue(out.contains(it), it) }
		// Without -s the default stream's database holds no DEA, so the same search finds nothing.
		assertTrue(ppt("-dd", "ACME%").contains("Nothing found"))
	}

	@Test
	fun `-sd finds DEAs by criteria, -p -i and -d replacing the same -c keys`() {
		dea("test", "D1", "ACME_AS2", "AS2", "PartnerId" to "4711ABC", "NetAddress" to "edi-gw.acme.example")
		dea("test", "D2", "ACME_OFTP", "OFTP", "PartnerId" to "O0013", "NetAddress" to "edi-gw.acme.example")
		// A lowercase criterion key and a pattern with wildcards at both ends match NetAddress on
		// both DEAs.
		val both = ppt("-sd", "-c", "netaddress=%edi-gw%")
		assertTrue(both.contains("ACME_AS2") && both.contains("ACME_OFTP"), both)
		// -p overrides PROTO=OFTP, so only the AS2 DEA remains. -i and -d narrow it further and
		// still match it.
		val as2 = ppt("-sd", "-c", "PROTO=OFTP", "-p", "AS2", "-i", "4711%", "-d", "%AS2%")
		assertTrue(as2.contains("ACME_AS2") && !as2.contains("ACME_OFTP"), as2)
		// -i 4711% takes the place of PARTNERID=O0013, so the OFTP DEA drops out and ACME_AS2 is
		// found.
		val byIdent = ppt("-sd", "-c", "PARTNERID=O0013", "-i", "4711%")
		assertTrue(byIdent.contains("ACME_AS2") && !byIdent.contains("ACME_OFTP"), byIdent)
		assertTrue(ppt("-sd", "-c", "name=NONE%").contains("Nothing found"))
		assertTrue(ppt("-sd").contains("No criteria specified"))
	}

	@Test
	fun `-lpid lists the partner ids of a protocol`() {
		dea("test", "D1", "ACME_AS2", "AS2", "PartnerId" to "4711ABC")
		dea("test", "D2", "ACME_OFTP", "OFTP", "PartnerId" to "O0013")
		val out = ppt("-lpid", "-p", "as2")
		assertTrue(out.contains("4711ABC") && !out.contains("O0013"), out)
	}

	@Test
	fun `-ac counts direct and provider contacts per partner id and lists e-mails less the ignore file`() {
		contacts()
		dea("test", "D1", "ACME_AS2", "AS2", "PartnerId" to "4711ABC")
		dea("test", "D2", "ACME_AS2_BACKUP", "AS2", "PartnerId" to "4711ABC")
		dea("test", "D3", "LONE_AS2", "AS2", "PartnerId" to "9999")
		// The trailing space is deliberate: the ignored address must still match after the line is
		// read.
		File("ignore.txt").writeText("ops@provider.example \n")
		val out = ppt("-ac", "-p", "AS2", "-icf", "ignore.txt")
		assertTrue(out.contains("3 DEAs found") && out.contains("2 Partner IDs found."), out)
		assertTrue(out.contains("4711ABC :  1 direct contacts.  1 provider contacts. \n"), out)
		assertTrue(out.contains("9999 :  0 direct contacts.  0 provider contacts.  <- !"), out)
		// The output must hold "E-Mail list:" exactly once, or the two-part destructuring fails.
		val (table, emails) = out.split("E-Mail list:")
		assertTrue(table.contains("ops@provider.example") && table.contains("tech@initech.example"))
		// ops@ still shows in the table but is dropped from the e-mail list. Each address ends
		// with ';'.
		assertEquals("tech@initech.example;", emails.trim())
	}

	@Test
	fun `-ac needs a criterion other than the defaults and an existing ignore file`() {
		// "%" for both protocol and identifier counts as no criterion at all.
		assertTrue(ppt("-ac", "-p", "%", "-i", "%").contains("No criteria specified"))
		assertTrue(ppt("-ac", "-p", "AS2", "-icf", "missing.txt").contains("Specified contact ignore file not existing: missing.txt"))
	}

	@Test
	fun `-lc lists certificate names`() {
		// Both rows share one blob. -lc lists names whatever the state.
		val der = certificate("alpha", 365)
		storedCertificate(1, "ACME_SIGN", 1, "timestamp '2030-01-01 00:00:00'", der)
		storedCertificate(2, "ACME_ENC", 2, "timestamp '2030-01-01 00:00:00'", der)
		val out = ppt("-lc")
		assertTrue(out.contains("ACME_SIGN\n") && out.contains("ACME_ENC\n"), out)
	}

	@Test
	fun `-lcd lists certificate details, only AVAILABLE ones with -a`() {
		val der = certificate("alpha", 365)
		storedCertificate(1, "ACME_SIGN", 1, "timestamp '2030-01-01 00:00:00'", der)
		storedCertificate(2, "ACME_ENC", 2, "timestamp '2030-01-01 00:00:00'", der)
		val all = ppt("-lcd")
		assertTrue(all.contains("ACME_SIGN") && all.contains("ACME_ENC") && all.contains("IMPORTED"), all)
		val available = ppt("-lcd", "-a")
		assertTrue(available.contains("ACME_SIGN") && !available.contains("ACME_ENC"), available)
		// The key size comes from keytool's 2048-bit RSA key. The MD5 of the stored blob is
		// expected as uppercase hex without colons.
		listOf("CN=alpha", "2048", MessageDigest.getInstance("MD5").digest(der).toHex()).forEach { assertTrue(available.contains(it), it) }
	}

	@Test
	fun `-dc shows what the certificate blob holds`() {
		val der = certificate("alpha", 365)
		val x = parse(der)
		storedCertificate(1, "ACME_SIGN", 1, "timestamp '2030-01-01 00:00:00'", der)
		val out = ppt("-dc", "acme_%")
		// BigInteger.toByteArray can add a leading zero sign byte, and dropWhile strips leading
		// zeros, so bytes 00 8A 01 give "8a:01", the colon-separated lowercase form expected in
		// the output.
		val serial = x.serialNumber.toByteArray().dropWhile { it == 0.toByte() }.toByteArray().toHex(true).lowercase()
		listOf("ACME_ENTY", "2048", serial, x.notAfter.toString(), "CN=alpha", x.sigAlgName,
				MessageDigest.getInstance("MD5").digest(der).toHex(), MessageDigest.getInstance("SHA-1").digest(der).toHex()).forEach { assertTrue(out.contains(it), it) }
		assertTrue(ppt("-dc", "OTHER").contains("Nothing found"))
	}

	@Test
	fun `a certificate blob that does not parse keeps the database's dates and no details`() {
		// Bytes 1, 2, 3 are not a certificate, so the output must fall back to the created date
		// fixed in storedCertificate and the stored notAfter.
		storedCertificate(1, "ACME_BROKEN", 1, "timestamp '2031-04-05 00:00:00'", byteArrayOf(1, 2, 3))
		val out = ppt("-dc", "ACME_BROKEN")
		assertTrue(out.contains("2001-02-03") && out.contains("2031-04-05") && !out.contains("Error"), out)
		// Matches a Serial row whose value cell holds only spaces up to the line end.
		assertTrue(Regex("Serial +\\| *\n").containsMatchIn(out), out)
	}

	@Test
	fun `-ec writes the certificate as DER, or as PEM with -b64`() {
		val der = certificate("alpha", 365)
		storedCertificate(1, "ACME_SIGN", 1, "timestamp '2030-01-01 00:00:00'", der)
		ppt("-ec", "ACME_SIGN")
		// The certificate is written to <alias>.cer in the working directory.
		assertArrayEquals(der, File("ACME_SIGN.cer").readBytes())
		ppt("-ec", "ACME_SIGN", "-b64")
		// CertificateFactory accepts PEM text, so reading the .pem back must give the same DER
		// bytes.
		assertArrayEquals(der, File("ACME_SIGN.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it).encoded })
	}

	@Test
	fun `-lex lists AVAILABLE certificates expiring within the days given`() {
		val der = certificate("alpha", 365)
		// The dates are relative to current_timestamp, so the outcome doesn't depend on the run
		// date.
		storedCertificate(1, "EXPIRING", 1, "dateadd('DAY', 5, current_timestamp)", der)
		storedCertificate(2, "LATER", 1, "dateadd('DAY', 30, current_timestamp)", der)
		storedCertificate(3, "IMPORTED_ONE", 2, "dateadd('DAY', 5, current_timestamp)", der)
		storedCertificate(4, "EXPIRED", 1, "dateadd('DAY', -5, current_timestamp)", der)
		// In a 10-day window, EXPIRING (5 days) is listed. LATER (30 days) falls outside,
		// IMPORTED_ONE isn't AVAILABLE, and EXPIRED already lies in the past.
		val out = ppt("-lex", "10")
		assertTrue(out.contains("EXPIRING") && listOf("LATER", "IMPORTED_ONE", "EXPIRED").none { out.contains(it) }, out)
	}

	@Test
	fun `-sud finds routing codes and detections using a value in the stream's configuration database`() {
		// The routing code's commvalue and the detection's key3 both hold XYZ.AS2.PROD in the cfg
		// schema of the prod.gui database.
		sql("prod.gui", "insert into cfg.xib_routingcode values ('RC_ACME', 'A', 'EXIT1', 'AS2', 'Y', current_timestamp, 'jdoe', current_timestamp, 'jdoe')",
				"insert into cfg.xib_commvalue values ('RC_ACME', 'XYZ.AS2.PROD')",
				"insert into cfg.xib_processidproperties values ('PID_ACME', 3, 'Y')",
				"insert into cfg.xib_detect (processidcode, xlevel, created, created_by, key3) values ('PID_ACME', 3, current_timestamp, 'jdoe', 'XYZ.AS2.PROD')")
		// -s 1 selects the stream whose configuration database holds these rows.
		val out = ppt("-s", "1", "-sud", "XYZ.AS2%")
		assertTrue(out.contains("RC_ACME") && out.contains("EXIT1") && out.contains("PID_ACME") && !out.contains("Nothing found"), out)
		// The default stream has neither, so both searches, routing codes and detections, report
		// "Nothing found".
		assertEquals(2, Regex("Nothing found").findAll(ppt("-sud", "XYZ.AS2%")).count())
	}

	@Test
	fun `-exp writes every DEA as a CSV row`() {
		dea("test", "D1", "ACME_AS2", "AS2", "PartnerId" to "4711ABC", "NetAddress" to "https://edi.acme.example", "CertificateId" to "ACME_ENTY")
		val out = ppt("-exp")
		assertTrue(out.contains("DEA Name;ProtocolType;Organization;State;PartnerId;NetAddress;"), out)
		// Attributes that were never set leave empty fields, so CertificateId lands in its own
		// fixed column and the DEA description ends the row.
		assertTrue(out.contains("ACME_AS2;AS2;Acme Org;1;4711ABC;https://edi.acme.example;;;;;;;;;;;;;;;ACME_ENTY;;;;;;;About ACME_AS2"), out)
	}
}
