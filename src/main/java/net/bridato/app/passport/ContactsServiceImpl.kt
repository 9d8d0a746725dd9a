/*
 * Looks up contact people, provider ids and company ids with plain JDBC queries through one
 * JdbcTemplate built from the given DataSource. The two contact searches each create a fresh row
 * handler and pass it to jdbcTemplate.query, which feeds it every result row so that it collects
 * one Contact per row. Each search then returns the list that handler built. The two id searches
 * need no handler and read a single string column through queryForList. Every string filter is
 * bound as a parameter, and most are matched with LIKE, so callers pass SQL wildcards such as % to
 * widen a search.
 */
package net.bridato.app.passport

import java.sql.ResultSet
import javax.sql.DataSource
import net.bridato.app.passport.dto.Contact
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowCallbackHandler

class ContactsServiceImpl(dataSource: DataSource) : ContactsService {
  private val jdbcTemplate =  JdbcTemplate(dataSource)

  override fun searchContacts(
    function: String,
    identifier: String,
    protocol: String,
    companyName: String,
  ): MutableList<Contact> {
    val rcb = JoinedContactQueryResultsetExtractor()
    val searchQuery = """
        select
          p.id id,
          c.id companyId,
          c.company_name companyName,
          p.email email,
          p.function function,
          l.linked_object_1 protocol,
          l.linked_object_2 identifier
        from
          xib_company c,
          xib_company_links l,
          xib_contact_person p
        where        
          c.id = l.id_company and
          c.id = p.id_company and
          upper(trim(c.company_name)) like upper(trim(?)) and 
          upper(p.function) like upper(?) and
          l.use = 'COMMUNICATION_PROTOCOL' and
          upper(trim(l.linked_object_1)) like upper(trim(?)) and
          upper(trim(l.linked_object_2)) like upper(trim(?))"""
    // Arguments bind by position, so this order (company name, function, protocol, identifier)
    // must follow the placeholders in the SQL, not the order of the method's parameters. A contact
    // appears once for each matching link row of its company.
    jdbcTemplate.query(searchQuery, rcb, companyName, function, protocol, identifier)
    return rcb.getResult()
  }

  override fun searchContactsByCompanyId(
    companyId: String,
    function: String,
  ): MutableList<Contact> {
    val rcb = CompanyContactQueryResultsetExtractor()
    val searchQuery = """
        select
          p.id id,
          c.id companyId,
          c.company_name companyName,
          p.email email,
          p.function function 
        from
          xib_company c,
          xib_contact_person p
        where
          upper(p.function) like upper(?) and         
          c.id = p.id_company and
          c.id = ? """
    // Function is a case-insensitive LIKE pattern, while the company id must match exactly.
    jdbcTemplate.query(searchQuery, rcb, function, companyId)
    return rcb.getResult()
  }

  override fun searchProviderIdsOfCompany(companyId: String): MutableList<String> {
    val searchQuery = """select 
      |linked_object_1 as providerId 
      |from 
      |xib_company_links 
      |where 
      |id_company = ? and
      |use = 'SERVICE_PROVIDER'""".trimMargin()
    return jdbcTemplate.queryForList(searchQuery, String::class.java, companyId)
  }

  override fun searchCompanyIdsOfIdentifier(protocol: String, identifier: String): MutableList<String> {
    val searchQuery = """select 
      |id_company as companyId 
      |from 
      |xib_company_links 
      |where 
      |use = 'COMMUNICATION_PROTOCOL' and 
      |upper(trim(linked_object_1)) like upper(trim(?)) and
      |upper(trim(linked_object_2)) like upper(trim(?))""".trimMargin()
    return jdbcTemplate.queryForList(searchQuery, String::class.java, protocol, identifier)
  }

  /**
   * Collects one Contact per row, including the protocol and identifier columns taken from the
   * link table. Rows accumulate in one list, so each query needs a new instance, and getResult
   * hands back that same list rather than a copy.
   */
  inner class JoinedContactQueryResultsetExtractor : RowCallbackHandler {
    private val result: MutableList<Contact> = ArrayList()

    override fun processRow(rs: ResultSet) {
      val id = rs.getString("id")
      val c = Contact(id)
      c.email = rs.getString("email")
      c.companyId = rs.getString("companyId")
      c.companyName = rs.getString("companyName")
      c.function = rs.getString("function")
      c.protocol = rs.getString("protocol")
      c.identifier = rs.getString("identifier")
      result.add(c)
    }

    fun getResult(): MutableList<Contact> {
      return result
    }
  }

  /**
   * Works like the joined handler but leaves protocol and identifier unset, because the company
   * query selects no link columns.
   */
  inner class CompanyContactQueryResultsetExtractor : RowCallbackHandler {
    private val result: MutableList<Contact> = ArrayList()

    override fun processRow(rs: ResultSet) {
      val id = rs.getString("id")
      val c = Contact(id)
      c.email = rs.getString("email")
      c.companyId = rs.getString("companyId")
      c.companyName = rs.getString("companyName")
      c.function = rs.getString("function")
      result.add(c)
    }

    fun getResult(): MutableList<Contact> {
      return result
    }
  }
}
