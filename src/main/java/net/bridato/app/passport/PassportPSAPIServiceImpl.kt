/*
 * Manages entities, certificates and public keys in a remote XPP certificate store reached through
 * the "XPPClient" store type. A successful login opens the store into cs, which every other method
 * uses, and logout closes it, so login must come first. Deletions follow one sequence: set state
 * 2, persist that change, then remove the item. The listing and analysis methods call
 * checkValidity to sort certificates into expired and still usable ones, and they order expired
 * results by notAfter.
 */
package net.bridato.app.passport

import com.axway.xpp.XPPCertStore
import com.axway.xpp.XPPCertificate
import com.axway.xpp.XPPClientCertStoreParameters
import com.axway.xpp.XPPEntity
import com.axway.xpp.XPPException
import com.axway.xpp.XPPPublicKey
import java.io.File
import java.io.FileInputStream
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException

class PassportPSAPIServiceImpl(val hostName: String, val port: Int, val verbose: Boolean = false) : PassportPSAPIService, Authenticated {
    /**
     * Only login writes these fields, and only when it catches an XPPException; a later successful
     * login does not clear them.
     */
    override var thrown: Throwable? = null
    override var reasonMessage: String = ""

    /**
     * Only a successful login assigns this; calling any other method before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cs: XPPCertStore

    /**
     * Returns false instead of throwing for XPPException; any other exception propagates to the
     * caller.
     */
    override fun login(username: String, password: String): Boolean {
        return try {
            if (verbose) {
                // The pipes mark where each value starts and ends, so stray spaces in the host or
                // user name show up.
                println("Passport API Login: |$hostName| |$port| |$username|")
            } else {
                println("Passport API Login: Host: $hostName:$port User: $username")
            }
            val parameters = XPPClientCertStoreParameters(hostName, port, username, password.toCharArray())
            cs = XPPCertStore.getInstance("XPPClient", parameters)
            true
        } catch (e: XPPException) {
            thrown = e
            reasonMessage = e.message ?: ""
            if (verbose) {
                e.printStackTrace()
            }
            false
        }
    }

    /**
     * Works in two rounds: it imports the entity with state 0 and untrusted, then updates it to
     * state 1 and trusted, and returns that same object.
     */
    override fun createEntity(entityName: String, password: String): XPPEntity {
        val xppEntity = cs.createEntity(entityName, password)
        xppEntity.state = 0
        xppEntity.setTrust(false)
        cs.importEntity(xppEntity)
        xppEntity.state = 1
        xppEntity.setTrust(true)
        cs.updateEntity(xppEntity)
        return xppEntity
    }

    override fun getEntity(entityName: String): XPPEntity? {
        return cs.getEntity(entityName)
    }

    /**
     * A missing entity or certificate is only logged and never raises an error, so the call also
     * returns normally when nothing was deleted.
     */
    override fun deleteCertificate(certificateName: String, entityName: String) {
        println("Deleting $certificateName from $entityName")
        val xppEntity = cs.getEntity(entityName)
        if (xppEntity != null) {
            val xppCertificate = xppEntity.getCertificate(certificateName)
            if (xppCertificate != null) {
                // The state change is persisted through updateCertificate before removeCertificate
                // runs; deleteEntity uses the same order.
                xppCertificate.state = 2
                xppEntity.updateCertificate(xppCertificate)
                xppEntity.removeCertificate(certificateName)
            } else {
                println("Unable to find certificate: $certificateName")
            }
        } else {
            println("Unable to find entity: $entityName")
        }
    }

    /**
     * When cascade is false, this code leaves the entity's certificates and public keys alone and
     * only marks and removes the entity itself.
     */
    override fun deleteEntity(entityName: String, cascade: Boolean) {
        if (cascade) {
            println("Deleting entity $entityName including certificates")
        } else {
            println("Deleting entity $entityName")
        }
        val xppEntity = cs.getEntity(entityName)
        if (xppEntity != null) {
            if (cascade) {
                if (xppEntity.certificates.isNotEmpty()) {
                    println("Deleting contained certificates:")
                    // filterIsInstance skips entries that are not XPPCertificate, so those are
                    // neither marked nor removed.
                    val certificates = xppEntity.certificates.filterIsInstance<XPPCertificate>()
                    certificates.forEach { certificate ->
                        println("Delete: " + certificate.name)
                        certificate.state = 2
                        xppEntity.updateCertificate(certificate)
                        xppEntity.removeCertificate(certificate.name)
                    }
                }
                if (xppEntity.publicKeys.isNotEmpty()) {
                    println("Deleting contained public keys:")
                    val publicKeys = xppEntity.publicKeys.filterIsInstance<XPPPublicKey>()
                    publicKeys.forEach { publicKey ->
                        println("Delete: " + publicKey.name)
                        publicKey.state = 2
                        xppEntity.updatePublicKey(publicKey)
                        xppEntity.removePublicKey(publicKey.name)
                    }
                }
            }
            xppEntity.setTrust(false)
            xppEntity.state = 2
            cs.updateEntity(xppEntity)
            cs.removeEntity(xppEntity)
        } else {
            println("Unable to find entity: $entityName")
        }
    }

    /**
     * Reuses the entity if it exists, or else creates it with entityPassword. The certificate is
     * parsed from certFile, renamed to certName and imported. It is set to state 1 only when
     * certAvailable is true.
     */
    override fun importCertificateIntoEntity(entityName: String, entityPassword:String, entityTrust: Boolean, certName: String, certFile: File, certAvailable: Boolean): XPPCertificate {
        println("Importing $certFile as $certName into $entityName")
        var xppEntity = cs.getEntity(entityName)
        if (xppEntity == null) {
            println("Creating XPPEntity: $entityName")
            xppEntity = this.createEntity(entityName, entityPassword)
        } else {
            println("XPPEntity found: $entityName")
        }
        val factory = CertificateFactory.getInstance("XPPX509Certificate")
        val fis = FileInputStream(certFile)
        // If the provider returns a type other than XPPCertificate, this cast throws
        // ClassCastException.
        val xppCertificate = factory.generateCertificate(fis) as XPPCertificate
        fis.close()
        xppCertificate.name = certName
        println("Importing $certName into $entityName")
        xppEntity.importCertificate(xppCertificate)
        if (certAvailable) {
            xppCertificate.state = 1
            println("Setting $certName to AVAILABLE")
            xppEntity.updateCertificate(xppCertificate)
        }
        return xppCertificate
    }

    /**
     * Joins the results of three store queries in the order state 1, 0, 2.
     */
    override fun listCertificates(): List<XPPCertificate> {
        val result = ArrayList<XPPCertificate>()
        result.addAll(cs.getCertificates(1).filterIsInstance<XPPCertificate>())
        result.addAll(cs.getCertificates(0).filterIsInstance<XPPCertificate>())
        result.addAll(cs.getCertificates(2).filterIsInstance<XPPCertificate>())
        return result
    }

    /**
     * checkValidity tests each certificate against the current time; certificates that are not yet
     * valid are skipped. The ascending sort on notAfter puts the certificate that expired longest
     * ago first.
     */
    override fun listExpiredCertificates(): List<XPPCertificate> {
        val result = ArrayList<XPPCertificate>()
        val allCertificates = listCertificates()
        allCertificates.forEach { c ->
            try {
                c.checkValidity()
            } catch (e: CertificateExpiredException) {
                result.add(c)
            } catch (e: CertificateNotYetValidException) {
            }
        }
        return result.sortedBy { it.notAfter }
    }

    /**
     * Certificates that are not yet valid count as valid. An entity with no valid certificate goes
     * into emptyEntities if it has no public keys, or into entitiesWithPublicKeysOnly if it has
     * some, so the two lists never overlap. For example, an entity with one expired certificate
     * and one public key adds that certificate to the expired list and the entity to the second
     * list.
     */
    override fun performCleanupAnalysis(): CleanupAnalysisResult {
        val expiredCertificates = ArrayList<XPPCertificate>()
        val emptyEntities = ArrayList<XPPEntity>()
        val entitiesWithPublicKeysOnly = ArrayList<XPPEntity>()
        val entities = cs.entities.filterIsInstance<XPPEntity>()
        for (entity in entities) {
            val validCertificatesOfEntity = ArrayList<XPPCertificate>()
            val expiredCertificatesOfEntity = ArrayList<XPPCertificate>()
            val certificates = entity.certificates.filterIsInstance<XPPCertificate>()
            for (certificate in certificates) {
                try {
                    certificate.checkValidity()
                    validCertificatesOfEntity.add(certificate)
                } catch (e: CertificateExpiredException) {
                    expiredCertificatesOfEntity.add(certificate)
                } catch (e: CertificateNotYetValidException) {
                    validCertificatesOfEntity.add(certificate)
                }
            }
            expiredCertificates.addAll(expiredCertificatesOfEntity)
            if (validCertificatesOfEntity.isEmpty() && entity.publicKeys.isEmpty()) {
                emptyEntities.add(entity)
            }
            if (validCertificatesOfEntity.isEmpty() && entity.publicKeys.isNotEmpty()) {
                entitiesWithPublicKeysOnly.add(entity)
            }
        }
        return CleanupAnalysisResult(expiredCertificates.sortedBy { it.notAfter }, emptyEntities, entitiesWithPublicKeysOnly)
    }

    /**
     * Closes the store; cs still refers to the closed store afterwards.
     */
    override fun logout() {
        cs.close()
    }
}
