/*
 * Reads certificates from four joined tables through Spring's JdbcTemplate and turns each row into
 * a Certificate filled from its stored DER blob. The search and listing methods share one column
 * list and hand rows to a fresh JoinedCertificateQueryResultsetExtractor. That extractor parses
 * the blob, sets the serial, fingerprints, DNs and key length, and collects certificates by id.
 * Each method reads the extractor's result only after the query call returns; reading it earlier
 * would give an empty list.
 */
package net.bridato.app.passport

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.sql.ResultSet
import java.sql.SQLException
import java.util.Date

import javax.sql.DataSource

import net.bridato.app.passport.dto.Certificate

import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowCallbackHandler

class PassportPSServiceImpl(dataSource: DataSource) : PassportPSService {
	/**
	 * Built once from the given DataSource and shared by every query method.
	 */
	private val jdbcTemplate = JdbcTemplate(dataSource)

	override fun searchCertificateByName(name: String): List<Certificate> {
		// A new extractor per call, because it accumulates rows in its own map. Matching ignores
		// case since both sides are upper-cased, and any LIKE wildcards must already be in name.
		val extractor = JoinedCertificateQueryResultsetExtractor()
		jdbcTemplate.query(
				"select cert.certificateid id, cert.alias name, cert.notbefore notbefore, cert.notafter notafter, cert.entityid entityid, cert.der derBlob, " +
						"enty.alias entityname, enty.istrusted entitytrusted, csta.certstate certstate, esta.entitystate entitystate " +
						"from xpp_certificate cert, xpp_entity enty, xpp_entitystate esta, xpp_certstate csta " +
						"where cert.entityid = enty.entityid and cert.certstateid = csta.certstateid and enty.entitystateid = esta.entitystateid and upper(cert.alias) like upper(?)", extractor, name)
		return extractor.result
	}

	override fun getAllCertificates(activeOnly: Boolean): List<Certificate> {
		val extractor = JoinedCertificateQueryResultsetExtractor()
		val query = StringBuilder(
				"select cert.certificateid id, cert.alias name, cert.notbefore notbefore, cert.notafter notafter, cert.entityid entityid, cert.der derBlob, " +
						"enty.alias entityname, enty.istrusted entitytrusted, csta.certstate certstate, esta.entitystate entitystate " +
						"from xpp_certificate cert, xpp_entity enty, xpp_entitystate esta, xpp_certstate csta " +
						"where cert.entityid = enty.entityid and cert.certstateid = csta.certstateid and enty.entitystateid = esta.entitystateid")
		// The state filter is appended only on request; otherwise certificates in every state are
		// returned.
		if (activeOnly) {
			query.append(" and csta.certstate = 'AVAILABLE'")
		}
		jdbcTemplate.query(query.toString(), extractor)
		return extractor.result
	}
	
	/**
	 * Reads the certificate table alone, so no entity or state join limits the names; DISTINCT
	 * drops repeated aliases.
	 */
	override fun getAllCertificateNames(): List<String> =
		jdbcTemplate.queryForList("select distinct alias from xpp_certificate", String::class.java)

	/**
	 * Only AVAILABLE certificates qualify. Both bounds are exclusive, so a notAfter equal to
	 * fromDate or toDate is left out.
	 */
	override fun listActiveCertificatesExpiringBetween(fromDate: Date, toDate: Date): List<Certificate> {
		val extractor = JoinedCertificateQueryResultsetExtractor()
		jdbcTemplate.query(
				"select cert.certificateid id, cert.alias name, cert.notbefore notbefore, cert.notafter notafter, cert.entityid entityid, cert.der derBlob, " +
						"enty.alias entityname, enty.istrusted entitytrusted, csta.certstate certstate, esta.entitystate entitystate " +
						"from xpp_certificate cert, xpp_entity enty, xpp_entitystate esta, xpp_certstate csta " +
						"where cert.entityid = enty.entityid and cert.certstateid = csta.certstateid and enty.entitystateid = esta.entitystateid  and csta.certstate = 'AVAILABLE' " +
						"and cert.notAfter > ?and cert.notAfter < ?", extractor, fromDate, toDate)
		return extractor.result
	}

	/**
	 * Works like searchCertificateByName but matches the entity alias. The optional AVAILABLE
	 * filter is appended after the LIKE clause.
	 */
	override fun searchCertificateByEntity(name: String, activeOnly: Boolean): List<Certificate> {
		val extractor = JoinedCertificateQueryResultsetExtractor()
		val query = StringBuilder(
				"select cert.certificateid id, cert.alias name, cert.notbefore notbefore, cert.notafter notafter, cert.entityid entityid, cert.der derBlob, " +
						"enty.alias entityname, enty.istrusted entitytrusted, csta.certstate certstate, esta.entitystate entitystate " +
						"from xpp_certificate cert, xpp_entity enty, xpp_entitystate esta, xpp_certstate csta " +
						"where cert.entityid = enty.entityid and cert.certstateid = csta.certstateid and enty.entitystateid = esta.entitystateid and upper(enty.alias) like upper(?) ")
		if (activeOnly) {
			query.append(" and csta.certstate = 'AVAILABLE'")
		}
		jdbcTemplate.query(query.toString(), extractor, name)
		return extractor.result
	}

	/**
	 * Hashes the full DER encoding with the named algorithm. An unknown algorithm name makes
	 * getInstance throw NoSuchAlgorithmException, which processRow catches.
	 */
	fun getFingerprint(alg: String, cert: X509Certificate): String {
		val md = MessageDigest.getInstance(alg)
		val der = cert.encoded
		md.update(der)
		val digest = md.digest()
		return digest.toHex()
	}

	/**
	 * Declared inner so processRow can call the enclosing service's getFingerprint.
	 */
	inner class JoinedCertificateQueryResultsetExtractor : RowCallbackHandler {
		/**
		 * Keyed by certificate id, so when one id appears in several rows the last one processed
		 * wins. HashMap iteration order means the result need not follow the query's row order.
		 */
		private val resultMap = HashMap<Long, Certificate>()

		override fun processRow(rs: ResultSet) {
			var cert = Certificate(rs.getLong("id"))
			cert.name = rs.getString("name")
			// These database dates are a fallback; a successful parse replaces them with the
			// certificate's own validity dates.
			cert.validFrom = rs.getDate("notbefore")
			cert.validUntil = rs.getDate("notafter")
			cert.state = rs.getString("certstate")
			cert.entityId = rs.getLong("entityid")
			cert.entityName = rs.getString("entityname")
			try {
				val cf = CertificateFactory.getInstance("X.509")
				val certificate = cf.generateCertificate(rs.getBlob("derBlob").binaryStream) as X509Certificate
				// Padding to even length lets the regex below group whole bytes: hex abc becomes
				// 0abc and then 0a:bc, whereas unpadded abc would get no colon.
				var serialHexString = certificate.serialNumber.toString(16)
				// The regex puts a colon before each pair that has two characters behind it, so
				// 1a2b3c becomes 1a:2b:3c.
				if (serialHexString.length % 2 == 1) {
					serialHexString = "0" + serialHexString
				}
				// colon-separated hex byte pairs
				cert.serial = serialHexString.replace("(?<=..)(..)".toRegex(), ":$1")
				cert.fingerprintMD5 = getFingerprint("MD5", certificate)
				cert.fingerprintSHA1 = getFingerprint("SHA-1", certificate)
				cert.validFrom = certificate.notBefore
				cert.validUntil = certificate.notAfter
				cert.issuer = certificate.issuerDN.toString()
				cert.subject = certificate.subjectDN.toString()
				cert.sigAlg = certificate.sigAlgName
				cert.xc = certificate
				cert.message = "Parsing of cert blob OK"
				try {
					// Bit length of the RSA modulus. A key that is not RSA fails the cast, and the
					// length becomes 0.
					cert.length = (certificate.publicKey as RSAPublicKey).modulus.bitLength()
				} catch (ex: Exception) {
					cert.length = 0
				}
			} catch (ex: CertificateException) {
				cert.message = "Parsing of cert blob failed"
			} catch (ex: SQLException) {
				cert.message = "Parsing of cert blob failed"
			} catch (ex: NoSuchAlgorithmException) {
				cert.message = "Parsing of cert blob failed"
			}

			resultMap[cert.id] = cert
		}

		/**
		 * Builds a new list from the collected values on each access.
		 */
		val result: List<Certificate>
			get() = ArrayList(resultMap.values)
	}
}
