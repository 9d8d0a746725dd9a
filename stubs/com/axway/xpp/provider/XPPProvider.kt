// Stand-in for the Passport client API's security provider (the API can't be had here): offers
// the CertificateFactory "XPPX509Certificate", which reads a PEM or DER certificate into an
// XPPCertificate.
package com.axway.xpp.provider

import com.axway.xpp.XPPCertificate
import java.io.InputStream
import java.security.Provider
import java.security.cert.CRL
import java.security.cert.CRLException
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.CertificateFactorySpi
import java.security.cert.X509Certificate

class XPPProvider : Provider("XPP", "1.0", "Stand-in XPP provider") {
	init {
		put("CertificateFactory.XPPX509Certificate", XPPCertificateFactory::class.java.name)
	}
}

class XPPCertificateFactory : CertificateFactorySpi() {
	private val x509 = CertificateFactory.getInstance("X.509")

	override fun engineGenerateCertificate(inStream: InputStream): Certificate =
		XPPCertificate(x509.generateCertificate(inStream) as X509Certificate)

	override fun engineGenerateCertificates(inStream: InputStream): MutableCollection<out Certificate> =
		x509.generateCertificates(inStream).map { XPPCertificate(it as X509Certificate) }.toMutableList()

	override fun engineGenerateCRL(inStream: InputStream): CRL = throw CRLException("Certificates only")

	override fun engineGenerateCRLs(inStream: InputStream): MutableCollection<out CRL> = throw CRLException("Certificates only")
}
