/*
 * Contact lookups: from a protocol identifier to company ids, from a company to provider ids, and
 * contact searches by company or by several criteria, each filtered by function.
 */
package net.bridato.app.passport

import net.bridato.app.passport.dto.Contact

public interface ContactsService {

	public fun searchCompanyIdsOfIdentifier(protocol: String, identifier: String): MutableList<String>

	public fun searchProviderIdsOfCompany(companyId: String): MutableList<String>

	public fun searchContactsByCompanyId(companyId: String, function: String): MutableList<Contact>

	public fun searchContacts(function: String, identifier: String, protocol: String, companyName: String): MutableList<Contact>

}
