/*
 * Declares entity and certificate operations on top of Authenticated: creating, fetching and
 * deleting entities, listing all or only expired certificates, running a cleanup analysis,
 * deleting a certificate from an entity, importing a certificate file into an entity, and logging
 * out. deleteEntity defaults cascade to false, and importCertificateIntoEntity defaults
 * certAvailable to false.
 */
package net.bridato.app.passport

import com.axway.xpp.XPPCertificate
import com.axway.xpp.XPPEntity
import java.io.File

interface PassportPSAPIService : Authenticated {
    fun createEntity(entityName: String, password: String): XPPEntity
    fun getEntity(entityName: String): XPPEntity?
    fun deleteEntity(entityName: String,
                     cascade: Boolean = false)
    fun listCertificates(): List<XPPCertificate>
    fun listExpiredCertificates(): List<XPPCertificate>
    fun performCleanupAnalysis(): CleanupAnalysisResult
    fun deleteCertificate(certificateName:String,
                          entityName: String)
    fun importCertificateIntoEntity(entityName: String,
                                    entityPassword: String,
                                    entityTrust: Boolean,
                                    certName: String,
                                    certFile: File,
                                    certAvailable: Boolean = false): XPPCertificate
    fun logout()

}
