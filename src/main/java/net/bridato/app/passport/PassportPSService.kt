/*
 * Declares read-only certificate queries that return Certificate DTOs: by name, by entity,
 * optionally active only, and active certificates whose expiry falls within a date range.
 */
package net.bridato.app.passport

import java.util.Date

import net.bridato.app.passport.dto.Certificate

interface PassportPSService {
    fun getAllCertificateNames(): List<String>
    fun getAllCertificates(activeOnly: Boolean): List<Certificate>
    fun searchCertificateByName(name: String): List<Certificate>
    fun searchCertificateByEntity(name: String, activeOnly: Boolean): List<Certificate>
    fun listActiveCertificatesExpiringBetween(fromDate: Date, toDate: Date): List<Certificate>
}
