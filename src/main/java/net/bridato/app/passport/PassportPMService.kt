/*
 * Declares lookups of document exchange addresses (Dea) by oid, name, one attribute or several
 * attributes, and of partner ids by protocol.
 */
package net.bridato.app.passport

import net.bridato.app.passport.dto.Dea

interface PassportPMService {
    fun getDeaByOid(oid: String): Dea?
    fun searchDeaByName(name: String): List<Dea>
    fun searchDeaByAttribute(attName: String, attValue: String): List<Dea>
    fun searchDeaByAttributes(
        criteria: Map<String, String>
    ): List<Dea>
    fun listPartnerIdsByProtocol(proto: String): List<String>
}
