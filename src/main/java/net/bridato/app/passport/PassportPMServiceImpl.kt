/*
 * Reads document exchange addresses and their protocol attributes from the tpm tables with
 * JdbcTemplate and builds Dea objects from them. getDeaByOid and searchDeaByName join each address
 * with its attributes, protocol type and owning organization. JoinedDeaQueryResultsetExtractor
 * then folds that one-row-per-attribute result into one Dea per oid. The attribute searches first
 * select only the matching oids and then call getDeaByOid for each, so every returned Dea carries
 * its full attribute map. listPartnerIdsByProtocol returns raw attribute values instead of Dea
 * objects.
 */
package net.bridato.app.passport

import java.sql.ResultSet
import java.util.Locale
import javax.sql.DataSource
import net.bridato.app.passport.dto.Dea
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowCallbackHandler

class PassportPMServiceImpl(dataSource: DataSource) : PassportPMService {
  private val jdbcTemplate =  JdbcTemplate(dataSource)
  override fun searchDeaByName(name: String): List<Dea> {
    val rcb = JoinedDeaQueryResultsetExtractor()
    val searchQuery = """select 
      |dea.oid oid, 
      |dea.name deaName, 
      |dea.state deaState, 
      |dea.description deaDescription,
      |dea.protocolType deaProtocolType,
      |att.name attName, 
      |att.value attValue,
      |ptype.id protocol,
      |orga.name orgName
      |from 
      |tpm_document_exchange_address dea, 
      |tpm_protocol_attribute att, 
      |tpm_protocol_type ptype,
      |tpm_organization orga
      |where 
      |dea.oid = att.documentexchangeaddress
      |and ptype.oid = dea.protocoltype
      |and dea.owner = orga.oid 
      |and upper(dea.name) like upper(?)""".trimMargin()
    jdbcTemplate.query(
        searchQuery, rcb, name
    )
    return rcb.getResult()
  }

  override fun getDeaByOid(oid: String): Dea? {
    val rcb = JoinedDeaQueryResultsetExtractor()
    val searchQuery = """select 
      |dea.oid oid, 
      |dea.name deaName, 
      |dea.state deaState, 
      |dea.description deaDescription,
      |dea.protocolType deaProtocolType,
      |att.name attName, 
      |att.value attValue,
      |ptype.id protocol,
      |orga.name orgName
      |from 
      |tpm_document_exchange_address dea, 
      |tpm_protocol_attribute att, 
      |tpm_protocol_type ptype,
      |tpm_organization orga
      |where 
      |dea.oid = att.documentexchangeaddress
      |and ptype.oid = dea.protocoltype
      |and dea.owner = orga.oid 
      |and dea.oid = ?""".trimMargin()
    jdbcTemplate.query(
        searchQuery, rcb, oid
    )
    // The query pins a single oid, so the handler holds at most one Dea. An address with no
    // attribute rows, no matching organization or no matching protocol type yields no rows, and
    // the method returns null.
    return if (rcb.getResult().size > 0) rcb.getResult()[0] else null
  }

  override fun searchDeaByAttribute(attName: String, attValue: String): List<Dea> {
    val searchQuery = """select distinct
      |dea.oid oid 
      |from 
      |tpm_document_exchange_address dea, 
      |tpm_protocol_attribute att 
      |where 
      |dea.oid = att.documentexchangeaddress 
      |and att.name = ? 
      |and att.value like ?""".trimMargin()
    val oids = jdbcTemplate.queryForList(searchQuery, String::class.java, attName, attValue)
    val result = ArrayList<Dea>()
    oids.forEach {
        val d = getDeaByOid(it)
        if (d != null)
            result.add(d)
    }
    return result
  }

  override fun searchDeaByAttributes(criteria: Map<String, String>): List<Dea> {
    val searchQuery = StringBuilder(
        "select distinct dea.oid oid from tpm_document_exchange_address dea, tpm_protocol_type ptype where ptype.oid = dea.protocoltype "
    )
    // preparing attribute set
    val upperKeyCriteria = HashMap<String, String>()
    // Keys are upper-cased so that NAME, PROTO and DESC match in any case. Two keys that differ
    // only in case collapse into one, and whichever comes later in iteration order wins.
    criteria.keys.forEach {
        val crit = criteria[it]
        if (crit != null)
            upperKeyCriteria[it.uppercase(Locale.getDefault())] = crit
    }
    // build where clause depending on attribute set
    val args = ArrayList<String>()
    // Each recognised key is removed after use, so only the remaining keys reach the attribute
    // loop below. args grows in step with every placeholder appended.
    if (upperKeyCriteria.containsKey("NAME")) {
        searchQuery.append(" and upper(dea.name) like upper(?) ")
        val value = upperKeyCriteria.remove("NAME") ?: "%"
        args.add(value)
    }
    if (upperKeyCriteria.containsKey("PROTO")) {
        searchQuery.append(" and upper(ptype.id) like upper(?) ")
        val value = upperKeyCriteria.remove("PROTO") ?: "%"
        args.add(value)
    }
    if (upperKeyCriteria.containsKey("DESC")) {
        searchQuery.append(" and upper(dea.description) like upper(?) ")
        val value = upperKeyCriteria.remove("DESC") ?: "%"
        args.add(value)
    }
    // Every other key becomes a subquery on attribute name and value, both compared
    // case-insensitively, so the upper-cased key still matches the stored name. Example: {name=A%,
    // PartnerId=X} gives a NAME filter plus one subquery, with args [A%, PARTNERID, X].
    upperKeyCriteria.keys.forEach {
        searchQuery.append(" and dea.oid IN (select documentexchangeaddress from tpm_protocol_attribute att where upper(att.name) like upper(?) and upper(att.value) like upper(?))")
        args.add(it)
        val value = upperKeyCriteria[it] ?: "%"
        args.add(value)
    }
    // execute query and build up results list
    val oids = jdbcTemplate.queryForList(searchQuery.toString(), args.toTypedArray(), String::class.java)
    val result = ArrayList<Dea>()
    // The oid query does not touch the attribute table, so getDeaByOid returns null for an address
    // that has no attributes, and such oids are dropped here.
    oids.forEach {
        val d = getDeaByOid(it)
        if (d != null)
            result.add(d)
    }
    return result
  }

  override fun listPartnerIdsByProtocol(proto: String): List<String> {
    val searchQuery = """select
      |distinct att.value attValue
      |from
      |tpm_document_exchange_address dea,  
      |tpm_protocol_attribute att, 
      |tpm_protocol_type ptype
      |where  
      |dea.oid = att.documentexchangeaddress
      |and ptype.oid = dea.protocoltype
      |and att.name = 'PartnerId'
      |and upper(ptype.id) like upper(?)""".trimMargin()
    return jdbcTemplate.queryForList(
        searchQuery, String::class.java, proto
    )
  }

  /**
   * Each row carries one attribute. The first row for an oid creates the Dea and fills its scalar
   * fields, and later rows only add their attribute. A null attribute value is stored as the text
   * <null>, and a repeated attribute name keeps the last value read.
   */
  inner class JoinedDeaQueryResultsetExtractor : RowCallbackHandler {
    private val resultMap: MutableMap<String, Dea> = HashMap()

    override fun processRow(rs: ResultSet) {
      val oid = rs.getString("oid")
      if (resultMap.containsKey(oid)) {
          val dea = resultMap[oid]
          if (dea != null) {
              val attributes = dea.attributes
              attributes[rs.getString("attName")] = rs.getString("attValue") ?: "<null>"
          }
      } else {
        val dea = Dea(oid)
        dea.name = rs.getString("deaName")
        dea.state = rs.getInt("deaState")
        dea.organization = rs.getString("orgName")
        dea.protocolType = rs.getString("protocol")
        dea.description = rs.getString("deaDescription")

        val attributes = dea.attributes
        attributes[rs.getString("attName")] = rs.getString("attValue") ?: "<null>"
        resultMap[oid] = dea
      }
    }

    /**
     * Returns a copy of the collected values, in HashMap order rather than query order.
     */
    fun getResult(): List<Dea> {
      return ArrayList(
          resultMap.values
      )
    }
  }
}
