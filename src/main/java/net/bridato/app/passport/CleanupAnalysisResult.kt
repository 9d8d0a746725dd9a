/*
 * Result of a cleanup analysis: obsolete certificates, obsolete entities, and entities holding
 * only public keys.
 */
package net.bridato.app.passport

import com.axway.xpp.XPPCertificate
import com.axway.xpp.XPPEntity

public data class CleanupAnalysisResult(val obsoleteCertificates: List<XPPCertificate>, val obsoleteEntities: List<XPPEntity>, val entitiesWithPublicKeysOnly: List<XPPEntity>)
