package net.bridato.app.passport

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.sql.DriverManager
import java.util.Base64
import java.util.Properties

/**
 * The tests run in target/work (surefire's working directory, also user.home) with the project's
 * conf and stand-in schema, so the databases and Passport store at the root stay untouched.
 */
object Work {
	private val certificates = HashMap<String, ByteArray>()

	fun reset() {
		File(".").listFiles()!!.forEach { it.deleteRecursively() }
		File("../../conf").copyRecursively(File("conf"), true)
		File("../../stubs/db").copyRecursively(File("stubs/db"), true)
	}

	/** Runs ppt as main runs it, with input as stdin; returns stdout and stderr. */
	fun ppt(vararg args: String, input: String = ""): String {
		val out = ByteArrayOutputStream()
		val stdout = System.out
		val stderr = System.err
		val stdin = System.`in`
		PrintStream(out, true).let { System.setOut(it); System.setErr(it) }
		System.setIn(ByteArrayInputStream(input.toByteArray()))
		try {
			main(arrayOf(*args))
		} finally {
			System.setOut(stdout); System.setErr(stderr); System.setIn(stdin)
		}
		return out.toString()
	}

	fun sql(prefix: String, vararg statements: String) {
		val conf = Properties().apply { File("conf/connection.properties").reader().use { load(it) } }
		DriverManager.getConnection(conf.getProperty("$prefix.jdbc.url"), conf.getProperty("$prefix.jdbc.username"), conf.getProperty("$prefix.jdbc.password")).use { c ->
			statements.forEach { s -> c.createStatement().use { it.execute(s) } }
		}
	}

	/** A DEA with its protocol type and owner, and one attribute row per pair. */
	fun dea(prefix: String, oid: String, name: String, protocol: String, vararg attributes: Pair<String, String?>) {
		sql(prefix, "merge into tpm_organization key(oid) values ('O1', 'Acme Org')",
				"merge into tpm_protocol_type key(oid) values ('$protocol', '$protocol')",
				"insert into tpm_document_exchange_address values ('$oid', '$name', 1, 'About $name', '$protocol', 'O1')",
				*attributes.map { (k, v) -> "insert into tpm_protocol_attribute values ('$oid', '$k', ${if (v == null) "null" else "'$v'"})" }.toTypedArray())
	}

	/** A DER certificate with a 2048-bit RSA key made by keytool, valid for days from start ("-30d"). */
	fun certificate(alias: String, days: Int, start: String? = null): ByteArray = certificates.getOrPut("$alias $days $start") {
		File("keys.p12").delete()
		keytool("-genkeypair", "-keystore", "keys.p12", "-storepass", "changeit", "-alias", alias, "-dname", "CN=$alias",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "$days", *(if (start == null) arrayOf() else arrayOf("-startdate", start)))
		keytool("-exportcert", "-keystore", "keys.p12", "-storepass", "changeit", "-alias", alias, "-file", "keys.cer")
		File("keys.cer").readBytes()
	}

	fun pem(der: ByteArray) = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n"

	private fun keytool(vararg args: String) {
		val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args).redirectErrorStream(true).start()
		val output = process.inputStream.bufferedReader().readText()
		check(process.waitFor() == 0) { output }
	}
}
